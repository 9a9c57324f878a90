/*
 * Drives the colour sensor module end to end under Robolectric. launch starts MainActivity and
 * takes the LSColorSense module from the React context. Helper methods build a fake GATT sensor
 * and push its scan result, and connectSensor runs the connect screen through to the result it
 * hands back. Tests check what each module call settles its promise with, the SenseConnectEvent
 * events, the stored preference and which screens start. ConnectionManager is a singleton, so
 * teardown destroys every connect screen still alive and disconnects before the next test.
 */
package com.fenbelix.colorsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.fenbelix.colorsense.controllers.ConnectionManager;
import com.selrara.chame.JavaScriptSide;
import com.selrara.chame.MainActivity;
import com.selrara.chame.MainApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The test plays the sensor (scan result, GATT connection, its characteristics) and JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorSenseTest {

    /**
     * The fake sensor's address; tests expect it back in the state map, the connect event and the
     * device_address preference.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private MainActivity activity;
    private ReactContext context;
    private ColorSenseNativeModule module;
    /**
     * The colour characteristic of the most recently built sensorService; tests set its value to
     * choose what the next readColor gets.
     */
    private BluetoothGattCharacteristic colour;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        context = MainApplication.getReactContext();
        module = (ColorSenseNativeModule) context.getNativeModule("LSColorSense");
        // By default connectSense finds nothing missing: both location permissions are granted,
        // BLE is reported as supported and Bluetooth is on. connectSenseAsksForWhatIsMissingFirst
        // takes these away one at a time.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // ConnectionManager's adapter is enabled as well; advertiseSensor takes the remote device
        // and the scanner from it.
        shadowOf(ConnectionManager.getInstance().getAdapter()).setEnabled(true);
    }

    /**
     * Every connect screen a test opens, kept so teardown can close it.
     */
    private final List<ActivityController<ConnectActivity>> screens = new ArrayList<>();

    @After
    public void closeScreensAndDropSensor() {
        for (ActivityController<ConnectActivity> screen : screens) {
            // Screens that connectSensor has already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The manager is shared across tests, so without this a connection would carry into the
        // next one.
        ConnectionManager.getInstance().disconnect();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls in real time rather than looper time: up to 250 tries, 20 ms apart, about 5 s in all,
     * idling the main looper after each sleep. It then asserts the condition, so a timeout fails
     * the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    private BluetoothGattService sensorService() {
        // A primary service with three readable characteristics. The one-byte value 85 is what
        // tests expect as the battery, "SN2024 " with its trailing space comes back as the serial
        // number "SN2024", and the colour bytes 0,1 0,2 0,3 read as "1,2,3".
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fedc-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic("0000ba02-0000-1000-8000-00805f9b34fb", new byte[]{85}));
        service.addCharacteristic(characteristic("0000ba01-0000-1000-8000-00805f9b34fb", "SN2024 ".getBytes()));
        colour = characteristic("0000ba12-0000-1000-8000-00805f9b34fb", new byte[]{0, 1, 0, 2, 0, 3});
        service.addCharacteristic(colour);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The value is set up front, so a read returns it.
        characteristic.setValue(value);
        return characteristic;
    }

    private ActivityController<ConnectActivity> openConnectScreen() {
        // With nothing missing, connectSense makes MainActivity start the connect screen for
        // result. That intent is replayed into a real ConnectActivity, which is set up, tracked
        // for teardown and idled so that pending start-up work runs.
        module.connectSense(new JavaScriptSide());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<ConnectActivity> screen = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        screens.add(screen);
        idle();
        return screen;
    }

    /**
     * A sensor that answers has the service; one that does not never reports a connection.
     */
    private BluetoothDevice advertiseSensor(boolean answers) {
        BluetoothDevice sensor = ConnectionManager.getInstance().getAdapter().getRemoteDevice(ADDRESS);
        shadowOf(sensor).setName("LS_0001");
        // The interceptor runs when a GATT link to this device opens. An answering sensor offers
        // sensorService for discovery; a silent one has its callback removed.
        shadowOf(sensor).setGattConnectionInterceptor(gatt -> {
            if (answers) {
                shadowOf(gatt).addDiscoverableService(sensorService());
            } else {
                shadowOf(gatt).setGattCallback(null);
            }
        });
        for (ScanCallback callback : shadowOf(ConnectionManager.getInstance().getAdapter().getBluetoothLeScanner())
                .getScanCallbacks()) {
            // Every scan callback registered on the manager's LE scanner gets the same result,
            // with RSSI -50.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(sensor, null, -50, 0));
        }
        idle();
        return sensor;
    }

    /**
     * The whole connect flow, as the user and the sensor take it, up to the result that the
     * connect screen gives the React activity.
     */
    private void connectSensor() throws Exception {
        ActivityController<ConnectActivity> screen = openConnectScreen();
        BluetoothDevice sensor = advertiseSensor(true);
        // The link reports connected, then 5 s of looper time pass the window in which a drop
        // would cancel it (see aLinkThatDropsWithinFiveSecondsIsNotTakenAsConnected).
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Reading the characteristics and finishing may take real time, so this polls.
        waitFor(() -> screen.get().isFinishing());
        // The connect screen's result code and intent are handed to MainActivity together with the
        // intent that started it, as they would be delivered when the screen finishes.
        shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        // Destroyed here, so teardown skips it.
        screen.pause().stop().destroy();
    }

    @Test
    public void stateWithoutAndWithSensor() throws Exception {
        // Without a sensor, getConnected resolves a map holding only isConnected false, and
        // getColorSenseInfo rejects with code "-999".
        JavaScriptSide connected = new JavaScriptSide();
        module.getConnected(connected);
        assertEquals(false, ((Map<?, ?>) connected.value).get("isConnected"));
        assertEquals(1, ((Map<?, ?>) connected.value).size());
        assertEquals(false, module.getConstants().get("isConnected"));
        JavaScriptSide info = new JavaScriptSide();
        module.getColorSenseInfo(info);
        assertEquals("-999", info.code);

        connectSensor();
        connected = new JavaScriptSide();
        module.getConnected(connected);
        // Once connected, the map carries the serial number with its space trimmed, the name,
        // battery 85 and the address, and getConstants equals the whole map.
        Map<?, ?> state = (Map<?, ?>) connected.value;
        assertEquals("SN2024", state.get("serialNumber"));
        assertEquals("LS_0001", state.get("name"));
        assertEquals(85, state.get("battery"));
        assertEquals(ADDRESS, state.get("address"));
        assertEquals(true, state.get("isConnected"));
        assertEquals(state, module.getConstants());
        info = new JavaScriptSide();
        module.getColorSenseInfo(info);
        assertEquals("SN2024", ((Map<?, ?>) info.value).get("serialNumber"));
        JavaScriptSide already = new JavaScriptSide();
        // A second connectSense while connected resolves true and starts no activity.
        module.connectSense(already);
        assertEquals(true, already.value);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void connectingEmitsTheSensorAndStoresItsAddress() throws Exception {
        connectSensor();
        // The last SenseConnectEvent carries the same fields as getConnected, and the address is
        // saved under device_address in the default shared preferences.
        List<Object> events = JavaScriptSide.events(context, "SenseConnectEvent");
        Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals("SN2024", last.get("serialNumber"));
        assertEquals("LS_0001", last.get("name"));
        assertEquals(85, last.get("battery"));
        assertEquals(ADDRESS, last.get("address"));
        assertEquals(true, last.get("isConnected"));
        assertEquals(ADDRESS, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("device_address", null));
    }

    @Test
    public void connectSenseAsksForWhatIsMissingFirst() {
        // The requirements are checked in turn. Without fine location, connectSense starts an
        // activity for result with request code 1000.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.connectSense(new JavaScriptSide());
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission back but no BLE, a dialog showing bluetooth_compatibility_message
        // appears instead of any activity, and readColor shows a new dialog of its own.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        module.connectSense(new JavaScriptSide());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.bluetooth_compatibility_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        module.readColor(new JavaScriptSide());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With BLE back but Bluetooth off, it asks to turn Bluetooth on through
        // ACTION_REQUEST_ENABLE with request code 2.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.connectSense(new JavaScriptSide());
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(2, enable.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With nothing missing, the promise resolves false, since no sensor is connected yet, and
        // the connect screen starts with CONNECT_REQUEST_CODE.
        JavaScriptSide opened = new JavaScriptSide();
        module.connectSense(opened);
        assertEquals(false, opened.value);
        ShadowActivity.IntentForResult connect = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectActivity.class.getName(), connect.intent.getComponent().getClassName());
        assertEquals(ConnectActivity.CONNECT_REQUEST_CODE, connect.requestCode);
    }

    @Test
    public void connectScreenShowsTheErrorWhenNoSensorAnswers() {
        ActivityController<ConnectActivity> screen = openConnectScreen();
        View error = screen.get().findViewById(R.id.ll_err);
        // Fifteen seconds are not yet enough; the sixteenth second, 8 + 4 + 2 + 2, shows the error
        // and hides the connect step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, error.getVisibility());
        // Passes of 8, 4, 2 and 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.ll_step_connect).getVisibility());

        // Retrying scans again; a sensor found that never connects times out after 15 s, and the
        // scan's next pass no longer comes.
        screen.get().findViewById(R.id.btn_connect_retry).performClick();
        idle();
        assertEquals(View.GONE, error.getVisibility());
        // The sensor found this time opens a link that never reports back, so the error stays
        // hidden while the screen waits on it.
        advertiseSensor(false);
        assertEquals(View.GONE, error.getVisibility());
        // Nine seconds on, past where an 8 s scan pass would have ended, the step text still names
        // the sensor that was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(activity.getString(R.string.scanning_area_formatted_message, "LS_0001"),
                ((TextView) screen.get().findViewById(R.id.text_step)).getText().toString());
        // At 9 + 6 = 15 s after discovery, the connect timeout shows the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void aLinkThatDropsWithinFiveSecondsIsNotTakenAsConnected() {
        // The link comes up and drops at once. After 6 s, longer than the 5 s window, the manager
        // is not connected and the screen has not finished.
        ActivityController<ConnectActivity> screen = openConnectScreen();
        BluetoothDevice sensor = advertiseSensor(true);
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(ConnectionManager.getInstance().isConnected());
        assertFalse(screen.get().isFinishing());
    }

    /**
     * The link drops with status 133 while a read is unanswered, and the sensor reconnects.
     */
    @Test
    public void readsAreAnsweredAgainAfterTheSensorReconnectsItself() throws Exception {
        connectSensor();
        // The newest GATT link on the active sensor is the one in use; its real callback is kept
        // so the drop can be fed to it directly.
        BluetoothDevice sensor = ConnectionManager.getInstance().getActiveNode().getBluetoothDevice();
        int links = shadowOf(sensor).getBluetoothGatts().size();
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(links - 1);
        BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
        AtomicBoolean unanswered = new AtomicBoolean();
        // The replacement callback only records that a read was made and never answers it, so that
        // read stays pending in the module.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                unanswered.set(true);
            }
        });
        module.readColor(new JavaScriptSide());
        waitFor(unanswered::get);
        // The drop goes straight to the module's callback, bypassing the stub. A reconnect then
        // shows up as one more GATT link on the device.
        device.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> shadowOf(sensor).getBluetoothGatts().size() == links + 1);
        // The new link comes up and is held for 5 s, so it counts as connected.
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A fresh read then settles with the characteristic's untouched value, 0,1 0,2 0,3 read as
        // "1,2,3".
        JavaScriptSide read = new JavaScriptSide();
        module.readColor(read);
        waitFor(() -> read.settled);
        assertEquals("1,2,3", ((Map<?, ?>) read.value).get("xyz"));
    }

    @Test
    public void readColorAnswersEachReadOrOpensTheConnectFlow() throws Exception {
        JavaScriptSide noSensor = new JavaScriptSide();
        // With no sensor, readColor settles null at once and opens the connect screen, sliding in
        // from the right and out to the left.
        module.readColor(noSensor);
        assertTrue(noSensor.settled && noSensor.value == null);
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(R.anim.slide_in_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_left, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        connectSensor();
        // Each value is read as three big-endian unsigned 16-bit pairs: 0x012C is 300, 0x0010 is
        // 16 and 0xFFFF is 65535, giving "300,16,65535".
        colour.setValue(new byte[]{0x01, 0x2C, 0x00, 0x10, (byte) 0xFF, (byte) 0xFF});
        JavaScriptSide first = new JavaScriptSide();
        module.readColor(first);
        waitFor(() -> first.settled);
        // The value changes between the two reads, so each promise must carry the value read for
        // it.
        colour.setValue(new byte[]{0, 7, 0, 8, 0, 9});
        JavaScriptSide second = new JavaScriptSide();
        module.readColor(second);
        waitFor(() -> second.settled);
        assertEquals("300,16,65535", ((Map<?, ?>) first.value).get("xyz"));
        assertEquals("7,8,9", ((Map<?, ?>) second.value).get("xyz"));
    }

    @Test
    public void disconnectSenseDropsTheSensor() throws Exception {
        connectSensor();
        // disconnectSense emits a final SenseConnectEvent with isConnected false, drops the link
        // and removes device_address.
        module.disconnectSense();
        List<Object> events = JavaScriptSide.events(context, "SenseConnectEvent");
        assertEquals(false, ((Map<?, ?>) events.get(events.size() - 1)).get("isConnected"));
        assertFalse(ConnectionManager.getInstance().isConnected());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("device_address"));
    }

    @Test
    public void saveColorImageWritesAJpegUnderDcim() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Created here because the test expects the picture directly inside DCIM.
        dcim.mkdirs();
        JavaScriptSide saved = new JavaScriptSide();
        // A parsable colour string resolves "1" and writes exactly one picture.
        module.saveColorImage("#336699", saved);
        assertEquals("1", saved.value);
        File[] pictures = dcim.listFiles();
        assertEquals(1, pictures.length);
        // Robolectric's legacy graphics keep no drawn pixels, so the colour itself is not read back.
        byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
        // The first two bytes must be the JPEG start-of-image marker 0xFFD8, and the decoded
        // picture must be 200 by 200.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        Bitmap picture = BitmapFactory.decodeFile(pictures[0].getPath());
        assertEquals(200, picture.getWidth());
        assertEquals(200, picture.getHeight());

        JavaScriptSide notAColour = new JavaScriptSide();
        // A string that is no colour resolves "0" and writes no file.
        module.saveColorImage("blue-ish", notAColour);
        assertEquals("0", notAColour.value);
        assertEquals(1, dcim.listFiles().length);
    }
}
