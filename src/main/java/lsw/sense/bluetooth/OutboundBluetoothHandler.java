/*
 * Serializes BLE operations on one Looper thread. The enqueue methods pack a BluetoothGatt,
 * service and characteristic UUID strings, and for writes the payload into a Message: its what
 * selects read, write or notification setup, and its arg1 routes it to the BLE path. handleMessage
 * runs messages one by one, taking a permit from a single-permit semaphore before each GATT
 * operation. Because acquire blocks the looper thread, later messages wait until the permit is
 * released, which getQuerySemaphore lets code outside this class do.
 */
package lsw.sense.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.Semaphore;

public class OutboundBluetoothHandler extends Handler {

    /**
     * Routing tag carried in arg1; handleMessage ignores messages with any other arg1.
     */
    private static final int BLUETOOTH_LE_OPERATION = 0;

    /**
     * One permit means one GATT operation in flight. This class acquires the permit, and gives it
     * back only for a read that did not start.
     */
    private final Semaphore querySemaphore = new Semaphore(1);

    public OutboundBluetoothHandler(final Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(final Message message) {
        super.handleMessage(message);

        switch (message.arg1) {
            case BLUETOOTH_LE_OPERATION:
                handleBluetoothLowEnergyMessage(message);
                break;
        }
    }

    private void handleBluetoothLowEnergyMessage(final Message message) {
        try {
            Bundle data = message.getData();
            // Missing or malformed UUID strings throw from UUID.fromString. The
            // InterruptedException handler does not catch that, so the exception propagates out of
            // handleMessage.
            UUID characteristicUUID = UUID.fromString(data.getString("characteristic_uuid"));
            UUID serviceUUID = UUID.fromString(data.getString("gatt_service_uuid"));

            BluetoothGatt gatt = (BluetoothGatt) message.obj;
            // A null gatt drops the message without touching the semaphore.
            if (gatt == null) {
                Log.w("Sense", "Ignoring op: " + message.what);
                return;
            }

            Log.d("Sense", "op: " + message.what + " char: " + characteristicUUID);

            switch (message.what) {
                case 0: // Read
                    // Blocks the looper thread until the previous operation's permit is back.
                    this.getQuerySemaphore().acquire();
                    // A read that did not start gets no answer to give the permit back.
                    if (!BluetoothUtils.read(gatt, serviceUUID, characteristicUUID)) {
                        this.getQuerySemaphore().release();
                    }
                    break;

                case 1: // Write
                    byte[] bytes = data.getByteArray("data");

                    // Writes are split into 20-byte pieces, each taking its own permit inside
                    // writeLongData. A 45-byte write therefore needs three releases before the
                    // next queued message can take its permit.
                    BluetoothUtils.writeLongData(gatt, serviceUUID, characteristicUUID, bytes, 0, bytes.length, querySemaphore);
                    break;
                case 2: // Start
                    // Start and notification setup are handled the same way: the permit is taken
                    // and indications are enabled, and nothing in this class gives the permit
                    // back.
                    this.getQuerySemaphore().acquire();
                    BluetoothUtils.setCharacteristicNotification(gatt, serviceUUID, characteristicUUID);
                    break;

                case 3: // Notifications
                    this.getQuerySemaphore().acquire();
                    BluetoothUtils.setCharacteristicNotification(gatt, serviceUUID, characteristicUUID);
                    break;
            }

            Log.d("Sense", "f op: " + message.what + " char: " + characteristicUUID);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Exposes the semaphore so other code can release the permit. The lock guards only this
     * getter, not the semaphore's use.
     */
    public synchronized Semaphore getQuerySemaphore() {
        return querySemaphore;
    }

    public void enqueueBleNotification(BluetoothGatt bluetoothGatt, String service, String characteristic) {
        // Message.obtain sets what to 3 for notifications, arg1 to BLUETOOTH_LE_OPERATION and obj
        // to the gatt; this class never reads arg2, set to -1.
        Message message = Message.obtain(this, 3, BLUETOOTH_LE_OPERATION, -1, bluetoothGatt);
        message.setData(new Bundle());
        message.getData().putString("gatt_service_uuid", service);
        message.getData().putString("characteristic_uuid", characteristic);
        message.sendToTarget();
    }

    public void enqueueBleWriteAction(BluetoothGatt bluetoothGatt, String service, String characteristic, byte[] bytes, final int offset, final int count) {
        // Only arrays longer than 20 bytes are copied down to count bytes from offset; arrays of
        // 20 bytes or fewer are queued as given.
        byte[] payload = bytes;
        if (payload.length > 20) {
            payload = new byte[count];
            System.arraycopy(bytes, offset, payload, 0, count);
        }
        Message message = Message.obtain(this, 1, BLUETOOTH_LE_OPERATION, -1, bluetoothGatt);
        message.setData(new Bundle());
        message.getData().putString("gatt_service_uuid", service);
        message.getData().putString("characteristic_uuid", characteristic);
        message.getData().putByteArray("data", payload);
        message.sendToTarget();

    }

    public void enqueueBleReadAction(BluetoothGatt bluetoothGatt, String service, String characteristic) {
        // A what of 0 marks a read, which waits in the queue behind any earlier operation.
        Message message = Message.obtain(this, 0, BLUETOOTH_LE_OPERATION, -1, bluetoothGatt);
        message.setData(new Bundle());
        message.getData().putString("gatt_service_uuid", service);
        message.getData().putString("characteristic_uuid", characteristic);
        message.sendToTarget();
    }
}
