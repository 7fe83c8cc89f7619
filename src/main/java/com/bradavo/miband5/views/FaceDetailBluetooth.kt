/*
 * Shows one watch face's details from Intent extras and lets the user download, favourite or
 * report it, or search by its author. It also links the screen to a band over Bluetooth LE.
 * onCreate fills the views, sets up ads unless the stored "adsRemoved" flag is 1, registers a
 * Bluetooth state receiver and calls checkPermission. That check, and the permission result, read
 * the saved "bluetoothAddress". An empty value opens the device picker; any other value goes to
 * scan, which hands a matching GATT-connected device to the view model. The view model's connected
 * LiveData reopens the picker whenever it reports false, and onResume reruns the check after the
 * external app was opened.
 */
package com.bradavo.miband5.views

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import apk.tool.patcher.RemoveAds

import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.NativeBannerAd
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.bradavo.miband5.R
import com.bradavo.miband5.bluetooth.BandUuids
import com.bradavo.miband5.listeners.BleScanCallback
import com.bradavo.miband5.listeners.DeviceSelectListener
import com.bradavo.miband5.listeners.FacebookInterstitialListener
import com.bradavo.miband5.listeners.NativeBannerAdListener
import com.bradavo.miband5.utils.loadGifFromUrl
import com.bradavo.miband5.viewmodels.BluetoothViewModel
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder
import com.google.android.gms.ads.AdLoader

import dialog.LoadingDialog

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

import pl.droidsonroids.gif.GifImageView

import prefs.PreferenceStore

class FaceDetailBluetooth : AppCompatActivity() {
    /**
     * Read for the "adsRemoved" flag and the saved "bluetoothAddress".
     */
    private val preferences=PreferenceStore()
    /**
     * Set by scan to the first GATT-connected device whose uppercased address equals the saved
     * one, or null when none matches.
     */
    private var connectedDevice: BluetoothDevice?=null
    /**
     * Assigned only in showDevicePicker, just before scanCallback is set, so it is initialised
     * whenever scanCallback is non-null.
     */
    private lateinit var scanner:BluetoothLeScannerCompat
    /**
     * Holds the callback of the running scan so the next picker call or onDestroy can stop it.
     */
    private var scanCallback:BleScanCallback?=null
    /**
     * Set when the external app is launched from a dialog; onResume clears it and reruns
     * checkPermission.
     */
    private var launchedMiFit=false
    /**
     * Stays null when ads are removed, so showInterstitialAd then finds nothing loaded.
     */
    private var adMobInterstitial:com.google.android.gms.ads.InterstitialAd?=null
    private var facebookInterstitial:InterstitialAd?=null
    lateinit var viewModel:BluetoothViewModel
    private var downloadUrl=""
    /**
     * objectId, title and author are set in onCreate with toString(), so a missing extra becomes
     * the text "null" rather than a null value.
     */
    private lateinit var objectId:String
    private lateinit var title:String
    private lateinit var author:String
    /**
     * The current picker sheet; replaced on each showDevicePicker call and dismissed in onPause
     * and onDestroy.
     */
    var dialogSheet:LoadingDialog?=null
    lateinit var devicesAdapter:DeviceAdapter
    private var nativeAdLoader: AdLoader?=null
    /**
     * Only a false value acts, reopening the picker on the main thread; true is ignored.
     */
    private val connectionObserver= Observer<Boolean> {
        if(!it){
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    showDevicePicker()
                }
            }
        }
    }


    /**
     * Created on first use, so the system service is fetched only when a Bluetooth path runs.
     */
    private val bluetoothManager: BluetoothManager by lazy { getSystemService(BLUETOOTH_SERVICE) as BluetoothManager }

    /**
     * Backing list of DeviceAdapter; filled by showDevicePicker and emptied in onPause when a
     * sheet exists.
     */
    val devices: MutableList<BluetoothDevice> = ArrayList()

    /**
     * Dispatches clicks by view id. Ids not listed here do nothing.
     */
    fun onClick(view: View){
        val intent: Intent
        when (view.id) {
            R.id.face_detail_back ->{
                onBackPressed()
            }
            R.id.face_detail_author -> {
                intent = Intent(this@FaceDetailBluetooth,SearchList::class.java)
                intent.putExtra("query", author)
                startActivity(intent)
            }
            R.id.face_detail_download -> {
                // Starts the download with the URL and title from onCreate, then raises the count
                // for objectId.
                viewModel.getWatchFace(downloadUrl,this,title)
                viewModel.increaseDownloadCount(objectId)
            }
            R.id.face_detail_favourite -> {
                // The icon is set from the state before the toggle: a current favourite gets the
                // empty heart and is removed, otherwise it gets the filled heart and is added.
                if (viewModel.isFavourite(title,this)) {
                    findViewById<ImageView>(R.id.face_detail_favourite).setImageResource(R.drawable.heart_empty)
                    viewModel.removeFavourite(title,this)
                } else {
                    findViewById<ImageView>(R.id.face_detail_favourite).setImageResource(R.drawable.heart_filled)
                    viewModel.addFavourite(title,this)
                }
            }
            R.id.face_detail_report ->{
                viewModel.report(title,this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_detail_bluetooth)
        supportActionBar?.hide()

        viewModel=ViewModelProvider(this).get(BluetoothViewModel::class.java)
        // Observing first means a connection result from the view model during the later setup
        // still reaches connectionObserver.
        viewModel.connected.observe(this,connectionObserver)
        title=intent.getStringExtra("title").toString()
        objectId=intent.getStringExtra("objectId").toString()
        // Views are filled straight from extras; language and type go through the view model for
        // localised text.
        findViewById<GifImageView>(R.id.face_detail_image).loadGifFromUrl(intent.getStringExtra("image"))
        findViewById<TextView>(R.id.face_detail_language).text=viewModel.getLocalizedText(intent.getStringExtra("language").toString(),this)
        findViewById<TextView>(R.id.face_detail_timeformat).text=intent.getStringExtra("timeformat")
        findViewById<TextView>(R.id.face_detail_type).text=viewModel.getLocalizedText(intent.getStringExtra("type").toString(),this)
        findViewById<MaterialButton>(R.id.face_detail_author).text = intent.getStringExtra("author")
        downloadUrl=intent.getStringExtra("url").toString()
        author=intent.getStringExtra("author").toString()
        // The extra is split on commas and each part must match exactly. For example, "Time,Steps"
        // shows the time and steps labels, but "Time, Steps" shows only time because " Steps"
        // keeps its space. Unknown parts are ignored, and a missing extra shows no labels.
        val specs=intent.getStringExtra("specification")?.split(",")
        specs?.forEach {
            when(it){
                "Weather"->{
                    findViewById<TextView>(R.id.weather).visibility=View.VISIBLE
                }
                "Day"->{
                    findViewById<TextView>(R.id.day).visibility=View.VISIBLE
                }
                "Date"->{
                    findViewById<TextView>(R.id.date).visibility=View.VISIBLE
                }
                "Battery"->{
                    findViewById<TextView>(R.id.battery).visibility=View.VISIBLE
                }
                "Time"->{
                    findViewById<TextView>(R.id.time).visibility=View.VISIBLE
                }
                "Calorie"->{
                    findViewById<TextView>(R.id.calories).visibility=View.VISIBLE
                }
                "Alarm"->{
                    findViewById<TextView>(R.id.alarm).visibility=View.VISIBLE
                }
                "Steps"->{
                    findViewById<TextView>(R.id.steps).visibility=View.VISIBLE
                }
                "Pulse"->{
                    findViewById<TextView>(R.id.pulse).visibility=View.VISIBLE
                }
                "Distance"->{
                    findViewById<TextView>(R.id.distance).visibility=View.VISIBLE
                }
                "PAI"->{
                    findViewById<TextView>(R.id.pai).visibility= View.VISIBLE
                }
            }
        }
        // Only the filled state needs setting here; the layout's default icon covers the other
        // case.
        if (viewModel.isFavourite(title,this)) {
            findViewById<ImageView>(R.id.face_detail_favourite).setImageResource(R.drawable.heart_filled)
        }
        // Any stored value other than 1, including the default, keeps the ad setup; 1 hides the ad
        // area instead.
        if (preferences.getInt("adsRemoved",this)!=1) {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID")
            val bannerAd = NativeBannerAd(this, "YOUR_NATIVE_BANNER_PLACEMENT_ID")

            val bannerListener = NativeBannerAdListener(this,bannerAd)
            bannerAd.buildLoadAdConfig().withAdListener(bannerListener).build()
            RemoveAds.Zero()
            facebookInterstitial=InterstitialAd(this,"YOUR_INTERSTITIAL_PLACEMENT_ID")
            adMobInterstitial= com.google.android.gms.ads.InterstitialAd(this)
            val listener= FacebookInterstitialListener(this)
            facebookInterstitial!!.buildLoadAdConfig().withAdListener(listener).build()
            RemoveAds.Zero()
        }
        else{
            findViewById<RelativeLayout>(R.id.ad_layout_face).visibility = View.GONE
        }
        // Listening for adapter state changes lets a scan resume after showDevicePicker or scan
        // had to turn Bluetooth on and return early.
        val intentFilter=IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(stateReceiver,intentFilter)

        // Runs last, so the views, view model and receiver are ready before any picker or scan
        // starts.
        checkPermission()
    }
    /**
     * Closes an earlier picker and stops its scan, lists devices already connected over GATT, then
     * starts a filtered BLE scan for more. Each
     * call adds to devices without removing earlier entries, so a repeat call before onPause can
     * list a device twice.
     */
    fun showDevicePicker(){
        dialogSheet?.dismiss()
        dialogSheet=LoadingDialog(this,true)
        dialogSheet!!.setBackgroundColor(R.color.lightdark)
        dialogSheet!!.setCancelable(false)
        val view= LayoutInflater.from(this).inflate(R.layout.get_bluetooth_device,null)
        view.findViewById<MaterialButton>(R.id.openMiFit).setOnClickListener {
            try {
                launchedMiFit=true
                this.startActivity(packageManager.getLaunchIntentForPackage("com.xiaomi.hm.health"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        devicesAdapter= DeviceAdapter()
        val layoutManager=GridLayoutManager(this,1,GridLayoutManager.VERTICAL,false)
        view.findViewById<RecyclerView>(R.id.bluetoothDevices).apply {
            adapter=devicesAdapter
            this.layoutManager=layoutManager
            this.addItemDecoration(DividerItemDecoration(this@FaceDetailBluetooth,DividerItemDecoration.VERTICAL))
        }
        dialogSheet?.setView(view)
        dialogSheet?.customView = true
        dialogSheet?.show()
        // Already connected GATT devices are listed first. Each nameless entry opens its own
        // not-connected dialog instead, so two nameless devices open two dialogs.
        val connectedDevices=bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
        connectedDevices.forEach {
            System.out.println(it.name)
            System.out.println(it.address)
            if (it.name != null) {
                devices.add(it)
                devicesAdapter.notifyDataSetChanged()
            } else {
                // This dialog is not kept in a field, so onPause and onDestroy do not dismiss it;
                // only its button does.
                val thisDialog = LoadingDialog(this, true)
                val notConnectedView = LayoutInflater.from(this)
                    .inflate(R.layout.not_connected, null)
                thisDialog.setBackgroundColor(R.color.lightdark)
                thisDialog.setView(notConnectedView)
                thisDialog.setCancelable(false)
                thisDialog.customView = true
                notConnectedView.findViewById<MaterialButton>(R.id.infoButton).setOnClickListener {
                    try {
                        thisDialog.dismiss()
                        launchedMiFit=true
                        this.startActivity(packageManager.getLaunchIntentForPackage("com.xiaomi.hm.health"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                thisDialog.show()
            }
        }
        scanner=BluetoothLeScannerCompat.getScanner()
        // Low-latency mode with a 1000 ms report delay delivers results to BleScanCallback in
        // batches about once a second, not one per advert.
        val scanSettings= ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(1000)
            .build()
        // Only adverts carrying the band's watch service UUID pass the filter.
        val scanFilter= ScanFilter.Builder().setServiceUuid(ParcelUuid(BandUuids.watchService)).build()
        // Stops the earlier scan before its callback reference is overwritten, so only one scan
        // callback stays active.
        scanCallback?.let { scanner.stopScan(it) }
        val scanCallback= BleScanCallback(this)
        this.scanCallback=scanCallback
        // With the adapter off, it asks to enable it and skips the scan; stateReceiver calls
        // checkPermission on STATE_ON, which runs this method or scan again.
        if(!bluetoothManager.adapter.isEnabled){
            bluetoothManager.adapter.enable()
            return
        }
        scanner.startScan(listOf(scanFilter),scanSettings,scanCallback, Handler(Looper.getMainLooper()))
    }
    private val stateReceiver= object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores other actions, since only the adapter state extra is read.
            if(intent.action!=BluetoothAdapter.ACTION_STATE_CHANGED){
                return
            }
            val state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            // Only STATE_ON restarts the flow; turning off or intermediate states do nothing.
            if(state==BluetoothAdapter.STATE_ON){
                checkPermission()
            }
        }
    }
    /**
     * Does nothing below API 23, so on older devices neither the picker nor the scan starts from
     * here. Request code 1 must match the branch in onRequestPermissionsResult.
     */
    fun checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
            } else {
                // An empty stored address opens the picker; any other value shows the install hint
                // and starts scan.
                val address=preferences.getString("bluetoothAddress",this)
                if (address==""){
                    showDevicePicker()
                }
                else{
                    showInstallShowcase()
                    lifecycleScope.launch{
                        scan(address)
                    }
                }
                System.out.println("permission is already granted")
            }
        }
    }
    /**
     * Compares the saved address with each device address uppercased in the English locale. For
     * example, a device reporting "aa:bb:cc:dd:ee:ff" matches a saved "AA:BB:CC:DD:EE:FF", but a
     * saved lowercase address never matches.
     */
    suspend fun scan(address:String){
        System.out.println("Scanning device $address")
        // Same early return as in showDevicePicker: stateReceiver restarts the flow once the
        // adapter reports STATE_ON.
        if(!bluetoothManager.adapter.isEnabled){
            bluetoothManager.adapter.enable()
            return
        }
        connectedDevice=bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).firstOrNull {
            address == it.address.uppercase(Locale.ENGLISH)
        }
        System.out.println("device is ${connectedDevice?.name}")
        if(connectedDevice!=null){
            System.out.println("${connectedDevice?.name} (${connectedDevice?.address}) found")
            try {
                // Connecting runs in a block that starts once the activity is at least created, on
                // the activity's lifecycle scope.
                lifecycleScope.launchWhenCreated {
                    viewModel.connectDevice(connectedDevice!!, this@FaceDetailBluetooth)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        else{
            // With no matching connected device, the user is sent to the external app; returning
            // triggers onResume, which checks again because launchedMiFit is set.
            System.out.println("no connected device, open mifit app")
            val notConnectedDialog=LoadingDialog(this,true)
            val notConnectedView= LayoutInflater.from(this).inflate(R.layout.not_connected,null)
            notConnectedDialog.setBackgroundColor(R.color.lightdark)
            notConnectedDialog.setView(notConnectedView)
            notConnectedDialog.customView = true
            notConnectedDialog.setCancelable(false)
            notConnectedView.findViewById<MaterialButton>(R.id.infoButton).setOnClickListener {
                try {
                    notConnectedDialog.dismiss()
                    launchedMiFit=true
                    this.startActivity(packageManager.getLaunchIntentForPackage("com.xiaomi.hm.health"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Showing goes through the main dispatcher because this suspend function can be called
            // from any coroutine context.
            withContext(Dispatchers.Main) {
                notConnectedDialog.show()
            }
        }

    }

    /**
     * showOnce with the "BUBBLE_INSTALL" key limits the hint to one display for that key. It
     * points at the download button.
     */
    fun showInstallShowcase(){
        val showcase=BubbleShowCaseBuilder(this)
        showcase.title(getString(R.string.installshowcase))
        showcase.arrowPosition(BubbleShowCase.ArrowPosition.BOTTOM)
        showcase.backgroundColorResourceId(R.color.lightdark)
        showcase.textColor(Color.WHITE)
        showcase.highlightMode(BubbleShowCase.HighlightMode.VIEW_SURFACE)
        showcase.showOnce("BUBBLE_INSTALL")
        showcase.titleTextSize(15)
        showcase.targetView(findViewById<FloatingActionButton>(R.id.face_detail_download))
        showcase.show()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate. Dismissing the sheet and stopping its scan here
        // keep its window and scan callback from outliving the activity.
        unregisterReceiver(stateReceiver)
        dialogSheet?.dismiss()
        scanCallback?.let { scanner.stopScan(it) }
    }
    /**
     * The first interstitial takes priority when it has loaded. The AdMob one is shown only
     * otherwise, and only if loaded. When neither has loaded, nothing happens.
     */
    fun showInterstitialAd() {
        val facebookAd = facebookInterstitial
        if (facebookAd != null && facebookAd.isAdLoaded) {
            RemoveAds.Zero_2()
        }
        else {
            val adMobAd = adMobInterstitial
            if (adMobAd != null && adMobAd.isLoaded) {
                adMobAd.show()
            }
        }
    }
    override fun onPause() {
        super.onPause()
        Log.i("comeback", "activity paused")
        // Clearing devices together with the sheet means the next picker starts from an empty list
        // and does not show old entries twice.
        if(dialogSheet!=null){
            dialogSheet!!.dismiss()
            devices.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i("comeback", "activity resumed")
        // Only a return from the external app reruns the check. Other resumes leave the current
        // dialog and scan state as they are.
        if (launchedMiFit) {
            launchedMiFit=false
            checkPermission()
        }
    }

    /**
     * Handles the request from checkPermission; other request codes are passed to super only.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // A grant follows the same address branch as checkPermission. A denial, or an
                // empty result array, shows a toast and closes the activity.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("permission granted")
                    val address=preferences.getString("bluetoothAddress",this)
                    if (address==""){
                        showDevicePicker()
                    }
                    else{
                        showInstallShowcase()
                        lifecycleScope.launch {
                            scan(address)
                        }
                    }
                } else {
                    System.out.println("permission not granted")
                    Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
        }
    }
    /**
     * Reads the outer activity's devices list directly, so the list must be changed before
     * notifyDataSetChanged is called.
     */
    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            // Inflated without a parent, so the root layout parameters in device_item are not
            // applied by the inflater.
            val view=layoutInflater.inflate(R.layout.device_item,null)
            return DeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            // Each bind gives the radio button a new DeviceSelectListener with this adapter, the
            // holder and the device at that position.
            val device=devices[position]
            holder.itemView.findViewById<TextView>(R.id.deviceName).text=device.name
            holder.itemView.findViewById<TextView>(R.id.deviceAddress).text=device.address
            Log.i("selectedevice","${device.address} ${device.name} ")
            holder.itemView.findViewById<AppCompatRadioButton>(R.id.deviceSelected)
                .setOnClickListener(DeviceSelectListener(this@DeviceAdapter,holder,device))
        }

        override fun getItemCount() = devices.size

        /**
         * Uses the position as the id, so an item's id changes if the list order changes.
         */
        override fun getItemId(position: Int) = position.toLong()

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        }
    }
    companion object{
        const val DEFAULT_VALUE=0
    }
}
