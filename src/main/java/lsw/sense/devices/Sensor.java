/*
 * Read-only identity and status accessors that a sensing device exposes.
 */
package lsw.sense.devices;

public interface Sensor {
    String getAddress();

    String getSerialNumber();

    String getName();

    String getBattery();

    int getVersion();
}
