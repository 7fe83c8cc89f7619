/*
 * Uploads a file picked by Uri to a Mi Band 7 over Bluetooth GATT and reports the outcome through
 * LiveData. connect opens the GATT link, looks up the band and firmware services and their
 * characteristics, shows a progress dialog and then hands over to uploadFirmware. uploadFirmware
 * enables notifications on the control characteristic, reads the whole file into a FirmwareFile
 * and sends the first command. From then on, each notification read in a loop goes to
 * handleNotification, which answers with the next step: file info, data blocks, verify and
 * finalize. The loop runs while connected is true; success sets transferDone, any failure sets
 * syncFailed, and the GATT link is closed either way.
 */
package com.bradavo.miband5.devices.miband7

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.bytesMatchAt
import androidx.lifecycle.viewModelScope
import bluetooth.GattIo
import bluetooth.connectGattIo
import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar
import com.onesignal.chunkOffset
import com.onesignal.intToBytes
import com.bradavo.miband5.R
import dialog.LoadingDialog
import java.io.File
import java.io.IOException
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miband.FileSignatures
import miband.FirmwareFile
import miband.MiBandUuids
import settings.AppPreferences
import ui.showErrorToast
import ui.showSuccessToast
import util.typeToByte

@SuppressLint("StaticFieldLeak")
class FaceDetailBand7ViewModel (private val preferences: AppPreferences, private val context: Context) : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    /**
     * Set true once the band answers the finalize command.
     */
    val transferDone = MutableLiveData<Boolean>()
    /**
     * Set true on any failure: while connecting, while reading notifications, while sending data,
     * or on an unexpected reply.
     */
    val syncFailed = MutableLiveData<Boolean>()
    lateinit var gattIo: GattIo
    lateinit var progressBar: TextRoundCornerProgressBar
    /**
     * Keeps uploadFirmware's notification loop running; every handler that finishes or fails the
     * upload sets it false.
     */
    var connected = true
    /**
     * Bytes per write to the data characteristic; uploadFirmware overwrites it with 120 or 20
     * depending on the SDK level.
     */
    var chunkSize = 20
    var tempFile: File? = null
    /**
     * Every accepted notification must start with this byte.
     */
    val headerByte: Byte = 0x10.toByte()
    /**
     * Status byte at index 2 that marks a reply as successful.
     */
    val successStatus: Byte = 0x01.toByte()
    /**
     * Bytes the band accepts per acknowledged block, read from its reply to commandLength. It
     * stays -1 until that reply arrives, so sendFwInfo and sendFirmwareDataChunk depend on that
     * reply coming first.
     */
    var chunkLength = -1
    var fwInfo: FirmwareFile? = null
    lateinit var serviceBand: BluetoothGattService
    /**
     * Command bytes written to charControl; the band's reply carries the command at index 1, which
     * is how handleNotification picks the next step.
     */
    val commandLength = (0xD0).toByte()
    val commandSendInfo = (0xD2).toByte()
    val commandSendData = (0xD3).toByte()
    val commandChunkAck = (0xD4).toByte()
    val commandVerify = (0xD5).toByte()
    val commandFinalize = (0xD6).toByte()
    val commandSizeAck = (0x03).toByte()
    val commandSendSize = (0x04).toByte()
    val commandProgress = (0x05).toByte()
    lateinit var serviceFirmware: BluetoothGattService
    lateinit var charControl: BluetoothGattCharacteristic
    lateinit var charData: BluetoothGattCharacteristic
    lateinit var syncingDialog: LoadingDialog

    var dialog: LoadingDialog? = null
    var connectJob: Job? = null

    override fun onCleared() {
        // Cancelling the coroutine still runs connect's finally block, which closes the GATT link.
        connectJob?.cancel()
    }

    fun connect(device: BluetoothDevice?, uri: Uri?, context: Context) {
		println("connecting to " + device )
        // Failures inside the coroutine, before or during the upload, end in syncFailed.
        connectJob = viewModelScope.launch {
            try {
                gattIo = connectGattIo(device, context.applicationContext)
                serviceBand = gattIo.getService(MiBandUuids.serviceBand)
                serviceFirmware = gattIo.getService(MiBandUuids.serviceFirmware)
                // A missing characteristic throws IOException, which the catch below turns into
                // syncFailed before any upload starts.
                charControl = serviceFirmware.getCharacteristic(MiBandUuids.charFirmwareControl) ?: throw IOException("char fetch not found")
                charData = serviceFirmware.getCharacteristic(MiBandUuids.charFirmwareData) ?: throw IOException("char activity data not found")
                Log.i("connection", "Mi Band connected")

                // The dialog is built on the main thread and must exist before uploadFirmware
                // runs, because every success and failure path dismisses syncingDialog or updates
                // progressBar.
                withContext(Dispatchers.Main) {
                    val syncingLayout = LayoutInflater.from(context).inflate(R.layout.downloading_dialog,null)
                    progressBar = syncingLayout.findViewById(R.id.progress)
                    val text = syncingLayout.findViewById<TextView>(R.id.downloadingText)
                    text.text = context.getString(R.string.syncing)
                    syncingDialog = LoadingDialog(context,false)
                    syncingDialog.setView(syncingLayout)
                    syncingDialog.build()

                    syncingDialog.cancelable = true
                    syncingDialog.setCancelOnTouchOutside(true)
                    syncingDialog.show()
                }

                uploadFirmware(uri)
            } catch(e: Exception) {
                // The dialog may not exist yet if connecting failed, so it is dismissed only when
                // initialized.
                if (::syncingDialog.isInitialized) {
                    syncingDialog.dismiss()
                }
                // viewModelScope runs on the main dispatcher by default, so setValue is allowed
                // here.
                syncFailed.setValue(true)
            } finally {
                // The upload's own connection ends with it, whatever its outcome.
                if (::gattIo.isInitialized) {
                    gattIo.gatt.close()
                }
            }
        }
    }
    private suspend fun uploadFirmware(uri: Uri?) {
        // Notifications must be on before the first command, or the band's reply to commandLength
        // could not reach readNotification.
        gattIo.setCharacteristicNotification(charControl)
        gattIo.enableNotifications(charControl)
        val inputStream = context.contentResolver.openInputStream(uri)
        // The whole file is read into memory at once, and use closes the stream after reading.
        fwInfo = FirmwareFile(inputStream?.buffered()?.use { it.readBytes() })
        // Asks the band for its block length; its reply starts the chain of steps in
        // handleNotification.
        gattIo.write(charControl, byteArrayOf(commandLength))

        // Android 10 to 13 get larger data writes
        when (Build.VERSION.SDK_INT) {
            29, 30, 31, 32, 33 -> chunkSize = 120

            else -> {
                chunkSize = 20
            }
        }
        connected = true

        try {
            // Each reply is handled fully, including any writes it triggers, before the next
            // notification is read.
            while (connected) {
                val response = gattIo.readNotification(charControl)
                handleNotification(response, context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                syncFailed.value = true
            }
        }
    }

    suspend fun handleNotification(value: ByteArray, context: Context) {
        // Replies of any other length are logged and skipped without ending the upload.
        if (value.size != 3 && value.size != 6 && value.size != 7 && value.size != 11)  {
            Log.e("error", "Notifications should be 3,6,7 or 11 bytes long.")
            return
        }
        // A reply counts as an acknowledgement when its byte at index 2 is successStatus, or when
        // it is a chunk acknowledgement of at least six bytes, whatever its status byte.
        val ackResponse = (value[2] == successStatus || (value[1] == commandChunkAck && value.size >= 6))
        if (!(value[0] == headerByte && ackResponse)) {
            Log.e("MIBand", "Unexpected Notification during file upload ")
            connected = false
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                syncFailed.value = true
            }
            return
        } else {
            try {
                if (value[1] == commandLength) {
                    // Little-endian 16-bit length from bytes 4 and 5; for example, 0x00 then 0x01
                    // gives 256. A reply shorter than six bytes throws here, and the catch below
                    // reports it.
                    chunkLength = ((value[4].toInt() and 0xFF) or ((value[5].toInt() and 0xFF) shl 8))
                    println("got chunk length of " + chunkLength)
                    sendFwInfo()
                } else if (value[1] == commandSendInfo) {
                    // Info accepted: asks the band to start taking data.
                    gattIo.write(charControl, byteArrayOf(commandSendData, 0x01))
                } else if (value[1] == commandSendData) {
                    // Start of data: sends the first block from offset 0.
                    sendFirmwareDataChunk(0)
                } else if (value[1] == commandSizeAck) {
                    sendFwSize()
                } else if (value[1] == commandChunkAck) {
                    // The band acknowledges a block and gives the offset to continue from; an
                    // offset at or past the end of the file makes sendFirmwareDataChunk send
                    // commandVerify instead.
                    val offset = chunkOffset(value)
                    sendFirmwareDataChunk(offset)
                } else if (value[1] == commandVerify) {
                    // Verify accepted: asks the band to finalize.
                    gattIo.write(charControl, byteArrayOf(commandFinalize))
                } else if (value[1] == commandFinalize) {
                    println("Reached in COMMAND_FINALIZE_UPDATE")
                    val watchFaceSynced = context.getString(R.string.watchfacesynced)
                    showSuccessToast(context, watchFaceSynced)
                    // Stops the loop in uploadFirmware, after which connect closes the link.
                    connected = false
                    withContext(Dispatchers.Main) {
                        progressBar.progress = 100f
                        progressBar.progressText = "100%"
                        syncingDialog.dismiss()
                        transferDone.value = true
                    }
                } else if (value[1] == commandProgress) {
                    // Progress replies are only logged, and the loop keeps waiting.
                    println("Reached in REPLY_UPDATE_PROGRESS")
                } else {
                    connected = false
                    Log.e("MIBand", "Unexpected response during firmware update: ")
                    withContext(Dispatchers.Main) {
                        syncingDialog.dismiss()
                        syncFailed.value = true
                    }
                    // Notifications on the control characteristic are turned off after an
                    // unrecognised command.
                    gattIo.writeDescriptor(charControl,
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, false)
                }
            } catch (e: Exception) {
                Log.e("MIBand", "Unexpected notification during firmware update:  ")
                e.printStackTrace()
                // Any exception from a step, including one rethrown by sendFwInfo, ends the upload
                // here.
                connected = false
                withContext(Dispatchers.Main) {
                    syncingDialog.dismiss()
                    syncFailed.value = true
                }
                gattIo.writeDescriptor(charControl,
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, false)
            }
        }
    }

    suspend fun sendFwSize() {
        val size = ByteArray(2)
        // Sends the size as two little-endian bytes; for example, 0x1234 goes out as 0x34, 0x12.
        // Any higher bits are dropped.
        size[0] = (fwInfo!!.size and 0xFF).toByte()
        size[1] = (fwInfo!!.size shr 8 and 0xFF).toByte()
        val command = byteArrayOf(commandSendSize, size[0], size[1])
        gattIo.write(charControl, command)
    }

    suspend fun sendFirmwareDataChunk(offset: Int) {
        try {
            // Sends one block of at most chunkLength bytes starting at offset, split into writes
            // of chunkSize bytes.
            val upLength = fwInfo!!.bytes.size - offset
            val totLength: Int = if (upLength < chunkLength) {
                upLength
            } else {
                chunkLength
            }
            // For a 1000-byte file with chunkLength 300 and chunkSize 120, offset 0 gives
            // totLength 300: two full writes of 120, then one write of 60. Offset 900 gives
            // totLength 100: no full writes, then one write of 100.
            val iteration = totLength / chunkSize
            var length = 0
            // Nothing is left to send, so the band is asked to verify instead.
            if (upLength <= 0) {
                println("shown transfer complete")
                gattIo.write(charControl, byteArrayOf(commandVerify))
                return
            } else {
                for (i in 0 until iteration) {
                    val chunk = Arrays.copyOfRange(fwInfo!!.bytes, (offset + i * chunkSize), offset + i * chunkSize + chunkSize)
                    gattIo.write(charData, chunk)
                    length += chunkSize
                }
                if (length < totLength) {
                    val offSize = totLength - length
                    val chunk = Arrays.copyOfRange(fwInfo!!.bytes, offset + (iteration * chunkSize), (offset + (iteration * chunkSize)) + offSize)
                    gattIo.write(charData, chunk)
                }
            }
            // Progress counts the bytes sent up to the end of this block; for example, (0 + 300) /
            // 1000 gives 30. The value 100 is left for the finalize reply to show.
            val percentage = (((offset + totLength).toFloat() / fwInfo!!.bytes.size) * 100).toInt()
            withContext(Dispatchers.Main) {
                if (percentage != 100) {
                    progressBar.progress = percentage.toFloat()
                    progressBar.progressText = "$percentage %"
                }
            }
        } catch (e: IOException) {
            Log.e("error", "Unable to send fw to device")
            connected = false
            withContext(Dispatchers.Main) {
                syncingDialog.dismiss()
                showErrorToast(context, "Unable to send watch face to device.")
                syncFailed.value = true
            }
        }
    }

    suspend fun sendFwInfo() {
        try {
            val upLength = fwInfo!!.bytes.size

            val upLen = fwInfo!!.bytes.size
            println(upLen)

            val sizeBytes = intToBytes(upLength)
            val crcBytes = intToBytes(fwInfo!!.crc32)
            // chunkLength as two little-endian bytes; for example, 256 becomes 0x00, 0x01.
            val lengthBytes = byteArrayOf((chunkLength and 0xFF).toByte(), (chunkLength shr 8 and 0xFF).toByte())
            // Layout of the 19-byte info command: the command byte, the type byte, four size
            // bytes, four CRC32 bytes, two chunk-length bytes, then 0x00, 0x00, 0x01, and the four
            // size bytes again.
            val updateCommand = ByteArray(19)
            updateCommand[0] = commandSendInfo
            updateCommand[1] = typeToByte(fwInfo!!.type)
            updateCommand[2] = sizeBytes[0]
            updateCommand[3] = sizeBytes[1]
            updateCommand[4] = sizeBytes[2]
            updateCommand[5] = sizeBytes[3]
            updateCommand[6] = crcBytes[0]
            updateCommand[7] = crcBytes[1]
            updateCommand[8] = crcBytes[2]
            updateCommand[9] = crcBytes[3]
            updateCommand[10] = lengthBytes[0]
            updateCommand[11] = lengthBytes[1]
            updateCommand[12] = 0x00
            updateCommand[13] = 0x00
            updateCommand[14] = 0x01
            updateCommand[15] = sizeBytes[0]
            updateCommand[16] = sizeBytes[1]
            updateCommand[17] = sizeBytes[2]
            updateCommand[18] = sizeBytes[3]

            // Type 10 files with the expected header also get their size and bytes 18..21 sent to the band service
            if (fwInfo!!.type == 10) {
                val auth = fwInfo!!.bytes
                val characteristic = serviceBand.getCharacteristic(MiBandUuids.charFileInfo) ?: throw IOException("char fetch not found")
                if (bytesMatchAt(0, auth, FileSignatures.watchFace)) {
                    // The key is ten bytes in all, starting 0x39, 0x00. It is written before the
                    // info command goes out on charControl.
                    var key = byteArrayOf(0x39, 0x00)
                    key += sizeBytes
                    key += auth.sliceArray(18..21)
                    gattIo.write(characteristic, key)
                }
            }
            gattIo.write(charControl, updateCommand)

        } catch (e: Exception) {
            e.printStackTrace()
            // handleNotification's catch reports the failure and ends the wait for a reply.
            throw e
        }
    }
    /**
     * Maps fixed English labels to localized strings; any other label is returned unchanged.
     */
    fun getLanguageName(string: String): String {
        when (string){
            "Weather" -> return context.getString(R.string.Weather)
            "Colorful" -> return context.getString(R.string.colorful)
            "Digital" -> return context.getString(R.string.digital)
            "Analog" -> return context.getString(R.string.analog)
            "Black" -> return context.getString(R.string.black)
            "English" -> return context.getString(R.string.english)
            "Portuguese" -> return context.getString(R.string.portuguese)
            "Russian" -> return context.getString(R.string.russian)
            "Spanish" -> return context.getString(R.string.spanish)
            "German" -> return context.getString(R.string.german)
            "Italian" -> return context.getString(R.string.italian)
            "Polish" -> return context.getString(R.string.polish)
            "French" -> return context.getString(R.string.french)
            "Multilingual" -> return context.getString(R.string.multilingual)

            else -> return string
        }
    }
}
