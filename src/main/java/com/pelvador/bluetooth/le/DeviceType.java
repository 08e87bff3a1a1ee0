/*
 * Enumerates the device kinds the library recognises and gives each an integer flags value set
 * once in a static initialiser. TypeResolver declares lookups from a BluetoothDevice, a name or a
 * MAC address, and DeviceRegistry supplies the implementation BleDevice uses.
 */
package com.pelvador.bluetooth.le;

import android.bluetooth.BluetoothDevice;

public enum DeviceType {
    /**
     * BleDevice parcels a type as its ordinal, so reordering or inserting constants changes how
     * parcelled values are read back.
     */
    HRM, CSC, RSC, POD30, Q60, Q62, Q62HR, Q66, Q66HR, Q68, Q68HR, Q69, Q70, Q70HR, Q72, Q72HR, Q77, Q77HR, Q77VHR, Q80, Q82, Q82G, Q90, Q90G;

    private int flags;
    
    static {
        // Derived entries read their base's flags, so each base line must stay above its variant;
        // Q62HR, for example, becomes 0x1100462 | 0x01000100 = 0x1100562. Types with no line here,
        // such as RSC, keep 0.
        DeviceType.HRM.flags    = 0x0100;
        DeviceType.CSC.flags    = 0x0200;
        DeviceType.POD30.flags  = 0x1000430;
        DeviceType.Q60.flags    = 0x1100460;
        DeviceType.Q62.flags    = 0x1100462;
        DeviceType.Q62HR.flags  = Q62.flags | 0x01000100;
        DeviceType.Q66.flags    = 0x1100466;
        DeviceType.Q66HR.flags  = Q66.flags | 0x01000100;
        DeviceType.Q68.flags    = 0x1100468;
        DeviceType.Q68HR.flags  = Q68.flags | 0x01000100;
        DeviceType.Q69.flags    = 0x1100569;
        DeviceType.Q70.flags    = 0x1200470;
        DeviceType.Q70HR.flags  = Q70.flags | 0x01000100;
        DeviceType.Q72.flags    = 0x1200472;
        DeviceType.Q72HR.flags  = Q72.flags | 0x01000100;
        DeviceType.Q77.flags    = 0x1200477;
        DeviceType.Q77HR.flags  = Q77.flags | 0x01000100;
        DeviceType.Q77VHR.flags = Q77HR.flags;
        DeviceType.Q80.flags    = 0x1100580;
        DeviceType.Q82.flags    = 0x1200582;
        DeviceType.Q82G.flags   = Q82.flags | 0x0000800;
        DeviceType.Q90.flags    = 0x1200590;
        DeviceType.Q90G.flags   = Q90.flags | 0x0000800;
    }

    public interface TypeResolver {
        DeviceType fromDevice(BluetoothDevice device);
        DeviceType fromName(String deviceName);
        DeviceType fromAddress(String macAddress);
    }
}
