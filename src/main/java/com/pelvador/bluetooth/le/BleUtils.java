/*
 * Decodes raw Bluetooth LE values: MAC address strings into 48-bit numbers and little-endian byte
 * fields into Java integers.
 */
package com.pelvador.bluetooth.le;

import android.text.TextUtils;

public final class BleUtils {

    // get 48 bit MAC address from String format XX:XX:XX:XX:XX:XX
    public static long parseMacAddress(String macStr) {
        long macAddr = 0;

        if(TextUtils.isEmpty(macStr))
            return macAddr;

        String[] macAddresses = TextUtils.split(macStr, ":");
        // Input without exactly six colon-separated parts returns 0, like empty input; a non-hex
        // part throws NumberFormatException. Example: 00:18:8C:54:02:01 gives 0x188C540201.
        if(macAddresses.length == 6) {
            for(int i = 0; i < 6; ++i) {
                macAddr = (macAddr << 8) + Integer.valueOf(macAddresses[i], 16);
            }
        }
        return macAddr;
    }

    public final static short readUnsignedByte(byte[] data, int index) {
        return (short)((short)data[index] & 0x00FF);
    }

    public final static int readShort(byte[] data, int index) {
        return (short) readUnsignedShort(data, index);
    }

    public final static int readUnsignedShort(byte[] data, int index) {
        int b1 = data[index];
        int b2 = readUnsignedByte(data, index + 1);
        // Little-endian, with the byte at index as the low byte: {0x34, 0x12} gives 0x1234.
        // readShort casts this to short, so {0xFF, 0xFF} gives -1.
        return (b1 & 0xFF) | ((b2 & 0xFF) << 8);
    }

    public final static long readUnsignedInt(byte[] data, int index) {
        // Two little-endian halves, low half first: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        // index+3 must lie within the array.
        return (readUnsignedShort(data, index) & 0xFFFFFFFFl) |
                (readUnsignedShort(data, index + 2) & 0xFFFFFFFFl) << 16l;
    }
}
