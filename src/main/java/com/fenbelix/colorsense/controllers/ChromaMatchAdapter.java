/*
 * Implements ChameListener with an empty onColorReceived, so every color callback it receives is
 * ignored.
 */
package com.fenbelix.colorsense.controllers;

import lsw.sense.devices.ChameListener;

public class ChromaMatchAdapter implements ChameListener {

    public ChromaMatchAdapter() {
    }

    @Override
    public void onColorReceived(int X, int Y, int Z) {

    }
}
