/*
 * Extends the cadence decoding with an optional block that follows it: steps, a two-byte screen
 * word, then calories with a UV byte, and a trailing flags byte. parse runs the base parse first
 * and continues at the offset it returns. The block sets a marker bit in extFlags that isExtended
 * checks. getUiMode derives a mode from extFlags or the screen word and caches it until the next
 * parse that reads the block.
 */
package com.pelvador.bluetooth.le.profile.q60;

import android.support.annotation.Keep;

import com.pelvador.bluetooth.le.BleUtils;
import com.pelvador.bluetooth.le.profile.cadence.CadenceMeasure;

public class Q60Measure extends CadenceMeasure implements Measures
{
	//noinspection unused
	private static final String TAG2 = "Q60Measure";
	
	protected int extFlags;
	private long steps;
	private int calories;
	private float uv = -1;
	private int screen;
	private int stepsDelta;
	private int caloriesDelta;
	private int cachedUiMode = -1;

	public static final Measures.Factory<Q60Measure> FACTORY = new Factory<Q60Measure>()
	{
		@Override
		public Q60Measure create(long timestamp, byte[] rawValue)
		{
			try
			{
				// Any exception from parse, such as the base class rejecting fewer than 4 bytes,
				// makes the factory return null.
				Q60Measure value = new Q60Measure(timestamp);
				value.parse(rawValue);
				return value;
			}
			catch (Exception e)
			{}
			return null;
		}
	};

	@Keep
	public Q60Measure()
	{
		this(0);
	}

	public Q60Measure(long timestamp)
	{
		this.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
	}

	@Override
	public int parse(byte[] data)
	{
		int offset = super.parse(data);
		
		int len = data.length - offset;
		// With fewer than 6 bytes left, steps becomes 0 and every other field keeps its value.
		if (len < 6)
		{
			steps = 0;
			return offset;
		}

		steps = BleUtils.readUnsignedInt(data, offset);
		offset += 4;

		int lo = BleUtils.readUnsignedByte(data, offset++);
		int hi = BleUtils.readUnsignedByte(data, offset++);

		// Marks that the block was present; the trailing flags byte is OR-ed into the low bits
		// below.
		extFlags = 0x00800000;

		// Each byte adds 7 bits; their high bits become the 0x200 and 0x100 flags below.
		screen = ((lo & 0x7F) << 8) | (hi & 0x7F);
		cachedUiMode = -1;

		len -= 6;

		float value = 0;
		if (len >= 3)
		{
			// A raw 3 becomes 3000.
			calories = 1000 * BleUtils.readUnsignedShort(data, offset);
			offset += 2;
			value = BleUtils.readUnsignedByte(data, offset++);

			uv = value / 10.0f;

			len -= 3;
		}

		if (len >= 1)
		{
			extFlags |= (BleUtils.readUnsignedByte(data, offset++));
		}
		else
		{
			// Without the trailing byte, uv is the unscaled raw byte (25 stays 25.0 rather than
			// 2.5), or 0 when no calories block was read.
			uv = value;
		}

		if ((lo & 0x80) != 0)
			extFlags |= 0x00000200;
		if ((hi & 0x80) != 0)
			extFlags |= 0x00000100;

		if (lo == 0)
			extFlags |= 0x00000400;

		return offset;
	}

	@Override
	public boolean isExtended()
	{
		return hasFlag(0x80) || ((extFlags & 0x00800000) != 0);
	}

	public int getUiMode()
	{
		if (cachedUiMode == -1)
		{
			// Bits 5 to 7 of the trailing flags byte, so 0x60 gives mode 3.
			int mode = (extFlags & 0xE0) >> 5;
			if (mode == 0)
			{
				// Fall back to deriving the mode from the screen id
				switch (screen & 0xFF00)
				{
					case 0x0A00:
					{
						mode = 2;
						break;
					}

					case 0x0300:
					{
						mode = 1;
						break;
					}

					case 0x0500:
					{
						mode = 4;
						break;
					}

					case 0x0B00:
					{
						mode = 3;
						break;
					}
				}
			}

			cachedUiMode = mode;
		}
		return cachedUiMode;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof Q60Measure)
		{
			Q60Measure _o = (Q60Measure) o;
			// uv and the delta fields are left out, which matches hashCode.
			return super.equals(_o) && //
					(extFlags == _o.extFlags) //
					&& (steps == _o.steps) //
					&& (calories == _o.calories)//
					&& (screen == _o.screen);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + extFlags;
		result = 31 * result + (int) steps;
		result = 31 * result + calories;
		result = 31 * result + screen;
		return result;
	}

	@Override
	public String toString()
	{
		return "{" + super.toString() + //
				", extFlags=0x" + Integer.toHexString(extFlags) + //
				", steps=" + steps + " (+" + stepsDelta + ")" + //
				", calories=" + calories + " (+" + caloriesDelta + ")" + //
				", uv=" + uv + //
				", screen=0x" + Integer.toHexString(screen) + //
				", uiMode=" + getUiMode() + "" + //
				"}";
	}
}
