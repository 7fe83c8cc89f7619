package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.bradavo.miband5.bluetooth.BandUuids;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a Mi Band 5, a device that these machines lack, on Robolectric's Bluetooth shadows:
 * a device with a name and an address that can be connected to the phone over GATT and can advertise
 * the watch service to a scan. Each GATT connection finds the band's services and characteristics,
 * and the band answers the watch-face upload from what it received: the file info with 0x10 0x01
 * 0x01, the end of the data with 0x10 0x03 0x01 only when the bytes received match the announced
 * size and CRC-32 (else 0x10 0x03 0x04), the start command with 0x10 0x04 0x01. It keeps the bytes
 * it received.
 */
public final class BandStandIn
{
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BluetoothDevice device;
    /** The face's bytes as received in the last upload. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Damages every data packet in transit (one bit), as a bad link would. */
    public boolean damageData;
    /** The phone's GATT connections to the band, oldest first. */
    public final List<BluetoothGatt> connections = new ArrayList<>();
    private final BluetoothManager manager;
    private int announcedSize;
    private int announcedChecksum;
    private boolean receiving;

    public BandStandIn(Context context, String address, String name)
    {
        manager = context.getSystemService(BluetoothManager.class);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** Connected to the phone over GATT, as the companion app leaves a paired band. */
    public BandStandIn connectedOverGatt()
    {
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        return this;
    }

    /** Advertises its name and the watch service: a scan started from now on finds it. */
    public BandStandIn advertise()
    {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        ByteBuffer advertisement = ByteBuffer.allocate(9 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        advertisement.put(new byte[]{2, 0x01, 0x06, 3, 0x03});
        advertisement.putShort((short) (BandUuids.watchService.getMostSignificantBits() >>> 32));
        advertisement.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(advertisement.array(), advertisement.position())), -50, System.nanoTime());
        shadowOf(manager.getAdapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /** Drops every GATT connection to the phone. */
    public void dropConnection()
    {
        for (BluetoothGatt gatt : connections)
        {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void connect(BluetoothGatt gatt)
    {
        BluetoothGattService band = new BluetoothGattService(BandUuids.SERVICE_BAND1, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        band.addCharacteristic(new BluetoothGattCharacteristic(BandUuids.CHAR_BAND_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattService firmware = new BluetoothGattService(BandUuids.SERVICE_FIRMWARE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(BandUuids.CHAR_FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        control.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        firmware.addCharacteristic(control);
        firmware.addCharacteristic(new BluetoothGattCharacteristic(BandUuids.CHAR_FIRMWARE_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        shadowOf(gatt).addDiscoverableService(band);
        shadowOf(gatt).addDiscoverableService(firmware);
        shadowOf(gatt).allowCharacteristicNotification(control);
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        connections.add(gatt);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Passes the GATT events on to the app, and answers what the app writes as the band would. */
    private final class Link extends BluetoothGattCallback
    {
        private final BluetoothGattCallback app;
        private boolean notifying;

        Link(BluetoothGattCallback app)
        {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            byte[] value = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(BandUuids.CHAR_FIRMWARE_DATA) && receiving)
            {
                if (damageData)
                {
                    value[0] ^= 1;
                }
                received.write(value, 0, value.length);
            }
            else if (characteristic.getUuid().equals(BandUuids.CHAR_FIRMWARE))
            {
                answer(gatt, characteristic, value);
            }
        }

        private void answer(BluetoothGatt gatt, BluetoothGattCharacteristic control, byte[] command)
        {
            switch (command[0])
            {
                case 0x01:
                    ByteBuffer info = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
                    announcedSize = info.getInt(2);
                    announcedChecksum = info.getInt(6);
                    notify(gatt, control, 0x01, 0x01);
                    break;
                case 0x03:
                    received.reset();
                    receiving = true;
                    break;
                case 0x00:
                    // also the flow-control mark every 100 packets: the end comes once all bytes are in
                    if (receiving && received.size() >= announcedSize)
                    {
                        receiving = false;
                        CRC32 crc = new CRC32();
                        crc.update(received.toByteArray());
                        boolean whole = received.size() == announcedSize && (int) crc.getValue() == announcedChecksum;
                        notify(gatt, control, 0x03, whole ? 0x01 : 0x04);
                    }
                    break;
                case 0x04:
                    notify(gatt, control, 0x04, 0x01);
                    break;
                default:
                    break;
            }
        }

        @SuppressWarnings("deprecation")
        private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic control, int command, int status)
        {
            if (notifying)
            {
                control.setValue(new byte[]{0x10, (byte) command, (byte) status});
                app.onCharacteristicChanged(gatt, control);
            }
        }
    }
}
