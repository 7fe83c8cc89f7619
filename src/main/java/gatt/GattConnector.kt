package gatt

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.IOException

/** Opens a GATT connection to a band and waits until it is connected and its services are known. */
object GattConnector {
    suspend fun connect(device: BluetoothDevice, context: Context): GattIo {
        val io = GattIo()
        io.gatt = device.connectGatt(context, false, io) ?: throw IOException("cannot connect to ${device.address}")
        try {
            io.connected.await()
            if (!io.gatt.discoverServices()) throw IOException("service discovery refused")
            io.discovered.await()
        } catch (e: Exception) {
            io.gatt.close()
            throw e
        }
        return io
    }
}
