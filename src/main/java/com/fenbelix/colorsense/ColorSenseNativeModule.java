/*
 * React Native module, exposed as LSColorSense, that bridges JavaScript to a Bluetooth colour
 * sensor held by the ConnectionManager singleton. Its methods report the active device's serial
 * number, name, battery and address, read one XYZ colour sample, save a solid-colour image and
 * open the connect flow. Connection changes reach JavaScript as SenseConnectEvent device events,
 * sent from a connection listener, from the connect screen's activity result and after a
 * disconnect, through a static context. The last connected device's Bluetooth address is kept in
 * default shared preferences under device_address.
 */
package com.fenbelix.colorsense;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fenbelix.colorsense.controllers.ChromaMatchAdapter;
import com.fenbelix.colorsense.controllers.ConnectionAdapter;
import com.fenbelix.colorsense.controllers.ConnectionManager;
import com.fenbelix.colorsense.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lsw.sense.BleCharacteristic;
import lsw.sense.SenseApplication;
import lsw.sense.devices.ColorSenseDevice;
import lsw.sense.devices.ConnectionListener;
import lsw.sense.dispatcher.DefaultNotifier;

public class ColorSenseNativeModule extends ReactContextBaseJavaModule {

    private final SharedPreferences mSharedPref;

    /**
     * Static so the static setSenseConnectEvent can emit without an instance; each new module
     * overwrites it with its own context.
     */
    public static ReactApplicationContext context;

    public ColorSenseNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        // Where setDeviceAddress keeps device_address.
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(reactContext);

        SenseApplication.initialize(reactContext);

        // Lets this module receive the result of the connect screen that startConnectActivity
        // opens with startActivityForResult.
        reactContext.addActivityEventListener(activityEventListener);

        // On every connection this listener emits SenseConnectEvent and stores the device address.
        DefaultNotifier.instance().addConnectionListener(mConnectionListener);
    }

    @Override
    public String getName() {
        return "LSColorSense";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // React Native exposes these as constants, so later connection changes do not update them;
        // the device fields appear only if a sensor was connected at that moment, while
        // isConnected is always present.
        final Map<String, Object> constants = new HashMap<>();
        ConnectionManager current = ConnectionManager.getInstance();
        ColorSenseDevice colorSense;
        if (current.isConnected()) {
            colorSense = current.getActiveNode();
            constants.put("serialNumber", colorSense.getSerialNumber());
            constants.put("name", colorSense.getName());
            constants.put("battery", colorSense.getBatteryLevel());
            constants.put("address", colorSense.getAddress());
        }
        constants.put("isConnected", current.isConnected());
        return constants;
    }

    @ReactMethod
    public void getConnected(Promise promise) {
        // Same keys as getConstants, but computed on every call; it always resolves, with only
        // isConnected set to false when no sensor is connected.
        ConnectionManager current = ConnectionManager.getInstance();
        ColorSenseDevice colorSense;
        WritableMap map = Arguments.createMap();
        if (current.isConnected()) {
            colorSense = current.getActiveNode();
            int batteryLevel = colorSense.getBatteryLevel();
            map.putString("serialNumber", colorSense.getSerialNumber());
            map.putString("name", colorSense.getName());
            map.putInt("battery", batteryLevel);
            map.putString("address", colorSense.getAddress());
        }
        map.putBoolean("isConnected", current.isConnected());
        promise.resolve(map);
    }

    @ReactMethod
    public void connectSense(Promise promise) {
        ConnectionManager current = ConnectionManager.getInstance();
        // When already connected, no connect screen opens. The promise tells whether a sensor was
        // connected; the screen's outcome comes as SenseConnectEvent.
        if (!current.isConnected()) {
            startConnectActivity(getCurrentActivity());
        }
        promise.resolve(current.isConnected());
    }

    @ReactMethod
    public void disconnectSense() {
        // Disconnects before emitting, so the event built by setSenseConnectEvent reflects the
        // state after disconnection.
        ConnectionManager.getInstance().disconnect();
        // Null stores a null device_address, so no sensor stays remembered.
        setDeviceAddress(null);
        setSenseConnectEvent();
    }

    /**
     * get colorsense info
     *
     * @param promise promise
     */
    @ReactMethod
    public void getColorSenseInfo(Promise promise) {
        // Checks only that an active device exists, not that it is connected, and rejects with
        // code -999 when there is none.
        ColorSenseDevice colorSense = ConnectionManager.getInstance().getActiveNode();
        if (colorSense != null) {
            int batteryLevel = colorSense.getBatteryLevel();
            WritableMap map = Arguments.createMap();
            map.putString("serialNumber", colorSense.getSerialNumber());
            map.putString("name", colorSense.getName());
            map.putInt("battery", batteryLevel);
            map.putString("address", colorSense.getAddress());
            promise.resolve(map);
        } else {
            promise.reject("-999", "colorSense null");
        }
    }

    @ReactMethod
    public void readColor(final Promise promise) {
        ConnectionManager current = ConnectionManager.getInstance();
        ColorSenseDevice colorSense = current.getActiveNode();

        // Needs both an active device and a live connection; otherwise the connect screen opens
        // through AppUtils and the promise is rejected.
        if (colorSense != null && colorSense.isConnected()) {
            // The listener is added before the read request is sent, so it is already in place
            // when the reply arrives.
            DefaultNotifier.instance().addChromaListener(new ChromaMatchAdapter() {
                @Override
                public void onColorReceived(int X, int Y, int Z) {
                    super.onColorReceived(X, Y, Z);
                    // One-shot: removing itself on the first colour it hears keeps later readings
                    // from settling the same promise again. For example, X=412, Y=398, Z=501
                    // resolves xyz as "412,398,501".
                    DefaultNotifier.instance().removeChromaListener(this);
                    WritableMap map = Arguments.createMap();
                    map.putString("xyz", X + "," + Y + "," + Z);
                    promise.resolve(map);
                }
            });
            // Asks the sensor for one colour sample; the answer arrives asynchronously through the
            // listener above.
            colorSense.read(BleCharacteristic.colorRead);
        } else {
            AppUtils.startConnectActivity(getCurrentActivity());
            promise.reject("");
        }
    }

    @ReactMethod
    public void saveColorImage(String hexColor, Promise promise) {
        try {
            // A 200x200 ARGB_8888 bitmap filled with one colour; AppUtils.saveBitmap settles the
            // promise on success.
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some colour names, and
            // throws for others, for example "ff0000" without the hash.
            int value = Color.parseColor(hexColor);
            canvas.drawColor(value);
            AppUtils.saveBitmap(getReactApplicationContext().getApplicationContext(), bitmap, promise);
        } catch (Exception e) {
            // Any failure resolves with the string "0" instead of rejecting, so JavaScript has to
            // check the value.
            promise.resolve("0");
        }
    }

    /**
     * Does nothing until a module instance has stored context. Otherwise it emits
     * SenseConnectEvent with the device fields and the device's own isConnected, or with only
     * isConnected false when there is no active device.
     */
    public static void setSenseConnectEvent() {
        if (context != null) {
            ColorSenseDevice current = ConnectionManager.getInstance().getActiveNode();
            WritableMap map = Arguments.createMap();
            if (current != null) {
                int batteryLevel = current.getBatteryLevel();
                map.putString("serialNumber", current.getSerialNumber());
                map.putString("name", current.getName());
                map.putInt("battery", batteryLevel);
                map.putString("address", current.getAddress());
                map.putBoolean("isConnected", current.isConnected());
            } else {
                map.putBoolean("isConnected", false);
            }
            sendEvent(context, "SenseConnectEvent", map);
        }
    }

    /**
     * Emits on the global JavaScript device event emitter, so every subscriber to the event name
     * receives it.
     */
    private static void sendEvent(ReactContext reactContext,
                                  String eventName,
                                  @Nullable Object params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Save the device address to handle the connections
     *
     * @param device the device
     */
    public void setDeviceAddress(ColorSenseDevice device) {

        // The stored address comes from the underlying Bluetooth device; apply writes it
        // asynchronously.
        if (device != null) {
            mSharedPref.edit().putString("device_address",
                    device.getBluetoothDevice().getAddress()).apply();
        } else {
            mSharedPref.edit().putString("device_address", null).apply();
        }

    }

    /**
     * Overrides only onConnected, emitting SenseConnectEvent first and then storing the new
     * device's address.
     */
    private final ConnectionListener mConnectionListener = new ConnectionAdapter() {
        @Override
        public void onConnected(ColorSenseDevice node) {
            super.onConnected(node);
            setSenseConnectEvent();
            setDeviceAddress(node);
        }
    };

    /**
     * Runs its checks in order: location permission, Bluetooth support, Bluetooth enabled, then
     * the connect screen. A failed permission check or a disabled adapter ends the call after its
     * request, and nothing in this module resumes the flow afterwards, so connectSense must be
     * called again.
     */
    public void startConnectActivity(Activity activity) {
        boolean hasAccessFineLocation = ContextCompat.checkSelfPermission(ColorSenseApplication.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasAccessCoarseLocation = ContextCompat.checkSelfPermission(ColorSenseApplication.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // On API 23 and above, both location permissions are requested with code 1000 if either is
        // missing, and no screen opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasAccessFineLocation || !hasAccessCoarseLocation) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        1000);
                return;
            }
        }
        PackageManager packageManager = ColorSenseApplication.getContext().getPackageManager();
        boolean supported = true;
        // Unsupported when there is no default adapter or the device reports neither classic
        // Bluetooth nor Bluetooth LE.
        if (BluetoothAdapter.getDefaultAdapter() == null ||
                (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
                        !packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            supported = false;
        }
        if (!supported) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.bluetooth_compatibility_title)
                    .setMessage(R.string.bluetooth_compatibility_message)
                    .setPositiveButton(R.string.btn_positive, null)
                    .show();
        } else {
            // If Bluetooth is disabled, prompt the user to enable it.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 2 differs from CONNECT_REQUEST_CODE, so activityEventListener emits
                // no event for this result.
                activity.startActivityForResult(intent, 2);
            } else {
                Intent connectIntent = new Intent(activity, ConnectActivity.class);
                // CONNECT_REQUEST_CODE ties the screen's result back to activityEventListener.
                activity.startActivityForResult(connectIntent, ConnectActivity.CONNECT_REQUEST_CODE);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

    }

    private final ActivityEventListener activityEventListener = new ActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Handles only the connect screen's result, whatever its result code; other requests,
            // such as the Bluetooth enable request, are ignored here.
            if (requestCode == ConnectActivity.CONNECT_REQUEST_CODE) {
                // With the map built and sent below, one result produces two SenseConnectEvent
                // emissions, both taken from the active device.
                setSenseConnectEvent();
                ColorSenseDevice colorSense = ConnectionManager.getInstance().getActiveNode();
                // Stores the active device's address, or clears it when there is none.
                setDeviceAddress(colorSense);

                WritableMap map = Arguments.createMap();
                if (colorSense != null) {
                    int batteryLevel = colorSense.getBatteryLevel();
                    map.putString("serialNumber", colorSense.getSerialNumber());
                    map.putString("name", colorSense.getName());
                    map.putInt("battery", batteryLevel);
                    map.putString("address", colorSense.getAddress());
                    map.putBoolean("isConnected", colorSense.isConnected());
                } else {
                    map.putBoolean("isConnected", false);
                }
                sendEvent(context, "SenseConnectEvent", map);
            }
        }

        @Override
        public void onNewIntent(Intent intent) {

        }
    };

}
