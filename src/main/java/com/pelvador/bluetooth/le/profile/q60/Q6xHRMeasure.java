/*
 * Reads one heart-rate byte after everything Q60Measure parses; FACTORY2 builds this type the same
 * way the inherited FACTORY builds a Q60Measure.
 */
package com.pelvador.bluetooth.le.profile.q60;

import android.support.annotation.Keep;

import com.pelvador.bluetooth.le.BleUtils;

import java.util.Locale;

public class Q6xHRMeasure extends Q60Measure
{

	private int heartRate = -1;

	@Keep
	public Q6xHRMeasure()
	{
		this(0);
	}
	
	public Q6xHRMeasure(long timestamp) 
	{
		super(timestamp);
	}
	
	public int parse(byte[] data)
	{
		int offset = super.parse(data);

		int len = data.length - offset;
		// The byte is read only when one remains and isExtended holds, through cadence flag 0x80
		// or the extended block; otherwise heart rate becomes -1.
		if (len < 1 || !isExtended()) {
			heartRate = -1;
			return offset;
		}

		int hr = BleUtils.readUnsignedByte(data, offset++);
		// 255 means no reading and maps to the same -1 as the default.
		heartRate = hr != 255 ? hr : -1;
		
		return offset;
	}

	public int getHeartRate() {
		return heartRate;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof Q6xHRMeasure && super.equals(o) && heartRate == ((Q6xHRMeasure)o).heartRate);
	}

	@Override
	public int hashCode() {
		return (31 * super.hashCode()) + heartRate;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "{%s, heartRate=%d}", super.toString(), heartRate);
	}

	public static final Measures.Factory<Q6xHRMeasure> FACTORY2 = new Factory<Q6xHRMeasure>() {
		@Override
		public Q6xHRMeasure create(long timestamp, byte[] rawValue)
		{
			try
			{
				Q6xHRMeasure value = new Q6xHRMeasure(timestamp);
				value.parse(rawValue);
				return value;
			}
			catch (Exception e)
			{}
			return null;
		}
	};
}
