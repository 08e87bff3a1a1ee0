/*
 * Reads fixed-width unsigned or two's-complement fields from a byte array, most significant bit
 * first. The constructor copies the bytes that cover the requested range into a private buffer,
 * and each read moves a bit position forward through it, so fields must be read in the order they
 * were packed.
 */
package com.pelvador.bluetooth.le.profile.q60;

import java.util.Arrays;

public class BitReader
{

	public BitReader(byte[] data, int bitOffset, int bitLength)
	{
		checkRange(bitOffset, bitLength, data.length * 8);

		int offset = bitOffset / 8;
		int len = bytesForBits(bitLength);

		byte[] buffer = new byte[len];
		System.arraycopy(data, offset, buffer, 0, len);

		reset(buffer, bitLength, true);
	}

	// Mask selecting len bits starting at bit offset (counted from the most significant bit)
	private static byte maskOf(int offset, int len)
	{
		byte mask = (byte) (0xFF >>> offset);
		int hi = 8 - (offset + len);
		if (hi > 0)
			mask = (byte) (mask << hi);
		return mask;
	}

	//------------------------------------------------------------------------------------
	// Private data
	//------------------------------------------------------------------------------------

	private byte[] data;
	private int bitOffset;
	private int bitLength;
	private int bitPosition;

	// Interprets the lowest size bits of value as a two's complement number
	private static long signExtend(long value, int size)
	{
		// For size 7, a raw 127 has bit 64 set, 64 - (127 ^ 64) is 1, and the result is -1; a raw
		// 64 gives -64.
		long bit = 1 << (size - 1);
		if ((value & bit) != 0)
		{
			value = bit - (value ^ bit);
			value = -value;
		}
		return value;
	}

	private static void checkRange(int offset, int len, int size)
	{
		int endOffset = offset + len;
		// The OR is negative if any one value is, which also catches an end offset that overflowed
		// int.
		if ((offset | len | (endOffset) | (size - endOffset)) < 0)
			throw new IndexOutOfBoundsException("off=" + offset + ", len=" + len + " out of bounds (size=" + size + ")");
	}

	private void reset(byte[] data, int bitLength, boolean clearLeadingBits)
	{
		this.data = data;
		this.bitLength = bitLength;
		this.bitOffset = bitLength;
		this.bitPosition = 0;

		if (clearLeadingBits)
		{
			// When bitLength is not a whole number of bytes, this zeroes the bits past it in the
			// last buffer byte; with 12 bits, byte 1 keeps only its top 4 bits.
			int bitLen = bitOffset % 8;
			if (bitLen != 0)
			{
				int offset = bitOffset / 8;
				this.data[offset] = (byte) (this.data[offset] & maskOf(0, bitLen));
			}
		}
	}

	private static void checkBitCount(int length, int maxSize)
	{
		if (length < 0 || length > maxSize)
			throw new IllegalArgumentException("Bit length=" + length + " out " + "of range 0.." + maxSize);
	}

	private static int bytesForBits(int bitCount)
	{
		// Rounds up, so 17 bits need 3 bytes.
		return (bitCount / 8) + ((bitCount % 8) != 0 ? 1 : 0);
	}

	public int readSignedInt(int bitLen)
	{
		checkBitCount(bitLen, 32);
		return (int) readSigned(bitLen);
	}

	public int readUnsignedInt(int bitLen)
	{
		checkBitCount(bitLen, 32);
		return (int) readUnsigned(bitLen);
	}

	public long readSigned(int bitLen)
	{
		return signExtend(readUnsigned(bitLen), bitLen);
	}

	public long readUnsigned(int bitLen)
	{
		checkBitCount(bitLen, 64);

		long v = 0;
		int endPosition = bitPosition + bitLen;

		while (bitPosition < endPosition)
		{
			int offset = bitPosition / 8;
			int subOffset = bitPosition % 8;
			// Each pass takes at most the bits left in the current byte and shifts earlier bits
			// up, so a field that spans bytes is built high part first.
			int bitsToRead = Math.min(8 - subOffset, bitLen);
			int hi = 8 - (subOffset + bitLen);
			v = v << bitsToRead;
			v |= ((data[offset] & maskOf(subOffset, bitLen) & 0xFF) >>> Math.max(hi, 0)) & 0xFF;
			bitLen -= bitsToRead;
			bitPosition += bitsToRead;
		}

		return v;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality and hash use only the buffer contents, not the read position.
		return this == o || (o instanceof BitReader && Arrays.equals(data, ((BitReader) o).data));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(data);
	}
}
