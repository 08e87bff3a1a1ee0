/*
 * Builds the 128-bit UUIDs that DeviceRegistry matches devices against. Each is either a 16-bit
 * assigned number placed into the Bluetooth base UUID, or the custom 0x2AFF service combined with
 * a characteristic code in the second UUID group. The alias constants hold the same UUID objects
 * as the values they name, so they are equal by identity as well as by equals.
 */
package com.pelvador.bluetooth.le;

import java.util.UUID;

public abstract class BleUuids {

    public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    public static final UUID CCCD_UUID = fromShortUuid(0x2902);

    public static final UUID HRM_SERVICE_UUID = fromShortUuid(0x180D);
    public static final UUID CSC_SERVICE_UUID = fromShortUuid(0x1816);
    public static final UUID RSC_SERVICE_UUID = fromShortUuid(0x1814);
    public static final UUID CUSTOM_SERVICE_UUID = fromShortUuid(0x2AFF); // custom service

    public static final UUID HRM_SERVICE_ALIAS_UUID = HRM_SERVICE_UUID;
    public static final UUID CSC_ALIAS_UUID = CSC_SERVICE_UUID;
    public static final UUID RSC_ALIAS_UUID = RSC_SERVICE_UUID;
    public static final UUID RSC_ALIAS2_UUID = RSC_ALIAS_UUID;
    public static final UUID CUSTOM_ALIAS_UUID = CUSTOM_SERVICE_UUID;

    static final UUID HRM_CHAR_UUID = fromShortUuid(0x2A37);
    static final UUID CSC_CHAR_UUID = fromShortUuid(0x2A5B);

    // custom characteristic definitions <service><char> on the custom service
    static final UUID UNUSED_48_UUID = fromServiceAndChar(0x2AFF, 48);

    static final UUID UNUSED_ALIAS_UUID = UNUSED_48_UUID;
    /**
     * Q60 uses the bare custom service UUID rather than a service and characteristic pair.
     */
    static final UUID Q60_UUID = CUSTOM_ALIAS_UUID;

    static final UUID Q62_UUID = fromServiceAndChar(0x2AFF, 0x62);
    static final UUID Q62HR_UUID = fromServiceAndChar(0x2AFF, 0x1062);
    static final UUID Q66_UUID = fromServiceAndChar(0x2AFF, 0x66);
    static final UUID Q66HR_UUID = fromServiceAndChar(0x2AFF, 0x1066);
    static final UUID Q68_UUID = fromServiceAndChar(0x2AFF, 0x68);
    static final UUID Q68HR_UUID = fromServiceAndChar(0x2AFF, 0x1068);
    static final UUID Q70_UUID = fromServiceAndChar(0x2AFF, 0x70);
    static final UUID Q70HR_UUID = fromServiceAndChar(0x2AFF, 0x1070);
    static final UUID Q72_UUID = fromServiceAndChar(0x2AFF, 0x72);
    static final UUID Q72HR_UUID = fromServiceAndChar(0x2AFF, 0x1072);
    static final UUID Q77_UUID = fromServiceAndChar(0x2AFF, 0x77);
    static final UUID Q77HR_UUID = fromServiceAndChar(0x2AFF, 0x1077);
    static final UUID Q77VHR_UUID = fromServiceAndChar(0x2AFF, 0x1177);

    public static UUID fromShortUuid(int shortUid) {
        // Example: 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb, which is BASE_UUID with the
        // number in the first group.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUid));
    }

    private static UUID fromServiceAndChar(int service, int character) {
        // Example: (0x2AFF, 0x62) gives 00002aff-0062-1000-8000-00805f9b34fb. The HR constants use
        // codes 0x1000 above their base, such as 0x62 and 0x1062.
        return UUID.fromString(String.format("%08x-%04x-1000-8000-00805f9b34fb", service, character));
    }
}
