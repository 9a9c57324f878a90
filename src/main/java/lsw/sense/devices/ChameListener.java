/*
 * Callback that receives one color reading as three integer values.
 */
package lsw.sense.devices;

import java.util.EventListener;

public interface ChameListener extends EventListener {
    void onColorReceived(int X, int Y, int Z);
}
