/*
 * Decodes a cadence notification: a flags byte, speed and cadence, then stride length and total
 * distance only when their flag bits are set. Fields that are absent hold -1, and parse returns
 * the offset just past the last field read so that subclasses can keep decoding from there.
 */
package com.pelvador.bluetooth.le.profile.cadence;

import com.pelvador.bluetooth.le.BleUtils;

public class CadenceMeasure implements Cloneable
{
	private static final String TAG = "a";

	private int flags;
	private float speed;
	private int cadence;
	private float strideLength = -1;
	private float totalDistance = -1;

	protected long timestamp;

	public int parse(byte[] data)
	{
		// Four bytes cover the fixed part: flags, a two-byte speed and a one-byte cadence.
		if (data == null || data.length < 4)
		{
			throw new RuntimeException("Bad length");
		}

		int offset = 0;

		flags = BleUtils.readUnsignedByte(data, offset++);
		int tmp = BleUtils.readUnsignedShort(data, offset);
		offset += 2;
		// Speed is in 1/256 units: a raw 640 gives 2.5.
		speed = (tmp / 256.f);

		tmp = BleUtils.readUnsignedByte(data, offset++);
		cadence = tmp;

		if (hasStrideLength())
		{
			tmp = BleUtils.readUnsignedShort(data, offset);
			offset += 2;
			// Hundredths, so a raw 175 gives 1.75; distance below is in tenths.
			strideLength = (tmp / 100.f);
		}
		else
			strideLength = -1;

		if (hasTotalDistance())
		{
			long lval = BleUtils.readUnsignedInt(data, offset);
			totalDistance = (lval / 10.f);
			offset += 4;
		}
		else
			totalDistance = -1;

		return offset;
	}

	public boolean isExtended()
	{
		return false;
	}

	protected boolean hasFlag(int f)
	{
		// True only when every bit of f is set, not just any of them.
		return (flags & f) == f;
	}

	public Object clone()
	{
		return copy();
	}

	public CadenceMeasure copy()
	{
		try
		{
			// A shallow copy is complete here because every field is a primitive.
			return (CadenceMeasure) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This should never happen
		}
		return null;
	}

	public boolean hasStrideLength()
	{
		return hasFlag(0x01);
	}

	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof CadenceMeasure)
		{
			CadenceMeasure _o = (CadenceMeasure) o;
			return (flags == _o.flags) //
					&& (speed == _o.speed) //
					&& (cadence == _o.cadence) //
					&& (strideLength == _o.strideLength) //
					&& (totalDistance == _o.totalDistance);
		}
		return false;
	}

	public boolean hasTotalDistance()
	{
		return hasFlag(0x02);
	}

	public int hashCode()
	{
		int result = 1;
		result = 31 * result + flags;
		// Floats are truncated to int, so equal values still hash alike.
		result = 31 * result + (int) speed;
		result = 31 * result + cadence;
		result = 31 * result + (int) strideLength;
		result = 31 * result + (int) totalDistance;
		return result;
	}

	public String toString()
	{
		return "{flags=0x" + Integer.toHexString(flags) + //
				", speed=" + speed + //
				", cadence=" + cadence + //
				", strideLength=" + strideLength + //
				", totalDistance=" + totalDistance + //
				"}";
	}
}
