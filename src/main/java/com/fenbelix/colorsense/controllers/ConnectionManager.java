/*
 * Keeps one process-wide instance holding the Bluetooth adapter and the single ColorSenseDevice in
 * use, created on the first getInstance call from the application context's BluetoothManager.
 * SenseConnectionController sets the device when a scan finds one and reads it back;
 * getDiscoveredDevice and getActiveNode return the same field. onNodeDiscovered only broadcasts a
 * DiscoveryEvent on the default EventBus and stores nothing, and disconnect closes and clears the
 * device.
 */
package com.fenbelix.colorsense.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.fenbelix.colorsense.ColorSenseApplication;
import com.fenbelix.colorsense.events.DiscoveryEvent;

import lsw.sense.devices.ColorSenseDevice;

import org.greenrobot.eventbus.EventBus;

public class ConnectionManager {

    private static ConnectionManager MANAGER;

    private BluetoothAdapter mBluetoothAdapter;

    private ColorSenseDevice mColorSenseDevice;

    public static ConnectionManager getInstance() {
        if (MANAGER == null) {
            MANAGER = new ConnectionManager();
        }
        return MANAGER;
    }

    private ConnectionManager() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) ColorSenseApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Only one device is held, so the count is 0 or 1; SenseConnectionController multiplies its
     * per-device timeout by it and ends its connect loop at it.
     */
    public int getDiscoveredDevicesCount() {
        return mColorSenseDevice == null ? 0 : 1;
    }

    public ColorSenseDevice getDiscoveredDevice() {
        return mColorSenseDevice;
    }

    public void onNodeDiscovered(ColorSenseDevice nodeDevice) {
        EventBus.getDefault().post(new DiscoveryEvent(nodeDevice));
    }

    public ColorSenseDevice getActiveNode() {
        return mColorSenseDevice;
    }

    public void setActiveNode(ColorSenseDevice node) {
        this.mColorSenseDevice = node;
    }

    public boolean isConnected() {
        return mColorSenseDevice != null && mColorSenseDevice.isConnected();
    }

    public void disconnect() {
        if (mColorSenseDevice != null) {
            mColorSenseDevice.disconnect();
        }
        // Cleared even when nothing was held, so afterwards isConnected reads false and the count
        // reads 0.
        this.mColorSenseDevice = null;
    }

    public BluetoothAdapter getAdapter() {
        return mBluetoothAdapter;
    }
}
