/*
 * Immutable event that carries one ColorSenseDevice, fixed at construction and read back through
 * getNode.
 */
package com.fenbelix.colorsense.events;

import lsw.sense.devices.ColorSenseDevice;

public class DiscoveryEvent {
    private final ColorSenseDevice device;

    public DiscoveryEvent(ColorSenseDevice device) {
        this.device = device;
    }

    public ColorSenseDevice getNode() {
        return device;
    }
}
