package firmware

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.util.zip.CRC32

/** Reads the file at uri as the band's FirmwareInfo. */
class FirmwareInfoBuilder(context: Context, uri: Uri) {
    val firmwareInfo: FirmwareInfo

    init {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("cannot read $uri")
        if (!bytes.copyOf(WATCH_FACE_HEADER.size).contentEquals(WATCH_FACE_HEADER)) {
            throw IOException("$uri is not a watch face")
        }
        val crc = CRC32()
        crc.update(bytes)
        firmwareInfo = FirmwareInfo(bytes, WATCH_FACE, crc.value.toInt())
    }

    companion object {
        /** A watch face file starts with "HMDIAL"; the band takes it as type 8. */
        private val WATCH_FACE_HEADER = "HMDIAL".toByteArray()
        const val WATCH_FACE = 8

        /** The value's 4 bytes, least significant first. */
        fun intToBytes(value: Int): ByteArray =
            ByteArray(4) { (value shr (8 * it)).toByte() }
    }
}
