/*
 * Turns the Android GATT callback into suspending calls. GattConnector sets gatt, then awaits
 * connected and then discovered. write and enableNotifications each replace pending, start one
 * operation and await the status the band returns for it. Characteristics passed to subscribe get
 * an unbounded channel that onCharacteristicChanged fills and awaitNotification drains. Any
 * connection state other than connected fails both setup deferreds, the pending operation and
 * every channel.
 */
package gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

/**
 * One GATT connection as suspending calls: each write waits for the band's acknowledgement, and
 * the values notified on a subscribed characteristic queue up until awaited. A dropped connection
 * fails whatever waits.
 */
@Suppress("DEPRECATION")
class GattIo : BluetoothGattCallback() {
    /**
     * Set by GattConnector from connectGatt's result before any call here reads it.
     */
    lateinit var gatt: BluetoothGatt
    /**
     * A CompletableDeferred completes once, so after success a later disconnect no longer changes
     * connected or discovered; only pending and the channels see it.
     */
    internal val connected = CompletableDeferred<Unit>()
    internal val discovered = CompletableDeferred<Unit>()
    /**
     * A single slot, so only one write may be in flight. Each operation replaces it before
     * starting, and a callback with no operation waiting completes a deferred that nobody awaits.
     */
    private var pending = CompletableDeferred<Int>()
    /**
     * Concurrent because callbacks fill it from a Bluetooth thread while subscribe and
     * awaitNotification use it from coroutines.
     */
    private val notifications = ConcurrentHashMap<UUID, Channel<ByteArray>>()

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected.complete(Unit)
            return
        }
        val error = IOException("connection lost (status $status)")
        connected.completeExceptionally(error)
        discovered.completeExceptionally(error)
        pending.completeExceptionally(error)
        // Closing with the error lets awaitNotification drain queued values first and then throw
        // that error.
        notifications.values.forEach { it.close(error) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) discovered.complete(Unit)
        else discovered.completeExceptionally(IOException("service discovery failed (status $status)"))
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        pending.complete(status)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        pending.complete(status)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Copied because the characteristic's value array can change with the next notification
        // before the receiver reads it. Values for unsubscribed UUIDs are dropped, and on an open
        // unlimited channel trySend does not fail.
        notifications[characteristic.uuid]?.trySend(characteristic.value.copyOf())
    }

    fun getService(uuid: UUID): BluetoothGattService =
        gatt.getService(uuid) ?: throw IOException("service $uuid not found")

    suspend fun write(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        // Reset before the write starts so its callback completes this deferred and not an earlier
        // one.
        pending = CompletableDeferred()
        characteristic.value = bytes
        if (!gatt.writeCharacteristic(characteristic)) throw IOException("write to ${characteristic.uuid} refused")
        acknowledged()
    }

    /** Turns the characteristic's notifications on, here and on the band (its CCC descriptor). */
    suspend fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG)
        // setCharacteristicNotification only enables delivery on the phone; the band sends nothing
        // until the descriptor write succeeds.
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            throw IOException("notifications of ${characteristic.uuid} refused")
        }
        pending = CompletableDeferred()
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) throw IOException("write to ${descriptor.uuid} refused")
        acknowledged()
    }

    /** Keeps the values notified on the characteristic from now on, for awaitNotification. */
    fun subscribe(characteristic: BluetoothGattCharacteristic) {
        // getOrPut keeps an existing channel and its queued values, so subscribing twice is
        // harmless.
        notifications.getOrPut(characteristic.uuid) { Channel(Channel.UNLIMITED) }
    }

    /** The next value notified on the subscribed characteristic. */
    suspend fun awaitNotification(characteristic: BluetoothGattCharacteristic): ByteArray =
        (notifications[characteristic.uuid] ?: throw IllegalStateException("${characteristic.uuid} not subscribed")).receive()

    private suspend fun acknowledged() {
        // Suspends until the matching write callback or a disconnect completes pending; a
        // disconnect rethrows its IOException here.
        val status = pending.await()
        if (status != BluetoothGatt.GATT_SUCCESS) throw IOException("write failed (status $status)")
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor, 0x2902.
         */
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
