/*
 * Uploads a watch face file to a band over a BLE GATT connection, shows a syncing dialog with a
 * progress bar, and reports the outcome through three LiveData flags. connect opens the link,
 * looks up the two services, builds the dialog on the main thread and then runs uploadFirmware.
 * uploadFirmware loads the file, writes an info header, then waits for notifications in a loop
 * while transferring stays true. handleNotification answers each acknowledgement by sending the
 * data or the completion command, or ends the loop. The lateinit connection, service and dialog
 * fields are set in connect, so the upload methods depend on it having run first; localizeName
 * stands apart and only maps display names.
 */
package com.bradavo.miband5.devices.miband4

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ble.GattConnector
import ble.GattIo

import bytes.ByteConversions

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar
import com.google.android.gms.internal.play_billing.v3_2
import com.bradavo.miband5.R

import dialog.CustomDialog

import firmware.FirmwareHelper
import firmware.FirmwareInfo
import firmware.MiBandUuids

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import prefs.AppPreferences

import ui.MessageUtils

import work.CancellableJob

/**
 * The suppression covers the Context kept in a field of a ViewModel.
 */
@SuppressLint("StaticFieldLeak")
class FaceDetailBand4ViewModel(
    private val preferences: AppPreferences,
    private val context: Context,
) : ViewModel() {
    private var dialog: CustomDialog? = null

    /**
     * Assigned in connect from the inflated dialog view; sendFirmwareData updates it on the main
     * thread.
     */
    private lateinit var progressBar: TextRoundCornerProgressBar
    /**
     * These two service fields and gattIo are set in connect; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gattIo: GattIo
    private lateinit var serviceBand1: BluetoothGattService
    private lateinit var serviceFirmware: BluetoothGattService
    /**
     * Loaded in uploadFirmware before sendFwInfo; sendFwInfo and sendFirmwareData dereference it
     * with !!, so calling them earlier throws.
     */
    private var firmwareInfo: FirmwareInfo? = null

    /**
     * A response notification carries responseHeader at index 0, the acknowledged command at index
     * 1 and the status at index 2.
     */
    private val responseHeader: Byte = 0x10
    private val successStatus: Byte = 0x01
    /**
     * These command bytes lead the writes to the firmware characteristic and are matched against
     * index 1 of responses.
     */
    private val fwInfoCommand: Byte = 0x01
    private val dataCommand: Byte = 0x03
    private val completeCommand: Byte = 0x04
    private val rebootCommand: Byte = 0x05

    /**
     * Each flag is only ever set to true in this class, so observers react to a value arriving
     * rather than to a change back.
     */
    val connectedState = MutableLiveData<Boolean>()
    val failedState = MutableLiveData<Boolean>()
    val syncedState = MutableLiveData<Boolean>()

    /**
     * Condition of the wait loop in uploadFirmware; every terminal path sets it to false.
     */
    var transferring: Boolean = true
    lateinit var syncingDialog: CustomDialog
    var job: CancellableJob? = null
    /**
     * Replaced in uploadFirmware before any data packet is cut.
     */
    var packetTransferSize: Int = 23

    override fun onCleared() {
        job?.let {
            v3_2.e(it)
        }
    }

    /**
     * Any failure during connecting, dialog setup or the whole upload lands in the catch below and
     * sets failedState.
     */
    suspend fun connect(uri: Uri, device: BluetoothDevice, applicationContext: Context) {
        println(
            "connecting to $device"
        )
        try {
            gattIo = GattConnector.connect(device, applicationContext.applicationContext)
            serviceBand1 = gattIo.getService(MiBandUuids.SERVICE_BAND1)
            serviceFirmware = gattIo.getService(MiBandUuids.SERVICE_FIRMWARE)
            Log.i("connection", "Mi Band connected")
            withContext(Dispatchers.Main) {
                @SuppressLint("InflateParams")
                val view =
                    LayoutInflater.from(applicationContext)
                        .inflate(R.layout.downloading_dialog, null)
                progressBar = view.findViewById(R.id.progress)
                val downloadingText: TextView = view.findViewById(R.id.downloadingText)
                downloadingText.text = applicationContext.getString(R.string.syncing)
                syncingDialog = CustomDialog(applicationContext, false)
                syncingDialog.create()
                syncingDialog.cancelable = true
                syncingDialog.setView(view)
                syncingDialog.show()
            }
            // Runs inside the try, so the IllegalStateException from sendFwInfo and
            // missing-characteristic IOExceptions are reported as a failure here.
            uploadFirmware(uri, applicationContext)
        } catch (e: Exception) {
            // The dialog only exists once the connection has been set up
            if (::syncingDialog.isInitialized) {
                syncingDialog.dismiss()
            }
            failedState.value = true
        } finally {
            // The upload's own connection ends with it, whatever its outcome.
            if (::gattIo.isInitialized) {
                gattIo.gatt.close()
            }
        }
    }

    suspend fun handleNotification(bs: ByteArray, application: Context) {
        // Notifications of 3, 6 or 11 bytes are accepted; any other length is ignored without
        // changing transferring, so the loop keeps waiting.
        if (bs.size != 3 && bs.size != 11 && bs.size != 6) {
            Log.e("error", "Notifications should be 3 or 11 bytes long.")
            return
        }
        val status = bs[2] == successStatus
        // If notification is not a response error out, otherwise continue
        if (bs[0] != responseHeader || !status) {
            Log.e("MIBand", "Unexpected Notification during file upload ")
            println(bs[0])
            transferring = false
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                failedState.value = true
            }
            return
        } else {
            try {
                // Each acknowledgement drives the next step: fwInfoCommand leads to the data,
                // dataCommand leads to completion, and completeCommand reports success and ends the
                // loop in uploadFirmware, which keeps waiting while transferring stays true.
                when (bs[1]) {
                    // Firmware info acknowledged; send the data
                    fwInfoCommand -> sendFirmwareData()
                    // Data acknowledged; finish the transfer
                    dataCommand -> sendFirmwareComplete()
                    // Transfer complete
                    completeCommand -> {
                        Log.i("MiBand", "WATCH FACE SENT SUCCESSFULLY")
                        transferring = false
                        withContext(Dispatchers.Main) {
                            syncingDialog.dismiss()
                            val toastMessage = application.getString(R.string.watchfacesynced)
                            MessageUtils.showMessage(application, toastMessage)
                            syncedState.value = true
                        }
                    }
                    // transferring stays true here, so the loop waits for another notification.
                    rebootCommand -> Log.i("MIBand", "Reboot command successfully sent.")
                    else -> {
                        transferring = false
                        Log.e("MIBand", "Unexpected response during firmware update: ")
                        withContext(Dispatchers.Main) {
                            syncingDialog.dismiss()
                            failedState.value = true
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MIBand", "Unexpected Error ")
                e.printStackTrace()
                transferring = false
                withContext(Dispatchers.Main) {
                    syncingDialog.dismiss()
                    failedState.value = true
                }
            }
        }
    }

    /**
     * The band's acknowledgement of this single byte arrives with completeCommand and ends the
     * loop.
     */
    suspend fun sendFirmwareComplete() {
        val charFw = serviceFirmware.getCharacteristic(MiBandUuids.CHARACTERISTIC_FIRMWARE) ?: throw IOException("char fetch not found")
        gattIo.write(charFw, byteArrayOf(completeCommand))
    }

    /**
     * Sends whole packets first, then the remainder. For example, 1000 bytes at size 120 gives 8
     * packets covering 960 bytes, progress 96 after the last one, then a 40-byte tail from 960 to
     * 1000. An empty file sends no data.
     */
    suspend fun sendFirmwareData(): Boolean {
        val charFw = serviceFirmware.getCharacteristic(MiBandUuids.CHARACTERISTIC_FIRMWARE) ?: throw IOException("char fetch not found")
        val characteristicActivityData = serviceFirmware.getCharacteristic(MiBandUuids.CHARACTERISTIC_FIRMWARE_DATA) ?: throw IOException("char activity data not found")

        val firmwareBytes: ByteArray = firmwareInfo!!.bytes
        val fileLength = firmwareBytes.size
        val numPackets = fileLength / packetTransferSize
        var bytesTransferred = 0
        var temp = 0
        try {
            // Announces the data phase before any packet is written.
            gattIo.write(charFw, byteArrayOf(dataCommand, 0x01))
            for (packetCount in 0 until numPackets) {
                gattIo.write(
                    characteristicActivityData,
                    firmwareBytes.copyOfRange(packetCount * packetTransferSize, (packetCount + 1) * packetTransferSize),
                    )
                    bytesTransferred += packetTransferSize
                    // Progress is a whole percentage of bytes sent. For example, 480 of 1000 bytes
                    // gives 48. The tail write below brings it to 100.
                    temp = ((bytesTransferred.toFloat() / fileLength.toFloat()) * 100).toInt()
                    withContext(Dispatchers.Main) {
                        progressBar.setProgress(temp.toFloat())
                        progressBar.setProgressText("$temp %")
                    }
                // After packet 100, 200 and so on, a zero byte goes to the firmware
                // characteristic.
                if (packetCount > 0 && packetCount % 100 == 0) {
                    gattIo.write(charFw, byteArrayOf(0x00.toByte()))
                }
            }
            // Skipped when the length is an exact multiple of the packet size, since the loop
            // already reached 100.
            if (bytesTransferred < fileLength) {
                gattIo.write(characteristicActivityData, firmwareBytes.copyOfRange(numPackets * packetTransferSize, fileLength))
                withContext(Dispatchers.Main) {
                    progressBar.setProgress(100f)
                    progressBar.setProgressText("100 %")
                }
            }
            // A final zero byte follows all data; the band's reply with dataCommand triggers
            // sendFirmwareComplete.
            gattIo.write(charFw, byteArrayOf(0x00.toByte()))
            return true
        } catch (e: IOException) {
            Log.e("error", "Unable to send fw to device")
            transferring = false
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                failedState.value = true
            }
            return false
        }
    }

    /**
     * Builds a 10-byte header: command, type, four size bytes, then four checksum bytes, each
     * group in the order intToBytes returns.
     */
    suspend fun sendFwInfo(): Boolean {
        try {
            val firmwareInfo = firmwareInfo!!
            val sizeBytes = FirmwareHelper.intToBytes(firmwareInfo.bytes.size)
            val buf = ByteArray(10)
            buf[0] = fwInfoCommand
            buf[1] = ByteConversions.toByte(firmwareInfo.type)
            buf[2] = sizeBytes[0]
            buf[3] = sizeBytes[1]
            buf[4] = sizeBytes[2]
            buf[5] = sizeBytes[3]
            val crcBytes = FirmwareHelper.intToBytes(firmwareInfo.checksum)
            buf[6] = crcBytes[0]
            buf[7] = crcBytes[1]
            buf[8] = crcBytes[2]
            buf[9] = crcBytes[3]
            // Type 10 also needs this header on the band service
            if (firmwareInfo.type == 10) {
                val fwBytes = firmwareInfo.bytes
                val charCtrl = serviceBand1.getCharacteristic(MiBandUuids.CHARACTERISTIC_CONTROL) ?: throw IOException("char fetch not found")
                val fwStart = byteArrayOf(
                    0x39.toByte(),
                    0x00,
                    0x00,
                    0xFF.toByte(),
                    0xFF.toByte(),
                    0xFF.toByte(),
                    fwBytes[0x12],
                    fwBytes[0x13],
                    fwBytes[0x14],
                    fwBytes[0x15],
                )
                gattIo.write(charCtrl, fwStart)
            }

            val charFw = serviceFirmware.getCharacteristic(MiBandUuids.CHARACTERISTIC_FIRMWARE) ?: throw IOException("char fetch not found")
            gattIo.write(charFw, buf)
        } catch (e: Exception) {
            // Every failure, including a missing characteristic, becomes an IllegalStateException
            // that leaves uploadFirmware before its loop starts.
            throw IllegalStateException("Error sending firmware info: ${e.localizedMessage}")
        }
        return true
    }

    /**
     * Matches exact, case-sensitive names; any other name is returned unchanged.
     */
    fun localizeName(name: String): String {
        return when(name){
            "French" -> context.getString(R.string.french)
            "German" -> context.getString(R.string.german)
            "Black" -> context.getString(R.string.black)
            "Colorful" -> context.getString(R.string.colorful)
            "Weather" -> context.getString(R.string.Weather)
            "Digital" -> context.getString(R.string.digital)
            "Analog" -> context.getString(R.string.analog)
            "Russian" -> context.getString(R.string.russian)
            "Portuguese" -> context.getString(R.string.portuguese)
            "English" -> context.getString(R.string.english)
            "Multilingual" -> context.getString(R.string.multilingual)
            "Italian" -> context.getString(R.string.italian)
            "Spanish" -> context.getString(R.string.spanish)
            "Polish" -> context.getString(R.string.polish)
            else -> name
        }
    }

    suspend fun uploadFirmware(uri: Uri, application: Context) {
        val characteristic = serviceFirmware.getCharacteristic(MiBandUuids.CHARACTERISTIC_FIRMWARE) ?: throw IOException("char fetch not found")
        // Enabled before any command is written, since the loop below waits for replies on this
        // characteristic.
        gattIo.enableNotifications(characteristic)
        gattIo.registerNotifications(characteristic)
        // Packet size per Android release
        packetTransferSize =
            when (Build.VERSION.SDK_INT) {
                // Q, R and S use 120; S_V2 and TIRAMISU use 140; every other release, older or
                // newer, uses 20.
                Build.VERSION_CODES.Q, Build.VERSION_CODES.R, Build.VERSION_CODES.S -> {
                    120
                }
                Build.VERSION_CODES.S_V2, Build.VERSION_CODES.TIRAMISU -> {
                    140
                }
                else -> {
                    20
                }
            }
        firmwareInfo = FirmwareHelper(application, uri).firmwareInfo
        sendFwInfo()
        // Reset because an earlier upload may have left it false.
        transferring = true
        try {
            // Exits only when a handler sets transferring to false, as the success path
            // (completeCommand) and each failure do.
            while (transferring) {
                // Suspends until the next notification on the firmware characteristic.
                val bs = gattIo.awaitNotification(characteristic)
                handleNotification(bs, application)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                failedState.value = true
            }
        }
    }
}
