/*
 * Decodes a notification of up to twenty samples into Channel objects. The payload holds a flags
 * byte and a signed 16-bit base sample, and a 20-byte payload adds nineteen 7-bit signed deltas
 * that are read with BitReader. FACTORY runs the decoding and returns null for payloads it
 * rejects. Channel is an inner class, so each sample's time comes from the enclosing measure's
 * timestamp.
 */
package com.pelvador.bluetooth.le.profile.q60;

import com.pelvador.bluetooth.le.BleUtils;

import java.util.Arrays;
import java.util.Locale;

public class ChannelMeasure implements Measures
{
	private static final String TAG = "c";

	private int flags;
	private byte[] rawData = null;
	private int seq = -1;
	private int heartRate = -1;
	private long timestamp;
	private Channel[][] channels = new Channel[3][];

	public static final Measures.Factory<ChannelMeasure> FACTORY = new Factory<ChannelMeasure>() {
		private int parse(ChannelMeasure m, byte[] data) {
			// Only exactly 3 bytes or at least 20 are accepted; returning 0 makes create return
			// null.
			if (data.length < 20 && data.length != 3) return 0;

			m.flags = BleUtils.readUnsignedByte(data, 0);

			int t = BleUtils.readShort(data, 1);
			// An all-zero 3-byte payload is kept as it is and leaves every channel slot null.
			if (data.length == 3 && m.flags == 0x00 && t == 0)
			{
				m.rawData = data;
				return 3;
			}

			Channel[] channels = new Channel[20];
			channels[0] = m.new Channel(0, -t);
			// Only slot 0 of the three-slot array is filled here, so getChannel returns null for
			// indexes 1 and 2.
			m.channels[0] = channels;

			int len = data.length - 3;
			if (len >= 17)
			{
				// Remaining samples are 7-bit signed deltas after a 3-bit field
				BitReader reader = new BitReader(data, 24, len * 8);
				// The 17 bytes hold 136 bits: this 3-bit field, which is skipped, plus nineteen
				// 7-bit deltas.
				reader.readUnsignedInt(3);

				int or = 0;
				for (int i = 1; i < channels.length; i++)
				{
					// Deltas build a running total, so sample i is the base plus deltas 1 through
					// i, stored negated like sample 0.
					t += reader.readSignedInt(7);
					or |= t;
					channels[i] = m.new Channel(i, -t);
				}
				// or stays zero only when every running total from sample 1 onward is zero, and
				// then only the first 3 bytes are kept.
				m.rawData = Arrays.copyOf(data, or != 0 ? 20 : 3);
				return 20;
			}
			else
			{
				for (int i = 1; i < channels.length; i++) {
					channels[i] = m.new Channel(i, 0);
				}
				m.rawData = Arrays.copyOf(data, 3);
				return 3;
			}
		}

		@Override
		public ChannelMeasure create(long timestamp, byte[] rawValue)
		{
			ChannelMeasure value = new ChannelMeasure(timestamp);
			return parse(value, rawValue) > 0 ? value : null;
		}
	};

	public ChannelMeasure()
	{
		this(0);
	}

	public ChannelMeasure(long timestamp)
	{
		// 0 means use the current wall-clock time in milliseconds.
		this.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public Channel[] getChannel(int index)
	{
		if ((index < 0) || (index >= channels.length))
			return null;
		return channels[index];
	}

	public int getFlags()
	{
		return flags;
	}

	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof ChannelMeasure)
		{
			ChannelMeasure other = (ChannelMeasure) o;
			return (flags == other.flags) //
					&& (seq == other.seq) //
					&& (heartRate == other.heartRate) //
					&& (Arrays.deepEquals(channels, other.channels));
		}
		return false;
	}

	public int hashCode()
	{
		int result = flags;
		result = 31 * result + seq;
		result = 31 * result + heartRate + Arrays.deepHashCode(channels);
		return result;
	}

	public String toString()
	{
		String data = Arrays.deepToString(channels);
		return String.format(Locale.getDefault(), "{flags=0x%x, seq=%d, hr=%d, channels=%s}", flags, seq, heartRate, data);
	}

	public class Channel
	{
		final int index;
		final float value;

		Channel(int index, float value)
		{
			this.index = index;
			this.value = value;
		}

		public long getTime()
		{
			// Samples are 50 units apart, so sample 19 falls 950 after the measure's timestamp.
			return timestamp + 50 * this.index;
		}

		public float getValue()
		{
			return this.value;
		}

		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o instanceof Channel)
			{
				Channel other = (Channel) o;
				return (index == other.index) //
						&& (value == other.value);
			}
			return false;
		}

		public int hashCode()
		{
			return 31 * seq + (int) value;
		}

		public String toString()
		{
			return String.format(Locale.getDefault(), "{seq=%d, value=%f}", this.index, this.value);
		}
	}
}
