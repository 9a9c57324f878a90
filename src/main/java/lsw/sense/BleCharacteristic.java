/*
 * String constants holding 128-bit UUIDs in the standard Bluetooth base form. BluetoothUtils takes
 * java.util.UUID values, so these strings need UUID.fromString first.
 */
package lsw.sense;

/**
 * BLE的所有服务和特征
 */
public class BleCharacteristic {

	public static final String statusVersion = "0000ba00-0000-1000-8000-00805f9b34fb";

    public static final String serial = "0000ba01-0000-1000-8000-00805f9b34fb";

    public static final String battery = "0000ba02-0000-1000-8000-00805f9b34fb";

    public static final String colorRead = "0000ba12-0000-1000-8000-00805f9b34fb";

    public static final String serviceUUID = "0000fedc-0000-1000-8000-00805f9b34fb";
}
