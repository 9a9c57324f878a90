/*
 * Tests the colour sensor's Bluetooth rules without hardware: scan record parsing, battery level
 * reading, and the scan and connect path below Android 6. Robolectric's Bluetooth shadows provide
 * the gatt callback and the LE scan callback, and the tests call these as the sensor would.
 * uuidField builds the advertising field carrying the sensor's service UUID for both parsing and
 * scanning.
 */
package lsw.sense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Looper;

import com.fenbelix.colorsense.controllers.ConnectionManager;
import com.fenbelix.colorsense.controllers.SenseConnectionController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lsw.sense.bluetooth.BluetoothUtils;
import lsw.sense.devices.ColorSenseDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {

    /**
     * The sensor's service UUID, parsed from the string BleCharacteristic holds.
     */
    private static final UUID SERVICE = UUID.fromString(BleCharacteristic.serviceUUID);

    /**
     * An 18-byte advertising field: length 17 (one type byte plus 16 UUID bytes), the type, then
     * the UUID least significant byte first, the byte order BLE advertising uses.
     */
    private static byte[] uuidField(int type, UUID uuid) {
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) type)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    @Test
    public void parseScanRecordTakesOnly128BitServiceUuids() {
        // 31 bytes, the size of a legacy advertising packet; the three fields fill 3 + 4 + 18 = 25
        // bytes and the rest stays zero.
        ByteBuffer record = ByteBuffer.allocate(31);
        record.put(new byte[]{2, 0x01, 0x06});                   // flags
        record.put(new byte[]{3, 0x03, (byte) 0xDC, (byte) 0xFE}); // 16-bit list
        record.put(uuidField(0x07, SERVICE));                   // complete 128-bit list
        // Only the 128-bit field's UUID is expected; the 16-bit list is skipped.
        assertEquals(Collections.singletonList(SERVICE), BluetoothUtils.parseScanRecord(record.array()));

        // A field cut short keeps what was read before it.
        byte[] cut = new byte[32];
        System.arraycopy(record.array(), 0, cut, 0, 25);
        // The new field starts at byte 25 and its length byte claims 17 more bytes, but the
        // 32-byte array holds only 6 after it: the type and 5 UUID bytes.
        System.arraycopy(uuidField(0x06, UUID.randomUUID()), 0, cut, 25, 7);
        assertEquals(Collections.singletonList(SERVICE), BluetoothUtils.parseScanRecord(cut));
    }

    @Test
    public void batteryLevelIsMinus1000UnreadOrPastAnInt() {
        ColorSenseDevice device = new ColorSenseDevice(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02"));
        // Before any read, the level is -1000.
        assertEquals(-1000, device.getBatteryLevel());

        device.connect();
        // connect opens a gatt on the shadowed device; the callback taken from it is the one the
        // device registered, so calling it plays the sensor's answers.
        BluetoothGatt gatt = shadowOf(device.getBluetoothDevice()).getBluetoothGatts().get(0);
        BluetoothGattCallback sensor = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(
                UUID.fromString(BleCharacteristic.battery), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // A single byte 0x64 reads as 100.
        battery.setValue(new byte[]{0x64});
        sensor.onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);
        assertEquals(100, device.getBatteryLevel());
        // Five bytes, more than an int's four, set the level back to -1000.
        battery.setValue(new byte[]{-1, -1, -1, -1, -1});
        sensor.onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);
        assertEquals(-1000, device.getBatteryLevel());
    }

    @Test
    public void preMarshmallowScanConnectsOnceWhileTheSensorKeepsAdvertising() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 so the controller takes its scan path for older versions, the one
        // with an LeScanCallback; the real value is saved first and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        // Records the listener's calls in the order they happen.
        List<String> told = new ArrayList<>();
        SenseConnectionController controller = new SenseConnectionController(
                new SenseConnectionController.OnStateChangeListener() {
            @Override
            public void onDevicesCommunicationComplete(long timeout) {
                told.add("complete");
            }

            @Override
            public void onBluetoothScanStart() {
                told.add("scan");
            }

            @Override
            public void onBluetoothScanStop(ColorSenseDevice device) {
                told.add("stop");
            }

            @Override
            public void onSenseReady(ColorSenseDevice device) {
                told.add("ready");
            }

            @Override
            public void onConnectionTimeOut() {
                told.add("timeout");
            }
        });
        try {
            BluetoothAdapter adapter = ConnectionManager.getInstance().getAdapter();
            controller.start(RuntimeEnvironment.getApplication());
            // Runs what start queued on the main looper, so the scan has begun and its one LE scan
            // callback can be taken.
            shadowOf(Looper.getMainLooper()).idle();
            BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
            // An advertising record carrying the sensor's service UUID as a complete 128-bit list.
            byte[] record = ByteBuffer.allocate(31).put(uuidField(0x07, SERVICE)).array();
            BluetoothDevice sensor = adapter.getRemoteDevice("C0:FF:EE:00:00:03");
            scan.onLeScan(sensor, -50, record);
            // Runs a single queued task, the first reaction to the sighting, before the sensor is
            // seen again.
            shadowOf(Looper.getMainLooper()).runOneTask();
            scan.onLeScan(sensor, -50, record);  // before the scan has stopped
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // Only one scan start and one timeout are expected: neither sighting may bring a stop,
            // ready or complete notice, and 16 seconds of looper time let the timeout run.
            assertEquals(Arrays.asList("scan", "timeout"), told);
        } finally {
            // Runs even when an assertion fails: the controller is cancelled, the shared
            // ConnectionManager instance is disconnected so later tests don't inherit its
            // connection, and SDK_INT gets its real value back.
            controller.cancel(RuntimeEnvironment.getApplication());
            ConnectionManager.getInstance().disconnect();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
