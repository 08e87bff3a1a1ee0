/*
 * Maps Bluetooth LE peripherals to DeviceType values through a fixed table of specs. Each spec
 * pairs a type with characteristic and service UUIDs, advertised names, a name prefix string and
 * MAC address prefixes. findSpec scans the table in order and returns the first spec whose matches
 * accepts the criteria, with null criteria acting as wildcards. The shared resolver wraps findSpec
 * into name-and-address, name-only and address-only lookups, which BleDevice uses while
 * constructing.
 */
package com.pelvador.bluetooth.le;

import static com.pelvador.bluetooth.le.BleUuids.*;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.UUID;

public abstract class DeviceRegistry {

    /**
     * Order matters because findSpec stops at the first match. Wristband HR is listed for both
     * Q62HR and Q66HR, so a name-only lookup yields Q62HR, while adding an address starting
     * 00:18:8C:50 yields Q66HR. Shared MAC prefixes, such as 00:18:8C:54 for Q77 and Q77HR, also
     * resolve to the earlier entry on address-only lookups.
     */
    private static DeviceSpec[] specs = {
            new DeviceSpec(DeviceType.HRM, HRM_CHAR_UUID, HRM_SERVICE_UUID, new String[]{"HRM"}, "", new String[]{"00:18:8C:30", "00:18:8C:31"}),
            new DeviceSpec(DeviceType.Q60, Q60_UUID, RSC_SERVICE_UUID, new String[]{"Wrist Band", "Q-Band"}, "Q-Band", new String[]{"00:18:8C:36"}),
            new DeviceSpec(DeviceType.Q62, Q62_UUID, RSC_SERVICE_UUID, new String[]{"Wristband X"}, "Q-Band X", new String[]{"00:18:8C:37", "00:18:8C:39"}),
            new DeviceSpec(DeviceType.Q62HR, Q62HR_UUID, RSC_SERVICE_UUID, new String[]{"Wristband HR"}, "Q-Band HR", new String[]{"00:18:8C:37", "00:18:8C:39"}),
            new DeviceSpec(DeviceType.Q66, Q66_UUID, RSC_SERVICE_UUID, new String[]{"Wristband EX", "Wristband XE"}, "Q-Band EX", new String[]{"00:18:8C:50", "00:18:8C:51"}),
            new DeviceSpec(DeviceType.Q66HR, Q66HR_UUID, RSC_SERVICE_UUID, new String[]{"Wristband HR"}, "Q-Band HR", new String[]{"00:18:8C:50", "00:18:8C:51"}),
            new DeviceSpec(DeviceType.Q68, Q68_UUID, RSC_SERVICE_UUID, new String[]{"Wristband X2"}, "Q-Band X2", new String[]{"00:18:8C:52", "00:18:8C:53", "00:18:8C:58", "00:18:8C:59"}),
            new DeviceSpec(DeviceType.Q68HR, Q68HR_UUID, RSC_SERVICE_UUID, new String[]{"Wristband HR2"}, "Q-Band HR+", new String[]{"00:18:8C:52", "00:18:8C:53", "00:18:8C:56", "00:18:8C:57"}),
            new DeviceSpec(DeviceType.Q69, null, RSC_SERVICE_UUID, new String[]{"Wristband HR3"}, "Q-Band HR3", new String[]{"00:18:8C:60", "00:18:8C:61"}),
            new DeviceSpec(DeviceType.Q70, Q70_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch M"}, "Q-Watch M", new String[]{"00:18:8C:33"}),
            new DeviceSpec(DeviceType.Q70HR, Q70HR_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch MHR"}, "Q-Watch MHR", new String[]{"00:18:8C:33"}),
            new DeviceSpec(DeviceType.Q72, Q72_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch L"}, "Q-Watch L", new String[]{"00:18:8C:35"}),
            new DeviceSpec(DeviceType.Q72HR, Q72HR_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch LHR"}, "Q-Watch LHR", new String[]{"00:18:8C:35"}),
            new DeviceSpec(DeviceType.Q77, Q77_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch S"}, "Q-Watch S", new String[]{"00:18:8C:54"}),
            new DeviceSpec(DeviceType.Q77HR, Q77HR_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch SHR"}, "Q-Watch SHR", new String[]{"00:18:8C:54"}),
            new DeviceSpec(DeviceType.Q77VHR, Q77VHR_UUID, RSC_SERVICE_UUID, new String[]{"Smartwatch VHR"}, "Q-Watch VHR", new String[]{"00:18:8C:55"}),
            new DeviceSpec(DeviceType.Q80, null, RSC_SERVICE_UUID, new String[]{"Wristcare HR"}, "Q-Band Care", new String[]{"00:18:8C:62"}),
            new DeviceSpec(DeviceType.Q82, null, RSC_SERVICE_UUID, new String[]{"Fitnesswatch R"}, "Q-Watch R", new String[]{"00:18:8C:63"}),
            new DeviceSpec(DeviceType.Q82G, null, RSC_SERVICE_UUID, new String[]{"Fitnesswatch RG"}, "Q-Watch RG", new String[]{"00:18:8C:66"}),
            new DeviceSpec(DeviceType.Q90, null, RSC_SERVICE_UUID, new String[]{"Fitnesswatch Z"}, "Q-Watch Z", new String[]{"00:18:8C:67"}),
            new DeviceSpec(DeviceType.Q90G, null, RSC_SERVICE_UUID, new String[]{"Fitnesswatch ZG"}, "Q-Watch ZG", new String[]{"00:18:8C:68"})
    };

    public static DeviceSpec findSpec(DeviceType type, UUID characteristic, UUID service, String deviceName, String macAddress) {
        // Linear scan; returns null when no spec matches, including when every criterion is null
        // or empty.
        for (DeviceSpec spec : specs) {
            if(spec.matches(type, characteristic, service, deviceName, macAddress))
                return spec;
        }
        return null;
    }

    /**
     * Public and non-final, so the instance BleDevice calls can be replaced at runtime.
     */
    public static DeviceType.TypeResolver resolver = new DeviceType.TypeResolver() {
        @Override
        public DeviceType fromDevice(BluetoothDevice device) {
            DeviceSpec spec;
            String deviceName = BleDevice.getDeviceName(device);
            String macAddress = device.getAddress();
            // An empty name, including the empty string getDeviceName returns on error, skips the
            // combined lookup. The fallbacks go from name plus address to name alone, then address
            // alone. A device with a listed name but an unlisted address prefix therefore still
            // resolves by name.
            spec = TextUtils.isEmpty(deviceName) ? null :
                    findSpec(null, null, null, deviceName, macAddress);
            if(spec == null)
                spec = findSpec(null, null, null, deviceName, null);
            if(spec == null)
                spec = findSpec(null, null, null, null, macAddress);
            return spec != null ? spec.type : null;
        }

        @Override
        public DeviceType fromName(String name) {
            // Returns null for a null or empty name, because matches rejects a query with no
            // criteria.
            DeviceSpec spec = findSpec(null, null, null, name, null);
            return spec != null ? spec.type : null;
        }

        @Override
        public DeviceType fromAddress(String address) {
            DeviceSpec spec = findSpec(null, null, null, null, address);
            return spec != null ? spec.type : null;
        }
    };

    /**
     * Describes one device model; the private constructor limits creation to DeviceRegistry's
     * table.
     */
    public static class DeviceSpec {
        public final DeviceType type;
        public final UUID characteristic;
        public final UUID service;
        public final String[] names;
        public final String namePrefix;
        final String[] macPrefixes;

        private DeviceSpec(DeviceType type, UUID characteristic, UUID service, String[] names, String namePrefix, String[] macPrefixes) {
            this.type = type;
            this.characteristic = characteristic;
            this.service = service;
            this.names = names;
            this.namePrefix = namePrefix;
            this.macPrefixes = macPrefixes;
        }

        public boolean matches(DeviceType type, UUID characteristic, UUID service, String deviceName, String macAddress) {
            // A query with no criteria at all matches nothing rather than everything.
            if(type == null && characteristic == null && service == null && TextUtils.isEmpty(deviceName) && TextUtils.isEmpty(macAddress))
                return false;
            // An explicit type takes precedence, and the characteristic argument is then ignored.
            // Without a type, a given characteristic must equal this spec's, so specs with a null
            // characteristic, such as Q69, match only queries that pass none.
            boolean matchesType = type != null ? this.type.equals(type) : (characteristic == null || characteristic.equals(this.characteristic));
            // Every table entry has a non-null service, which this call relies on.
            boolean matchesService = service == null || this.service.equals(service);
            boolean matchesName = true;
            // Names are compared by exact, case-sensitive equality against both the names list and
            // namePrefix. An empty deviceName still counts as given: it equals the HRM entry's
            // empty namePrefix, so an empty name with an address starting 00:18:8C:30 matches HRM.
            if(deviceName != null) {
                matchesName = false;
                for(String name : names) {
                    if(matchesName = name.equals(deviceName))
                        break;
                }
                matchesName = matchesName || deviceName.equals(namePrefix);
            }
            boolean matchesMac = true;
            // Prefixes use uppercase hex, and startsWith is case-sensitive, so lowercase address
            // strings match no prefix.
            if(macAddress != null) {
                matchesMac = false;
                for(String prefix : macPrefixes) {
                    if (macAddress.startsWith(prefix)) {
                        matchesMac = true;
                        break;
                    }
                }
            }
            return matchesType && matchesService && matchesName && matchesMac;
        }
    }
}
