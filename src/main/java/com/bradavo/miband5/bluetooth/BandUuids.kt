package com.bradavo.miband5.bluetooth

import java.util.UUID

/** The Mi Band 5's GATT services and characteristics that the app uses. */
object BandUuids {
    /** The service that the band advertises; the scan filters on it. */
    @JvmField val watchService: UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb")
    @JvmField val SERVICE_BAND1: UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb")
    @JvmField val CHAR_BAND_COMMAND: UUID = UUID.fromString("00000003-0000-3512-2118-0009af100700")
    @JvmField val SERVICE_FIRMWARE: UUID = UUID.fromString("00001530-0000-3512-2118-0009af100700")
    @JvmField val CHAR_FIRMWARE: UUID = UUID.fromString("00001531-0000-3512-2118-0009af100700")
    @JvmField val CHAR_FIRMWARE_DATA: UUID = UUID.fromString("00001532-0000-3512-2118-0009af100700")
}
