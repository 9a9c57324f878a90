/*
 * Runs a Bluetooth LE scan and connect sequence as a message-driven state machine on an Android
 * Handler. start resets state and queues the first scan pass. Passes repeat with shrinking delays
 * until a device is found or MAXIMUM_SCAN_INTERVALS intervals pass, and a stop step then hands the
 * found device to a connect step that arms a timeout and calls connect. ConnectionManager holds
 * the chosen device, a library listener registered at connect time turns connection events into
 * result messages, and OnStateChangeListener hears each stage. mState, copied from each handled
 * message's arg2, decides whether scanning starts and whether a stop is reported.
 */
package com.fenbelix.colorsense.controllers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.fenbelix.colorsense.ColorSenseApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lsw.sense.BleCharacteristic;
import lsw.sense.bluetooth.BluetoothUtils;
import lsw.sense.devices.ColorSenseDevice;
import lsw.sense.devices.ConnectionListener;
import lsw.sense.dispatcher.DefaultNotifier;

/**
 * The no-argument Handler constructor binds this object to the Looper of the thread that creates
 * it, so every step of handleMessage runs on that thread, one message at a time.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SenseConnectionController extends Handler {

    /**
     * Message codes run from 99 to 104; every message also carries in arg2 the value mState takes
     * once it is handled.
     */
    private static final int ACTION_START_BLE_SCAN = 99;

    private static final int ACTION_STOP_BLE_SCAN = ACTION_START_BLE_SCAN + 1;

    private static final int ACTION_FOUND = ACTION_STOP_BLE_SCAN + 1;

    private static final int ACTION_CONNECT_TO = ACTION_FOUND + 1;

    private static final int ACTION_CONNECTION_RESULT = ACTION_CONNECT_TO + 1;

    private static final int ACTION_CONNECT = ACTION_CONNECTION_RESULT + 1;

    private static final int MAXIMUM_SCAN_INTERVALS = 4;

    /**
     * Both are 15 s; ACTION_CONNECT arms a timeout of the smaller of this cap and 15 s times the
     * device count.
     */
    private static final long CONNECT_CONFIRM_HARDWARE_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    private static final long TIMEOUT_PER_DEVICE = TimeUnit.SECONDS.toMillis(15);

    private ScanFilter.Builder scanFilterBuilder;
    private List<ScanFilter> scanFilterList;
    private ScanSettings.Builder scanSettingBuilder;


    private ConnectionTimeoutRunnable mConnectionTimeout;

    /**
     * Registered with DefaultNotifier at ACTION_CONNECT and removed in cancel; it turns library
     * connection events into messages or timeout changes for this handler.
     */
    private final ConnectionListener mConnectionListener = new ConnectionAdapter() {
        // Entries are removed only in nodeDeviceFailedToInit; start and cancel leave the set as it
        // is, so later runs compare its size with a count that is at most 1.
        private final Set<ColorSenseDevice> nodeDevices = new HashSet<>();
        @Override
        public void onCommunicationInitCompleted(ColorSenseDevice nodeDevice) {
            super.onCommunicationInitCompleted(nodeDevice);
            nodeDevices.add(nodeDevice);
            // With one discovered device, the first completed init makes both sides 1, so the
            // pending 15 s timeout is replaced by a 6 s one.
            if (nodeDevices.size() == mConnectionManager.getDiscoveredDevicesCount()) {
                removeCallbacks(mConnectionTimeout);
                // restart the timeout with a shorter delay
                postDelayed(mConnectionTimeout, TimeUnit.SECONDS.toMillis(6));
                // Passes the timeoutMillis set at ACTION_CONNECT, for example 15000 for one
                // device, not the 6000 just posted.
                mListener.onDevicesCommunicationComplete(mConnectionTimeout.timeoutMillis);
            }
        }

        @Override
        public void nodeDeviceFailedToInit(ColorSenseDevice nodeDevice) {
            super.nodeDeviceFailedToInit(nodeDevice);
            nodeDevices.remove(nodeDevice);
        }

        @Override
        public void onInitializationUpdate(String debugMessage) {
            super.onInitializationUpdate(debugMessage);
        }

        @Override
        public void onConnected(ColorSenseDevice nodeDevice) {
            super.onConnected(nodeDevice);
            // A non-null obj tells ACTION_CONNECTION_RESULT that the device is ready; null means
            // timeout.
            Message.obtain(SenseConnectionController.this, ACTION_CONNECTION_RESULT, nodeDevice).sendToTarget();
        }
    };

    private final ConnectionManager mConnectionManager;

    /**
     * Pre-M path matches on service UUIDs parsed from the raw scan record and, like the M+ path,
     * ignores results once a node is active. FOUND is queued before CONNECT, so the active node is
     * set first.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            List<UUID> uuids = BluetoothUtils.parseScanRecord(scanRecord);
            if (uuids.contains(UUID.fromString(BleCharacteristic.serviceUUID))
                    && mConnectionManager.getActiveNode() == null) {
                Log.d("Sense.Framework", "onScanResult::::" + device);
                Message.obtain(SenseConnectionController.this, ACTION_FOUND, -1, 1, device).sendToTarget();
                // CONNECT is queued here directly, behind FOUND; FOUND then queues its STOP behind
                // CONNECT, so mState is 2 when that STOP runs and it neither reports
                // onBluetoothScanStop nor queues a second CONNECT.
                Message.obtain(SenseConnectionController.this, ACTION_CONNECT, 0, 2).sendToTarget();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d("Sense.Framework", "onBatchScanResult::::" + results.size() + " count");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("Sense.Framework", "onScanFailed::::" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            Log.d("Sense.Framework", "onScanResult::::" + String.format("%s : %s", device.getName(), device.getAddress()));
            // startScan is called without filters, so every nearby result reaches this method;
            // only devices whose name starts with LS_ go on, and unnamed devices are skipped.
            if (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith("LS_")) {
                // The active node is set only when FOUND is handled, so several results arriving
                // before then can each queue a FOUND.
                if (mConnectionManager.getActiveNode() == null) {
                    Message.obtain(SenseConnectionController.this, ACTION_FOUND, -1, 1, result.getDevice()).sendToTarget();
                }
            }
        }
    };

    // 0 = idle, 1 = scanning, 2 = connecting
    private int mState = 0;

    private final OnStateChangeListener mListener;

    /**
     * onBluetoothScanStart can fire on both of the first two passes, onBluetoothScanStop receives
     * null when the passes run out with no device, and onSenseReady and onConnectionTimeOut both
     * come from ACTION_CONNECTION_RESULT.
     */
    public interface OnStateChangeListener {
        void onDevicesCommunicationComplete(long timeout);
        void onBluetoothScanStart();
        void onBluetoothScanStop(ColorSenseDevice colorSenseDevice);
        void onSenseReady(ColorSenseDevice colorSenseDevice);
        void onConnectionTimeOut();
    }

    public SenseConnectionController(OnStateChangeListener listener) {
        this.mConnectionManager = ConnectionManager.getInstance();
        this.mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case ACTION_START_BLE_SCAN:
                // The first pass carries arg2 0, so mState is still 0 when the second pass (arg2
                // 1) runs, and the scan start and onBluetoothScanStart repeat; from the third pass
                // on mState is 1 and this is skipped.
                if (mState != 1) {
                    mListener.onBluetoothScanStart();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mConnectionManager.getAdapter().getBluetoothLeScanner().startScan(mScanCallback);
                    } else {
                        mConnectionManager.getAdapter().startLeScan(mLeScanCallback);
                    }
                }

                // arg1 counts passes; the delay is 8/(n+1) whole seconds: 8, 4, 2, 2, and the scan
                // stops after MAXIMUM_SCAN_INTERVALS passes.
                if (!shouldScanOneMoreInterval(msg.arg1)) {
                    // stop once the passes are used up, or at once if we found a device.
                    Message.obtain(this, ACTION_STOP_BLE_SCAN, -1, msg.arg2).sendToTarget();
                } else {
                    // scan again after a shorter interval
                    sendMessageDelayed(Message
                        .obtain(this, ACTION_START_BLE_SCAN, msg.arg1 + 1, 1),
                        TimeUnit.SECONDS.toMillis(8 / (msg.arg1 + 1)));
                }
                break;
            case ACTION_STOP_BLE_SCAN:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mConnectionManager.getAdapter().getBluetoothLeScanner().stopScan(mScanCallback);
                } else {
                    mConnectionManager.getAdapter().stopLeScan(mLeScanCallback);
                }
                // mState is 1 here after FOUND, or when a pass with arg2 1 has used up the
                // intervals; in that second case no device is set, so the listener gets
                // onBluetoothScanStop(null) and no connect follows.
                if (mState == 1) {
                    mListener.onBluetoothScanStop(mConnectionManager.getDiscoveredDevice());
                    if (mConnectionManager.getDiscoveredDevice() != null) {
                        Message.obtain(this, ACTION_CONNECT, 0, 2).sendToTarget();
                    }
                }
                break;
            // Every FOUND replaces the active node and drops the scan's next pass. FOUND sets
            // mState to 1, so the STOP posted below reports the stop and queues ACTION_CONNECT.
            case ACTION_FOUND:
                removeMessages(ACTION_START_BLE_SCAN);
                ColorSenseDevice colorSenseDevice =
                    new ColorSenseDevice(ColorSenseApplication.getContext(), (BluetoothDevice) msg.obj);
                mConnectionManager.setActiveNode(colorSenseDevice);
                if (colorSenseDevice != null) {
                    mConnectionManager.onNodeDiscovered(colorSenseDevice);
                    if (mConnectionManager.getDiscoveredDevice() != null) {
                        // Obtained with no args, so this STOP sets mState back to 0 once it has
                        // run.
                        Message.obtain(this, ACTION_STOP_BLE_SCAN).sendToTarget();
                    }
                }
                break;
            case ACTION_CONNECT:
                // Added at each connect; start calls cancel first, which unregisters it before a
                // new run.
                DefaultNotifier.instance().addConnectionListener(mConnectionListener);
                // For one device, total is min(15000, 15000 × 1) = 15000 ms; with no device it
                // would be 0, and the timeout would post its null result at once.
                long total = Math.min(CONNECT_CONFIRM_HARDWARE_TIMEOUT, TIMEOUT_PER_DEVICE * mConnectionManager.getDiscoveredDevicesCount());
                mConnectionTimeout = new ConnectionTimeoutRunnable(total);
                postDelayed(mConnectionTimeout, total);
                sendMessage(Message.obtain(this, ACTION_CONNECT_TO, 0, 2));
                break;
            case ACTION_CONNECT_TO:
                // arg1 is the device index; with the single device, index 0 calls connect and
                // schedules index 1 after 250 ms, which fails the check and ends the loop.
                int position = msg.arg1;
                if (position < mConnectionManager.getDiscoveredDevicesCount()) {
                    mConnectionManager.getDiscoveredDevice().connect();
                    // wait a quarter of a second before we connect to the second device.
                    sendMessageDelayed(Message.obtain(this, ACTION_CONNECT_TO, msg.arg1 + 1, 2),
                        TimeUnit.MILLISECONDS.toMillis(250));
                }
                break;
            case ACTION_CONNECTION_RESULT:
                // obj is the device from onConnected, or null from ConnectionTimeoutRunnable; both
                // messages are obtained with arg2 0, so mState returns to idle either way.
                ColorSenseDevice senseDevice = (ColorSenseDevice) msg.obj;
                if (senseDevice == null) {
                    mListener.onConnectionTimeOut();
                } else {
                    mConnectionManager.setActiveNode(senseDevice);
                    mListener.onSenseReady(senseDevice);
                }
                break;
        }
        // Runs after every case: START passes give 0 then 1, FOUND gives 1, CONNECT and CONNECT_TO
        // give 2, and the STOP from FOUND and every CONNECTION_RESULT give 0.
        this.mState = msg.arg2;
    }

    /**
     * True only while fewer than four passes have run and no device is set; for example, arg1 3
     * with no device returns true, while arg1 4 returns false and the scan stops.
     */
    private boolean shouldScanOneMoreInterval(int scanIntervalCount) {
        return scanIntervalCount < MAXIMUM_SCAN_INTERVALS && mConnectionManager.getDiscoveredDevice() == null;
    }

    /**
     * cancel clears queued messages and the scan, then the old node is dropped so scan callbacks
     * see no active node and may queue FOUND; mState 0 lets the first pass start scanning.
     */
    public void start(final Context context) {
        cancel(context);
        // reset some variables.
        mConnectionManager.disconnect();
        mConnectionManager.setActiveNode(null);
        mState = 0;
        Message.obtain(this, ACTION_START_BLE_SCAN, 0, 0).sendToTarget();
    }

    /**
     * Removes every queued message and posted runnable, including pending passes, connect steps
     * and the timeout, then unregisters the listener and stops scanning on the API path in use;
     * mState and the active node are left unchanged.
     */
    public void cancel(Context context) {
        removeCallbacksAndMessages(null);
        DefaultNotifier.instance().removeConnectionListener(mConnectionListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectionManager.getAdapter().getBluetoothLeScanner().stopScan(mScanCallback);
        } else {
            mConnectionManager.getAdapter().stopLeScan(mLeScanCallback);
        }
    }

    private List<ScanFilter> buildScanFilters() {
        scanFilterList = new ArrayList<>();
        scanFilterBuilder = new ScanFilter.Builder();
        ParcelUuid ALL_F = ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff");
        ParcelUuid serviceUuid = ParcelUuid.fromString(BleCharacteristic.serviceUUID);
        scanFilterBuilder.setServiceUuid(serviceUuid, ALL_F);
        scanFilterList.add(scanFilterBuilder.build());
        return scanFilterList;
    }

    @SuppressLint("NewApi")
    private ScanSettings buildScanSettings() {
        scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return scanSettingBuilder.build();
    }

    /**
     * Posts ACTION_CONNECTION_RESULT with a null obj, which the handler reports as
     * onConnectionTimeOut.
     */
    private final class ConnectionTimeoutRunnable implements Runnable {

        /**
         * Read only for onDevicesCommunicationComplete; it keeps the value given at ACTION_CONNECT
         * after the runnable is reposted with 6 s.
         */
        private long timeoutMillis;

        private ConnectionTimeoutRunnable(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public void run() {
            Log.d("Sense.Framework", "========ConnectionTimeoutRunnable=======");
            // Sent through this handler, so the timeout result is handled after any messages
            // already queued.
            Message.obtain(SenseConnectionController.this, ACTION_CONNECTION_RESULT, null).sendToTarget();
        }
    }
}
