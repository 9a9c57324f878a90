package lsw.sense.math;

import java.math.BigInteger;

/**
 * Conversions of the bytes that the sensor sends.
 */
public class EncodingUtil {

    /**
     * The bytes read big-endian as one unsigned number, as decimal text: 0x01 0x2C gives "300".
     */
    public static String bytes2Int(byte[] bytes) {
        return new BigInteger(1, bytes).toString();
    }
}
