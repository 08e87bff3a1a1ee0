/*
 * Holds seven optional description strings, an optional four-part version and a timestamp, and
 * moves them through an Android Parcel. writeToParcel and the Parcel constructor must keep the
 * same field order: the string array, a presence int, the four version ints when present, then the
 * timestamp. copy and clone reuse that pair to build a deep copy by writing to a temporary parcel
 * and reading it back.
 */
package com.pelvador.bluetooth.le.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class BleDeviceInfo implements Parcelable, Cloneable
{
	@SuppressWarnings("unused")
	private static final String TAG = "BleDeviceInfo";

	/**
	 * Fixed at seven slots; getString turns an unset slot into an empty string, and slot 5 holds
	 * the device name.
	 */
	private final String[] strings = new String[7];
	private DeviceVersion version;
	public long timestamp;

	public BleDeviceInfo()
	{
		timestamp = SystemClock.elapsedRealtime();
	}

	public BleDeviceInfo(Parcel in)
	{
		// Fills this existing seven-slot array, so the parcel must have been written from an array
		// of the same length, as writeToParcel does.
		in.readStringArray(strings);
		boolean hasVersion = in.readInt() == 1;
		if (hasVersion)
		{
			int t1 = in.readInt();
			int t2 = in.readInt();
			int t3 = in.readInt();
			int t4 = in.readInt();
			version = new DeviceVersion(t1, t2, t3, t4);
		}
		// The stored value is read only to consume it, then replaced, so a rebuilt instance
		// carries the time it was rebuilt.
		timestamp = in.readLong();
		timestamp = SystemClock.elapsedRealtime();
	}

	public BleDeviceInfo copy()
	{
		Parcel parcel = null;
		try
		{
			parcel = Parcel.obtain();
			// Rewinding after the write lets the creator read back the bytes just written; any
			// exception yields null, and the parcel is recycled either way.
			parcel.setDataPosition(0);
			writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			BleDeviceInfo newFromParcel = CREATOR.createFromParcel(parcel);
			return newFromParcel;
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			if (parcel != null)
				parcel.recycle();
		}
	}

	String getString(int idx)
	{
		return strings[idx] != null ? strings[idx] : "";
	}

	public String getDeviceName()
	{
		return getString(5);
	}

	public Object clone()
	{
		return copy();
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeStringArray(strings);
		dest.writeInt(version != null ? 1 : 0);
		if (version != null)
		{
			dest.writeInt(version.vidSource);
			dest.writeInt(version.vid);
			dest.writeInt(version.pid);
			dest.writeInt(version.version);
		}
		dest.writeLong(timestamp);
	}
	public static final Parcelable.Creator<BleDeviceInfo> CREATOR = new Parcelable.Creator<BleDeviceInfo>()
	{
		public BleDeviceInfo createFromParcel(Parcel in)
		{
			return new BleDeviceInfo(in);
		}

		public BleDeviceInfo[] newArray(int size)
		{
			return new BleDeviceInfo[size];
		}
	};

	public static class DeviceVersion
	{
		public final int vidSource;
		public final int vid;
		public final int pid;
		public final int version;

		DeviceVersion(int vidSource, int vid, int pid, int version)
		{
			this.vidSource = vidSource;
			this.vid = vid;
			this.pid = pid;
			this.version = version;
		}

		@Override
		public String toString()
		{
			return super.toString() + //
					" [vid_src=" + vidSource + //
					  ",vid=0x" + Integer.toHexString(vid) + //
					  ",pid=0x" + Integer.toHexString(pid) + //
					  ",ver=0x" + Integer.toHexString(version) + "]";
		}
	}
}
