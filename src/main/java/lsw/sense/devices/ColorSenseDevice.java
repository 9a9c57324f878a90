/*
 * Drives one Bluetooth LE color device: it connects through GATT, waits five seconds, discovers
 * the sense service, then reads the battery, serial and color characteristics. Every result goes
 * to listeners through the DefaultNotifier singleton. Reads are queued on a per-device outbound
 * handler thread, and each read or write callback gives back the semaphore permit its operation
 * held. mBluetoothGatt is the one live link: connect() replaces it, a disconnect clears it, and
 * delayed work compares against it to ignore an older link. A disconnect asked for with
 * disconnect() ends the outbound thread without an onDisconnect event, while an unexpected drop
 * dispatches onDisconnect.
 */
package lsw.sense.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lsw.sense.BleCharacteristic;
import lsw.sense.bluetooth.BluetoothUtils;
import lsw.sense.bluetooth.OutboundBluetoothHandler;
import lsw.sense.dispatcher.DefaultNotifier;
import lsw.sense.math.EncodingUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ColorSenseDevice implements Sensor {

    /**
     * Runs queued GATT operations on this device's own thread; its query semaphore holds the
     * permit that an in-flight operation takes and that a read, write or descriptor-write callback
     * gives back.
     */
    protected final OutboundBluetoothHandler mHandler;
    private final Context mContext;
    private BluetoothDevice mBluetoothDevice;

    /**
     * The live GATT link, or null between a disconnect and the next connect(); delayed tasks
     * compare against it to spot a stale link.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Trimmed UTF-8 text of the serial characteristic; null until the first serial read completes.
     */
    private String mSerialNumber;
    /**
     * Text that EncodingUtil makes from the battery bytes; null until read, which getBatteryLevel
     * turns into -1000.
     */
    private String mBattery;
    /**
     * DefaultNotifier reads this to drop init-completed events while it is false and
     * connect-failed events while it is true.
     */
    private boolean mIsConnected;
    /**
     * True between a disconnect() that BluetoothUtils accepted and the disconnected callback that
     * follows, so that callback can tell a requested close from a drop.
     */
    private boolean mUserDisconnect;

    /**
     * Each device gets its own outbound thread, named after its address; the thread is quit only
     * after a requested disconnect completes.
     */
    public ColorSenseDevice(Context appContext, BluetoothDevice bluetoothDevice) {
        HandlerThread handlerThread = new HandlerThread("Outbound Bluetooth Manager " + bluetoothDevice.getAddress());
        handlerThread.start();
        mHandler = new OutboundBluetoothHandler(handlerThread.getLooper());
        mBluetoothDevice = bluetoothDevice;
        mContext = appContext.getApplicationContext();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            Log.d("Sense.Framework", "onConnectionStateChange status: " + status + "   newState: " + newState);
            // status 133: connection attempt to an uninitialized device, reset and retry
            if (newState == BluetoothProfile.STATE_DISCONNECTED && status == 133) {
                Log.d("Sense.Framework", "Failed to connect to an uninitialized device");
                // Cached services of the failed device are dropped before the retry.
                BluetoothUtils.refreshDeviceCache(gatt);
                // The retry runs on the notifier's single background thread, not inside this
                // callback.
                DefaultNotifier.instance().submit(new Runnable() {
                    @Override
                    public void run() {
                        // The old link is closed and dropped so that connect() starts from a null
                        // link.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt = null;
                        }
                        connect();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts 5 seconds after the link comes up. isConnected() stays false
                // until then, so connect-failure events are still dispatched during the wait. A
                // link that dropped meanwhile is no longer mBluetoothGatt and is left alone.
                DefaultNotifier.instance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gatt != mBluetoothGatt) {
                            return;
                        }
                        Log.d("Sense.Framework", "Connected to GATT server.");
                        setConnected(true);
                        DefaultNotifier.instance().dispatchOnConnected(ColorSenseDevice.this);
                        // A false return means discovery never started, so no onServicesDiscovered
                        // will follow and init is reported as failed here.
                        if (!gatt.discoverServices()) {
                            Log.e("Sense.Framework", "Failed to Find Discover Services");
                            DefaultNotifier.instance().dispatchNodeInitFailed(ColorSenseDevice.this);
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(5));

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleared first so that connect-failed events reach listeners again.
                setConnected(false);
                // A requested disconnect closes the link and ends the outbound thread without an
                // onDisconnect event; an unexpected drop does dispatch one.
                if (mUserDisconnect) {
                    mUserDisconnect = false;
                    gatt.close();
                    gatt.disconnect();
                    mBluetoothGatt = null;
                    // The device is done with; its outbound thread ends.
                    mHandler.getLooper().quitSafely();
                } else {
                    gatt.disconnect();
                    gatt.close();
                    mBluetoothGatt = null;
                    DefaultNotifier.instance().dispatchOnDisconnect(ColorSenseDevice.this);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                DefaultNotifier.instance().dispatchOnConnecting(ColorSenseDevice.this);
                // Clearing the flag here means a disconnect() issued before this connect attempt
                // no longer counts as requested.
                mUserDisconnect = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // A non-success status, or a missing sense service, ends init with
            // nodeDeviceFailedToInit.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("Sense.Framework", "onServicesDiscovered received: " + status);
                DefaultNotifier.instance().dispatchNodeInitFailed(ColorSenseDevice.this);
            } else {
                UUID uuid = UUID.fromString(BleCharacteristic.serviceUUID);
                BluetoothGattService senseService = gatt.getService(uuid);
                if (senseService != null) {
                    Log.w("Sense.Framework", "ColorSenseDevice initSensors: ");
                    initSensors();
                } else {
                    DefaultNotifier.instance().dispatchNodeInitFailed(ColorSenseDevice.this);
                    Log.d("Sense.Framework", " found no muse service");
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            // The permit is given back before the value is handled, whichever characteristic it
            // is, so parsing does not hold up the next queued operation.
            mHandler.getQuerySemaphore().release();
            byte[] data = characteristic.getValue();
            Log.w("Sense.Framework", "onCharacteristicRead " + uuid);
            if (TextUtils.equals(BleCharacteristic.serial, uuid)) {
                try {
                    // UTF-8 is a charset every JVM supports, so the catch does not run in
                    // practice.
                    String serial = new String(data, "UTF-8");
                    mSerialNumber = serial.trim();
                    Log.w("Sense.Framework", "onCharacteristicRead mSerialNumber " + serial);
                    // Serial is the second of the three init reads; this event reaches listeners
                    // only if isConnected() is true at this moment.
                    DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(ColorSenseDevice.this);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(BleCharacteristic.battery, uuid)) {
                String battery = EncodingUtil.bytes2Int(data);
                Log.w("Sense.Framework", "onCharacteristicRead battery " + battery);
                mBattery = battery;
            } else if (TextUtils.equals(BleCharacteristic.colorRead, uuid)) {
                // The value is read as three big-endian unsigned 16-bit numbers, and arguments are
                // evaluated left to right: bytes 00 64 01 F4 FF FF give X=100, Y=500, Z=65535.
                // Fewer than six bytes throws BufferUnderflowException.
                ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.BIG_ENDIAN);
                Log.w("Sense.Framework", "onCharacteristicRead colorRead ");
                DefaultNotifier.instance().dispatchDidColorReceived(byteBuffer.getChar(), byteBuffer.getChar(), byteBuffer.getChar());
            }
        }

        // Notifications are not handled; color values come only from reads.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Descriptor and characteristic writes give back the permit as reads do.
            mHandler.getQuerySemaphore().release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.getQuerySemaphore().release();
        }
    };

    /**
     * Passes the link held at call time; with no connection that is null.
     */
    public void read(String characteristicUuid) {
        Log.w("Sense.Framework", "read request： " + characteristicUuid);
        mHandler.enqueueBleReadAction(mBluetoothGatt, BleCharacteristic.serviceUUID, characteristicUuid);
    }

    public void initSensors() {
        requestSensorUpdate();
    }

    /**
     * Requests are queued battery, serial, color; only the serial reply signals that init has
     * completed.
     */
    public void requestSensorUpdate() {
        read(BleCharacteristic.battery);
        read(BleCharacteristic.serial);
        read(BleCharacteristic.colorRead);
    }

    public void requestBatteryLevel() {
        read(BleCharacteristic.battery);
    }

    public void connect() {
        Log.d("Sense.Framework", "=======connect()======");
        // Operations left from a dropped link get no answer, so they go, and the permit that one
        // of them holds comes back.
        mHandler.removeCallbacksAndMessages(null);
        if (mHandler.getQuerySemaphore().availablePermits() == 0) {
            mHandler.getQuerySemaphore().release();
        }
        // The returned link replaces mBluetoothGatt.
        mBluetoothGatt = BluetoothUtils.connectLE(mContext, mBluetoothGatt, this, mGattCallback);
    }

    public void disconnect() {
        Log.d("Sense.Framework", "=======disconnect()======");
        // The flag takes disconnectLE's result, so if the request is refused, the next drop is
        // treated as unexpected.
        mUserDisconnect = BluetoothUtils.disconnectLE(mBluetoothGatt, this);
    }

    @Override
    public String getAddress() {
        return mBluetoothDevice.getAddress();
    }

    @Override
    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String getName() {
        return mBluetoothDevice.getName();
    }

    @Override
    public String getBattery() {
        return mBattery;
    }

    @Override
    public int getVersion() {
        // No version characteristic is read; the value is always 0.
        return 0;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * It is set true only after the 5-second post-connect delay.
     */
    public void setConnected(boolean isConnected) {
        this.mIsConnected = isConnected;
    }

    public int getBatteryLevel() {
        // -1000 is returned when no battery text has been read (null) or the text does not parse
        // as an integer; " 87 " gives 87.
        int level = -1000;
        try {
            level = Integer.valueOf(mBattery.trim());
        } catch (Exception e) {

        }
        return level;
    }
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

}
