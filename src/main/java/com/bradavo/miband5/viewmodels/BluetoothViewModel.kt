/*
 * Backs the Bluetooth detail screen. connectDevice keeps the chosen device and reports through
 * connected whether the connection succeeded. getWatchFace downloads a face file, renames it to
 * its title and hands it with that device to FaceDetailBand5ViewModel.connect. Favourites are a
 * string list under "favList" in PreferenceStore, while reports and download counts go to Parse.
 * onCleared disposes the download and closes this model's GATT connection.
 */
package com.bradavo.miband5.viewmodels

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavo.miband5.R
import com.bradavo.miband5.devices.miband5.FaceDetailBand5ViewModel
import com.bradavo.miband5.listeners.DownloadCompleteListener
import com.bradavo.miband5.listeners.DownloadCountCallback
import com.bradavo.miband5.listeners.ReportCallback
import com.bradavo.miband5.views.FaceDetailBluetooth
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import kotlinx.coroutines.launch
import prefs.PreferenceStore
import ui.Messages
import zlc.season.rxdownload4.RxDownloadKt

/**
 * FaceDetailBluetooth's view model: the band's connection, the face's download and its install on
 * the band (FaceDetailBand5ViewModel's upload), and favourites, reports and counts as on FaceDetail.
 */
class BluetoothViewModel : ViewModel() {
    /** Whether the chosen band is connected; false when the connection fails or drops. */
    val connected = MutableLiveData<Boolean>()
    private val preferences = PreferenceStore()
    /**
     * Set by connectDevice before any connection succeeds; getWatchFace only checks that it is
     * set, not that connected is true.
     */
    private var device: BluetoothDevice? = null
    private var download: Disposable? = null
    private var gatt: BluetoothGatt? = null

    /** Connects to the band, closing an earlier connection of this screen. */
    fun connectDevice(device: BluetoothDevice, activity: Activity) {
        this.device = device
        // Closing the previous connection first keeps one open per view model, so an old
        // connection's callback does not keep posting to connected.
        gatt?.close()
        // autoConnect false makes a direct connection attempt.
        gatt = device.connectGatt(activity, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Posted rather than set because GATT callbacks arrive off the main thread. Any
                // status other than success with STATE_CONNECTED, a later disconnect included,
                // posts false.
                connected.postValue(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            }
        })
    }

    /**
     * Downloads the face's .bin, saves it under its title and installs it on the connected band.
     * With no band connected yet, connected turns false, which opens the picker.
     */
    fun getWatchFace(url: String, context: Context, title: String) {
        // Copied to a local so the completion lambda installs on the band chosen at this call,
        // even if connectDevice changes device meanwhile.
        val band = device
        if (band == null) {
            connected.value = false
            return
        }
        // Observed on the main thread, so the error message and the viewModelScope launch start
        // there. On completion saveAs renames the downloaded file to title.bin before install.
        download = RxDownloadKt.download(url)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Messages.show(context, context.getString(R.string.downloadfailed)) },
                onComplete = { viewModelScope.launch { install(DownloadCompleteListener.saveAs(url, title), band, context) } })
    }

    private suspend fun install(face: File, band: BluetoothDevice, context: Context) {
        val upload = FaceDetailBand5ViewModel(preferences, context)
        upload.connect(Uri.fromFile(face), band, context)
        // syncFailed is read once connect returns; only a true value shows the failure message.
        if (upload.syncFailed.value == true) {
            Messages.show(context, context.getString(R.string.syncfailed))
        }
        (context as? FaceDetailBluetooth)?.showInterstitialAd()
    }

    fun increaseDownloadCount(objectId: String) {
        // Fetches the face by objectId; DownloadCountCallback then adds one to its downloads.
        ParseQuery<ParseObject>("watchFacesBand5").getInBackground(objectId, DownloadCountCallback.INSTANCE)
    }

    fun isFavourite(title: String, context: Context) =
        preferences.getStringList("favList", context).contains(title)

    fun addFavourite(title: String, context: Context) {
        // Appending with + gives a title already present a second entry, and removeFavourite's -
        // removes only the first occurrence.
        preferences.putList("favList", preferences.getStringList("favList", context) + title, context)
    }

    fun removeFavourite(title: String, context: Context) {
        preferences.putList("favList", preferences.getStringList("favList", context) - title, context)
    }

    fun report(title: String, context: Context) {
        // The new report starts at count 1. ReportCallback saves it only when the query for this
        // title and app name finds none; otherwise it increments the first match.
        val reportItem = ParseObject("reportItem")
        reportItem.put("title", title)
        reportItem.put("appName", "Mi Band 5")
        reportItem.put("reportsCount", 1)
        val query = ParseQuery<ParseObject>("reportItem")
        query.whereEqualTo("title", title)
        query.whereEqualTo("appName", "Mi Band 5")
        query.findInBackground(ReportCallback(context, reportItem))
    }

    /**
     * Builds a fresh FaceDetailBand5ViewModel with this model's preferences just to localize the
     * label.
     */
    fun getLocalizedText(label: String, context: Context) =
        FaceDetailBand5ViewModel(preferences, context).localizeLanguage(label)

    override fun onCleared() {
        download?.dispose()
        gatt?.close()
    }
}
