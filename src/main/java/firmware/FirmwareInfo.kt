package firmware

/** A file to install on the band: its bytes, its type (from its header) and their CRC-32. */
class FirmwareInfo(val bytes: ByteArray, val type: Int, val checksum: Int)
