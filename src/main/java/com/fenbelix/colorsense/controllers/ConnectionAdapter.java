/*
 * Gives each of the eight ConnectionListener callbacks an empty body, so a subclass overrides only
 * the events it handles, as the anonymous listener in SenseConnectionController does.
 */
package com.fenbelix.colorsense.controllers;

import lsw.sense.devices.ColorSenseDevice;
import lsw.sense.devices.ConnectionListener;

/**
 * Every body is empty, so a subclass's super call adds no behavior and any event it does not
 * override is dropped.
 */
public class ConnectionAdapter implements ConnectionListener {

    @Override
    public void onConnecting(ColorSenseDevice nodeDevice) {

    }

    @Override
    public void onInitializationUpdate(String debugMessage) {

    }

    @Override
    public void nodeDeviceFailedToInit(ColorSenseDevice nodeDevice) {

    }

    @Override
    public void onDisconnect(ColorSenseDevice nodeDevice) {

    }

    @Override
    public void onNodeDiscovered(ColorSenseDevice nodeDevice) {

    }

    @Override
    public void onConnectionFailed(ColorSenseDevice nodeDevice, Exception error) {

    }

    @Override
    public void onConnected(ColorSenseDevice nodeDevice) {

    }

    @Override
    public void onCommunicationInitCompleted(ColorSenseDevice nodeDevice) {

    }
}
