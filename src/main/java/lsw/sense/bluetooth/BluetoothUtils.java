/*
 * Static GATT helpers for a ColorSense device. They connect and disconnect while reporting through
 * DefaultNotifier, read, write in 20-byte pieces, enable indications, clear the device cache by
 * reflection, and pull 128-bit service UUIDs out of advertising data. None of the methods hold
 * state: callers own the BluetoothGatt, passing it in and storing what connectLE returns.
 * writeLongData paces its pieces with a caller-supplied Semaphore, taking one permit per piece, so
 * other code must release a permit between pieces.
 */
package lsw.sense.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import lsw.sense.devices.ColorSenseDevice;
import lsw.sense.dispatcher.DefaultNotifier;

public class BluetoothUtils {

    /**
     * Returns whether the read was started, so that its answer will come.
     */
    @TargetApi(18)
    public static boolean read(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        if (gatt == null) return false;

        BluetoothGattService gattService = gatt.getService(serviceUUID);
        // A missing service is logged and a missing characteristic is not; both end in false.
        if (gattService == null) {
            Log.w("Sense", "Service not found");
        } else {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);

            if (characteristic != null) {
                return gatt.readCharacteristic(characteristic);
            }
        }
        return false;
    }

    @TargetApi(18)
    public static void writeData(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, byte[] bytes) {
        if (gatt == null) return;

        BluetoothGattService gattService = gatt.getService(serviceUUID);
        if (gattService == null) {
            Log.w("Sense", "Service not found");
        } else {
            // Payloads of up to 20 bytes pass, exactly 20 included. Longer ones throw, so larger
            // data must go through writeLongData.
            if (bytes.length <= 20) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);

                if (characteristic != null) {
                    characteristic.setValue(bytes);
                    gatt.writeCharacteristic(characteristic);

                    // Only no-response writes pause the calling thread for 15 ms before returning.
                    if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                        SystemClock.sleep(15);
                    }
                }
            } else {
                throw new IllegalArgumentException("bytes must be less than 20");
            }
        }
    }


    @TargetApi(18)
    public static void writeLongData(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, byte[] bytes,
                                     final int offset, final int count, Semaphore querySemaphore) {
        for (int i = 0; i < count; i += 20) {
            // Splits count bytes starting at offset into 20-byte pieces, with a shorter last
            // piece. Example: count 45 gives pieces of 20, 20 and 5, copied from offset, offset+20
            // and offset+40.
            final int len = (i + 20 > count ? count - i : 20);
            byte[] cut = new byte[len];
            try {
                System.arraycopy(bytes, i + offset, cut, 0, len);
                // Each piece takes one permit before writing, so after the first piece the loop
                // blocks until another thread releases the semaphore. An interrupt skips that
                // piece and the loop continues with the next.
                querySemaphore.acquire();
                writeData(gatt, serviceUUID, characteristicUUID, cut);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @TargetApi(18)
    public static void setCharacteristicNotification(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        if (gatt == null) return;

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);

            if (characteristic != null) {
                // Enables local delivery first, then writes the configuration descriptor on the
                // remote device. Without that descriptor, only the local flag is set.
                gatt.setCharacteristicNotification(characteristic, true);

                // Client Characteristic Configuration descriptor
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    // The value written is the indication value, not the notification one, so the
                    // device is asked to send acknowledged indications.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    @TargetApi(18)
    public static BluetoothGatt connectLE(Context context, BluetoothGatt bluetoothGatt, ColorSenseDevice sense, BluetoothGattCallback bluetoothGattCallback) {
        final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Discovery is cancelled before connecting, since an ongoing scan on the adapter can slow
        // a connection attempt.
        adapter.cancelDiscovery();

        BluetoothDevice device = sense.getBluetoothDevice();
        // A new gatt is opened with autoConnect false, a direct connection attempt. An existing
        // one is reconnected with connect(), which keeps its original callback.
        if (bluetoothGatt == null) {
            bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
        } else {
            bluetoothGatt.connect();
        }

        // The connecting notice is dispatched as soon as the attempt starts, before any connection
        // result. The caller must keep the returned gatt for later reads, writes and disconnect.
        DefaultNotifier.instance().dispatchOnConnecting(sense);

        return bluetoothGatt;
    }

    @TargetApi(18)
    public static boolean disconnectLE(BluetoothGatt bluetoothGatt, ColorSenseDevice sense) {
        boolean isGattDisconnected = false;
        // The device is marked disconnected even when no matching gatt is passed. The disconnect
        // call and the onDisconnect notice happen only when the gatt belongs to this device.
        sense.setConnected(false);

        if (bluetoothGatt != null && sense.getBluetoothDevice().equals(bluetoothGatt.getDevice())) {
            bluetoothGatt.disconnect();

            DefaultNotifier.instance().dispatchOnDisconnect(sense);

            isGattDisconnected = true;
        }

        return isGattDisconnected;
    }

    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Hidden API, looked up by reflection
            Method refresh = gatt.getClass().getMethod("refresh");
            // Any failure in lookup or invocation is logged and gives false; true comes only from
            // the hidden method's own result.
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("Sense", "An exception occured while refreshing device");
        }
        return false;
    }

    public static List<UUID> parseScanRecord(byte[] scanRecord) {
        List<UUID> advertisedUUIDs = new ArrayList<UUID>();

        try {
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
            // Walks advertising structures laid out as a length byte, a type byte and length-1
            // data bytes. It stops when fewer than three bytes remain or when a zero length marks
            // padding.
            while (buffer.remaining() > 2) {
                byte length = buffer.get();
                if (length == 0) break;

                byte type = buffer.get();
                // From here, length counts the data bytes not yet consumed. After UUIDs are taken
                // from it, the leftover is skipped so the next structure starts at its length
                // byte.
                --length;
                switch (type) {
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                    case 0x15: // 128-bit service solicitation UUIDs
                        // UUIDs are stored little-endian, low half first. Example: a 0x11, 0x07
                        // header is followed by 16 bytes read as lsb then msb, giving one UUID and
                        // leaving length 0 to skip.
                        while (length >= 16) {
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            advertisedUUIDs.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;
                    default:
                        break;
                }
                // Skip the unread data of this field
                buffer.position(buffer.position() + length);
            }


        } catch (Exception e) {
            // A malformed record, such as a length running past the end, stops parsing; UUIDs
            // found before the error are still returned.
            Log.e("ContentValues", "unable to parse scan record。");
        }

        return advertisedUUIDs;
    }
}
