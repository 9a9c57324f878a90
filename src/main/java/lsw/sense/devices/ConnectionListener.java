/*
 * Connection lifecycle callbacks for ColorSenseDevice; DefaultNotifier calls each of them on the
 * main thread.
 */
package lsw.sense.devices;

import java.util.EventListener;

public interface ConnectionListener extends EventListener{

    void onDisconnect(ColorSenseDevice device);

    /**
     * Takes only a text message, unlike the others, which receive the device.
     */
    void onInitializationUpdate(String message);

    void onCommunicationInitCompleted(ColorSenseDevice node);

    void onNodeDiscovered(ColorSenseDevice node);

    void onConnectionFailed(ColorSenseDevice node, Exception e);

    void onConnected(ColorSenseDevice node);

    void onConnecting(ColorSenseDevice node);

    void nodeDeviceFailedToInit(ColorSenseDevice node);
}
