/*
 * Uploads a watch face file to the band over Bluetooth LE and reports the outcome to the UI.
 * connect opens the GATT link, looks up the two services, shows a progress dialog and then calls
 * updateFirmware, which subscribes to the firmware control characteristic, sends the file's info
 * packet and waits for notifications. Each notification goes to handleNotification, which moves
 * the upload forward: an accepted info packet starts the data transfer, an accepted transfer sends
 * the start command, and an accepted start ends the upload. isFirmwareActive is the shared flag
 * that keeps the wait loop running. Failure paths dismiss syncingDialog and set syncFailed, while
 * success sets syncCompleted.
 */
package com.bradavo.miband5.devices.miband5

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
import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar
import com.bradavo.miband5.R
import com.bradavo.miband5.bluetooth.BandUuids
import dialog.LoadingDialog
import firmware.FirmwareInfo
import firmware.FirmwareInfoBuilder
import gatt.GattConnector
import gatt.GattIo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import prefs.PreferenceStore
import ui.Messages
import util.ByteConversions
import java.io.IOException

@SuppressLint("StaticFieldLeak")
class FaceDetailBand5ViewModel(
    private val preferences: PreferenceStore,
    private val context: Context,
) : ViewModel() {


    /**
     * Set by connect; sendFwInfo reads it only for type 10 files.
     */
    lateinit var serviceBand1: BluetoothGattService
    /**
     * Holds both firmware characteristics; connect sets it before any other method reads it.
     */
    lateinit var serviceFirmware: BluetoothGattService
    /**
     * Bytes per data packet; updateFirmware replaces this default with a value based on the SDK
     * level before any transfer.
     */
    var packetLength: Int = 23
    /**
     * A notification counts as a reply only when byte 0 equals responseHeader and byte 2 equals
     * successStatus; byte 1 names the command and is matched against the four command constants
     * below.
     */
    private val responseHeader: Byte = 0x10
    private val successStatus: Byte = 0x01
    private val firmwareInfoCommand: Byte = 0x01
    private val transferCommand: Byte = 0x03
    private val startCommand: Byte = 0x04
    private val rebootCommand: Byte = 0x05
    /**
     * Cancelled in onCleared when the view model is discarded.
     */
    var syncJob: Job? = null
    /**
     * Opened in connect and closed in its finally block.
     */
    private lateinit var gattIo: GattIo
    /**
     * Read with !! by sendFwInfo and sendFirmwareData, so updateFirmware must build it before
     * sendFwInfo runs.
     */
    var firmwareInfo: FirmwareInfo? = null
    /**
     * While true, updateFirmware keeps waiting for notifications; handleNotification sets it to
     * false on completion or error, which ends the loop.
     */
    var isFirmwareActive = true
    val isConnected: MutableLiveData<Boolean> = MutableLiveData()

    val syncFailed: MutableLiveData<Boolean> = MutableLiveData()

    val syncCompleted: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Built and shown on the main thread in connect; the notification handlers dismiss it, so they
     * assume connect got that far.
     */
    lateinit var syncingDialog: LoadingDialog
    /**
     * Inflated together with the dialog in connect; sendFirmwareData updates it on the main
     * thread.
     */
    private lateinit var progressBar: TextRoundCornerProgressBar
    private var dialog: LoadingDialog? = null


    override fun onCleared() {
        syncJob?.cancel()
    }

    /**
     * The context parameter shadows the constructor's context. It inflates the dialog, and its
     * applicationContext is used for the GATT connection. Any exception from connecting, looking
     * up services or updateFirmware, including the IllegalStateException from sendFwInfo, lands in
     * the catch below.
     */
    suspend fun connect(uri: Uri, device: BluetoothDevice, context: Context) {
        println("connecting to $device")
        try {
            gattIo = GattConnector.connect(device, context.applicationContext)
            serviceBand1 = gattIo.getService(BandUuids.SERVICE_BAND1)
            serviceFirmware = gattIo.getService(BandUuids.SERVICE_FIRMWARE)

            Log.i("connection", "Mi Band connected")
            // Views must be touched on the main thread, so the dialog is inflated and shown here
            // before the upload starts; sendFirmwareData and the handlers depend on progressBar
            // and syncingDialog existing.
            withContext(Dispatchers.Main) {
                val dialogView =
                    LayoutInflater.from(context).inflate(R.layout.downloading_dialog, null)
                progressBar = dialogView.findViewById<TextRoundCornerProgressBar>(R.id.progress)
                val mainText = dialogView.findViewById<TextView>(R.id.downloadingText)
                mainText.text = context.getString(R.string.syncing)
                syncingDialog = LoadingDialog(context, false)
                syncingDialog.build()
                syncingDialog.customView = true
                syncingDialog.setView(dialogView)
                syncingDialog.show()

            }
            updateFirmware(uri, context)
        } catch (e: Exception) {
            // The dialog only exists once the connection has been set up
            if (::syncingDialog.isInitialized) {
                syncingDialog.dismiss()
            }
            syncFailed.value=true
        } finally {
            // The upload's own connection ends with it, whatever its outcome.
            if (::gattIo.isInitialized) {
                gattIo.gatt.close()
            }
        }
    }

    /**
     * Expects notifications of the form header, command, status. For example, 0x10 0x01 0x01 means
     * the info packet was accepted and starts sendFirmwareData, and 0x10 0x03 0x01 sends the start
     * command.
     */
    suspend fun handleNotification(bytes: ByteArray, context: Context) {
        // Notifications of any other length are logged and dropped without touching
        // isFirmwareActive, so the loop simply waits for the next one.
        if (bytes.size != 3 && bytes.size != 11 && bytes.size != 6) {
            Log.e("error", "Notifications should be 3 or 11 bytes long.")
            return
        }

        val isSuccessStatus = bytes[2] == successStatus
        if (bytes[0] == responseHeader && isSuccessStatus) {
            try {
                when (bytes[1]) {
                    firmwareInfoCommand -> sendFirmwareData()
                    transferCommand -> sendStartCommand()
                    // Only a successful reply to the start command counts as a completed upload;
                    // clearing the flag stops the loop in updateFirmware.
                    startCommand -> {
                        Log.i("MiBand","WATCH FACE SENT SUCCESSFULLY")
                        isFirmwareActive = false
                        withContext(Dispatchers.Main) {
                            syncingDialog.dismiss()
                            Messages.show(
                                context,
                                context.getString(R.string.watchfacesynced)
                            )
                            syncCompleted.value=true
                        }
                    }
                    // A reboot reply only logs; isFirmwareActive stays true, so updateFirmware
                    // keeps waiting.
                    rebootCommand -> Log.i("MIBand", "Reboot command successfully sent.")
                    else -> {
                        isFirmwareActive = false
                        Log.e("MIBand", "Unexpected response during firmware update: ")
                        withContext(Dispatchers.Main) {
                            syncingDialog.dismiss()
                            syncFailed.value=true
                        }

                    }
                }
            } catch (e: Exception) {
                // Exceptions from sendFirmwareData or sendStartCommand, such as a missing
                // characteristic, end the upload here.
                Log.e("MIBand", "Unexpected Error ")
                e.printStackTrace()
                isFirmwareActive = false
                withContext(Dispatchers.Main) {
                    syncingDialog.dismiss()
                    syncFailed.value=true
                }
            }
        } else {
            // A wrong header or a non-success status, for example 0x10 0x01 0x02, ends the upload
            // as failed.
            Log.e("MIBand", "Unexpected Notification during file upload ")
            println(bytes[0])
            isFirmwareActive = false
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                syncFailed.value=true
            }
        }
    }

    /**
     * After this write, the band's reply with command byte 0x04 completes the upload in
     * handleNotification.
     */
    private suspend fun sendStartCommand() {
        val characteristic = serviceFirmware.getCharacteristic(BandUuids.CHAR_FIRMWARE)
            ?: throw IOException("char fetch not found")
        gattIo.write(characteristic, bytes = byteArrayOf(startCommand))
    }

    /**
     * Writes transferCommand, streams the file to the data characteristic in packetLength chunks,
     * then writes 0x00 to the control characteristic. For example, 1000 bytes at packetLength 120
     * give 8 full packets (960 bytes) and a 40-byte remainder sent from offset 960. Only
     * IOException is caught here; other exceptions reach the catch in handleNotification.
     */
    private suspend fun sendFirmwareData(): Boolean {
        val characteristic = serviceFirmware.getCharacteristic(BandUuids.CHAR_FIRMWARE)
            ?: throw IOException("char fetch not found")
        val activityDataCharacteristic =
            serviceFirmware.getCharacteristic(BandUuids.CHAR_FIRMWARE_DATA)
                ?: throw IOException("char activity data not found")
        val data = firmwareInfo!!.bytes
        val dataLength = data.size
        // Integer division drops any partial packet; the remainder is sent after the loop.
        val packetCount = dataLength / packetLength

        try {
            gattIo.write(characteristic, bytes = byteArrayOf(transferCommand, 0x01))

            var bytesSent = 0
            for (i in 0 until packetCount) {
                val packet = data.copyOfRange(i * packetLength, (i + 1) * packetLength)
                gattIo.write(activityDataCharacteristic, packet)

                bytesSent += packetLength
                // Counts full packets. In the example above the bar stops at 96 (960 / 1000)
                // until the remainder is sent.
                val progress = ((bytesSent.toFloat() / dataLength) * 100).toInt()


                withContext(Dispatchers.Main){
                    progressBar.progress = progress.toFloat()
                    progressBar.progressText = "$progress %"
                }


                // Flow control every 100 packets
                if (i > 0 && i % 100 == 0) {
                    gattIo.write(characteristic, bytes = byteArrayOf(0x00))
                }
            }

            // Remaining bytes
            if (bytesSent < dataLength) {
                val remaining = data.copyOfRange(packetCount * packetLength, dataLength)
                gattIo.write(activityDataCharacteristic, remaining)
                withContext(Dispatchers.Main) {
                    progressBar.progress = 100f
                    progressBar.progressText = "100 %"
                }
            }

            // End of transfer
            gattIo.write(characteristic, bytes = byteArrayOf(0x00))
            return true
        } catch (e: IOException) {
            Log.e("error", "Unable to send fw to device")
            isFirmwareActive = false
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                syncFailed.value = true
            }
            return false
        }
    }


    /**
     * Builds a 10-byte packet: byte 0 is firmwareInfoCommand, byte 1 the file type, bytes 2 to 5
     * the file size and bytes 6 to 9 the checksum, each laid out by
     * FirmwareInfoBuilder.intToBytes. Any failure is rethrown as IllegalStateException, which
     * updateFirmware does not catch, so it ends in the catch in connect.
     */
    private suspend fun sendFwInfo(): Boolean {
        try {
            // Build Firmware Info
            val info = firmwareInfo!!
            val sizeBytes = FirmwareInfoBuilder.intToBytes(info.bytes.size)
            val infoPacket = ByteArray(10)
            infoPacket[0] = firmwareInfoCommand
            infoPacket[1] = ByteConversions.toByte(info.type)
            infoPacket[2] = sizeBytes[0]
            infoPacket[3] = sizeBytes[1]
            infoPacket[4] = sizeBytes[2]
            infoPacket[5] = sizeBytes[3]
            val checksumBytes = FirmwareInfoBuilder.intToBytes(info.checksum)
            infoPacket[6] = checksumBytes[0]
            infoPacket[7] = checksumBytes[1]
            infoPacket[8] = checksumBytes[2]
            infoPacket[9] = checksumBytes[3]


            val data = info.bytes
            // For type 10, a separate packet goes first to the band command characteristic, with
            // file bytes 18 to 21 copied into its last four bytes; a file shorter than 22 bytes
            // throws here.
            if (info.type == 10) {
                val characteristic = serviceBand1.getCharacteristic(BandUuids.CHAR_BAND_COMMAND)
                    ?: throw IOException("char fetch not found")
                val metaFwInfo = ByteArray(10)
                metaFwInfo[0] = 0x39
                metaFwInfo[1] = 0x00
                metaFwInfo[2] = 0x00
                metaFwInfo[3] = 0xFF.toByte()
                metaFwInfo[4] = 0xFF.toByte()
                metaFwInfo[5] = 0xFF.toByte()
                metaFwInfo[6] = data[18]
                metaFwInfo[7] = data[19]
                metaFwInfo[8] = data[20]
                metaFwInfo[9] = data[21]
                gattIo.write(characteristic, bytes = metaFwInfo)
            }

            val characteristic = serviceFirmware.getCharacteristic(BandUuids.CHAR_FIRMWARE)
                ?: throw IOException("char fetch not found")
            gattIo.write(characteristic, infoPacket)

            return true
        } catch (e: Exception) {
            throw IllegalStateException("Error sending firmware info: ${e.localizedMessage}")
        }
    }

    /**
     * The order matters: notifications must be enabled and subscribed before sendFwInfo, because
     * the band's reply to the info packet is what starts the transfer.
     */
    private suspend fun updateFirmware(uri: Uri, context: Context) {
        val firmwareCharacteristic = serviceFirmware.getCharacteristic(BandUuids.CHAR_FIRMWARE)
            ?: throw IOException("char fetch not found")
        gattIo.enableNotifications(firmwareCharacteristic)
        gattIo.subscribe(firmwareCharacteristic)
        // SDK 32 or 33 gives 140-byte packets, SDK 29 to 31 gives 120, and any other level gives
        // 20.
        packetLength = when (Build.VERSION.SDK_INT) {
            33, 32 -> 140
            31, 30, 29 -> 120
            else -> 20
        }
        firmwareInfo = FirmwareInfoBuilder(context, uri).firmwareInfo
        sendFwInfo()
        isFirmwareActive = true
        try {
            // The loop ends when handleNotification clears the flag or when awaitNotification
            // throws, which goes to the catch below.
            while (isFirmwareActive) {
                val notification = gattIo.awaitNotification(firmwareCharacteristic)
                handleNotification(notification,context=context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                syncFailed.value = true
            }
        }
    }

    /**
     * Maps known English labels to their localized resource strings; any other input is returned
     * unchanged.
     */
    fun localizeLanguage(string: String): String {
        return when (string) {
            "Polish" -> context.getString(R.string.polish)
            "Portuguese" -> context.getString(R.string.portuguese)
            "Weather" -> context.getString(R.string.Weather)
            "Russian" -> context.getString(R.string.russian)
            "Digital" -> context.getString(R.string.digital)
            "Colorful" -> context.getString(R.string.colorful)
            "Italian" -> context.getString(R.string.italian)
            "Spanish" -> context.getString(R.string.spanish)
            "English" -> context.getString(R.string.english)
            "Black" -> context.getString(R.string.black)
            "Multilingual" -> context.getString(R.string.multilingual)
            "Analog" -> context.getString(R.string.analog)
            "French" -> context.getString(R.string.french)
            "German" -> context.getString(R.string.german)
            else -> string
        }
    }


}
