/*
 * Wraps a Bluetooth LE peripheral with its address, a display name, a resolved DeviceType, signal
 * and battery readings, optional profile info and a map of ad hoc extras. Building from an address
 * looks up the platform BluetoothDevice through the default adapter. It then picks a type from
 * DeviceRegistry by name and address. Equality and hashing go only through getAddress, so two
 * instances for the same address are interchangeable in sets and maps. Instances travel as
 * Parcelables, where writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.pelvador.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.utils.AppUtils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

public class BleDevice implements Parcelable {

    private static final String TAG = BleDevice.class.getSimpleName();

    /**
     * Fixed at construction; null when no registry spec matched the name or address.
     */
    public final DeviceType type;

    /** hidden BluetoothDevice methods for pairing/un-pairing, looked up by reflection */
    private static Method createBondMethod = AppUtils.findMethod(BluetoothDevice.class, "createBond", new Class[0]);
    private static Method removeBondMethod = AppUtils.findMethod(BluetoothDevice.class, "removeBond", new Class[0]);
    private static Method cancelBondMethod = AppUtils.findMethod(BluetoothDevice.class, "cancelBondProcess", new Class[0]);

    public int rssi;
    public int signal;
    public int battery;

    private final BluetoothDevice device;
    private final String address;

    private String name;
    private String alias;

    private BleDeviceInfo info;
    private int infoState = 0;

    private Map<String, Object> extras;  // place to store dynamic properties

    private BleDevice(BluetoothDevice device, String deviceAddress, String deviceName, DeviceType deviceType) {
        // Without a device object, the address is resolved through the default adapter. Any
        // exception there, for example no adapter or a malformed address, yields null, and the raw
        // address string is kept instead.
        this.device = device != null ? device : lookupDevice(deviceAddress);
        this.address = this.device != null ? this.device.getAddress() : deviceAddress;
        this.battery = -1;;
        // At least one identity is required: a found device or a non-empty address; otherwise
        // construction fails.
        if(this.device == null && TextUtils.isEmpty(this.address))
            throw new IllegalArgumentException("Specify explicit Bluetooth device info");
        if(deviceName != null)
            setName(deviceName);
        // Type resolution order when none is given: name and address together, otherwise by name
        // alone, then by address alone.
        if(deviceType == null) {
            DeviceRegistry.DeviceSpec spec;
            // Tests the parameter, not this.device, so a device found by lookupDevice does not
            // take this branch and type resolution falls to the registry searches below.
            if(device != null)
                deviceType = DeviceRegistry.resolver.fromDevice(device);
            else if((spec = DeviceRegistry.findSpec(null, null, null, deviceName, this.address)) != null)
                deviceType = spec.type;
            else if((deviceType = DeviceRegistry.resolver.fromName(deviceName)) == null)
                deviceType = DeviceRegistry.resolver.fromAddress(this.address);
        }
        // The address-range check in resolveType runs only when a device object was passed in, and
        // it may replace the name set above.
        this.type = device != null ? resolveType(device, deviceType) : deviceType;
    }

    public BleDevice(Parcel parcel) {
        this.device = BluetoothDevice.CREATOR.createFromParcel(parcel);
        this.signal = parcel.readInt();
        this.battery = parcel.readInt();
        int i = parcel.readInt();
        // A written -1 restores a null type; otherwise the ordinal indexes the enum, so the reader
        // must use the same constant order as the writer.
        this.type = i >= 0 ? DeviceType.values()[i] : null;
        boolean hasInfo = parcel.readInt() == 1;
        if(hasInfo)
            setInfo(new BleDeviceInfo(parcel));

        this.name = parcel.readString();
        this.alias = parcel.readString();
        this.address = parcel.readString();
        this.infoState = parcel.readInt();
    }

    public BleDevice(@NonNull String deviceAddress, @Nullable String deviceName) {
        this(null, deviceAddress, deviceName, null);
    }

    private DeviceType resolveType(BluetoothDevice d, DeviceType devType) {
        // Q77 and Q77HR share the address prefix 00:18:8C:54, so an address-only lookup yields
        // Q77; this range splits off the HR units. Example: 00:18:8C:54:02:01 parses to
        // 0x188C540201, the lower bound, and becomes Q77HR.
        if(DeviceType.Q77 == devType) {
            // Q77 units within this address range are SHR models
            long mac = BleUtils.parseMacAddress(d.getAddress());
            if(mac >= 0x188C540201L && mac <= 0x188C5415DFL) {
                devType = DeviceType.Q77HR;
                this.name = "Smartwatch SHR";
            }
        }
        return devType;
    }

    /**
     * Any exception from the platform call is swallowed and reported as an empty name, which
     * DeviceRegistry treats as no name.
     */
    public static String getDeviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (Exception ignore) {
            return "";
        }
    }

    private static BluetoothDevice lookupDevice(String address) {
        try {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } catch (Exception ignore) {
            return null;
        }
    }

    public String getName() {
        // An empty cached name is not kept as final: each call re-reads the device name until a
        // non-empty one arrives, and a null from the device is stored as an empty string.
        if(!TextUtils.isEmpty(this.name))
            return this.name;
        String name = device != null ? device.getName() : null;
        this.name = name != null ? name : "";
        return this.name;
    }

    public void setInfo(BleDeviceInfo info) {
        this.info = info;
        // Any newly assigned info, including null, restarts infoState at 0.
        infoState = 0;
        if(info != null)
            info.getDeviceName();
    }

    public void setName(String name) {
            this.name = name != null ? name : "";
    }

    public void putExtra(String key, Object value) {
        // Empty keys are ignored, and a null value removes the key instead of storing it. The map
        // is created only on the first real put.
        if (!TextUtils.isEmpty(key)) {
            if(value != null) {
                if(this.extras == null)
                    this.extras = new ArrayMap<>();
                this.extras.put(key, value);
            } else if(this.extras != null)
                this.extras.remove(key);
        }
    }

    public Object getExtra(String key) {
        return(this.extras != null ? this.extras.get(key) : null);
    }

    public String getAddress() {
        // A resolved device's address takes precedence over the string kept at construction;
        // equals, hashCode and toString all rely on this.
        return device != null ? device.getAddress() : address;
    }

    @Override
    public int describeContents() {

        return device.describeContents();
    }

    @Override
    public boolean equals(Object object) {
        return this==object ||
                object instanceof BleDevice && getAddress().equals(((BleDevice)object).getAddress());
    }

    @Override
    public int hashCode() {

        return getAddress().hashCode();
    }

    @Override
    public String toString() {

        return String.format(Locale.US, "{addr=%s, name=%s, type=%s, battery=%d}", getAddress(), getName(), type, battery);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must mirror the Parcel constructor: device, signal, battery, type ordinal, a
        // 1/0 flag followed by info when present, then name, alias, address and infoState.
        device.writeToParcel(parcel, flags);

        parcel.writeInt(signal);
        parcel.writeInt(battery);
        parcel.writeInt(type != null ? type.ordinal() : -1);
        parcel.writeInt(info != null ? 1 : 0);
        if(info != null)
            info.writeToParcel(parcel, 0);
        parcel.writeString(name);
        parcel.writeString(alias);
        parcel.writeString(address);
        parcel.writeInt(infoState);
    }

    /**
     * Both overrides delegate to the helpers, so reading goes through the Parcel constructor.
     */
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        public BleDevice readDevice(Parcel parcel) {
            return new BleDevice(parcel);
        }

        public BleDevice[] newDeviceArray(int size) {
            return new BleDevice[size];
        }

        @Override
        public BleDevice createFromParcel(Parcel source) {
            return readDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return newDeviceArray(size);
        }
    };
}
