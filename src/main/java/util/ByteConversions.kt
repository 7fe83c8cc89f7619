package util

object ByteConversions {
    /** The low byte of the value. */
    fun toByte(value: Int): Byte = value.toByte()
}
