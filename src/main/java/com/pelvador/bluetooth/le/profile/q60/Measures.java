/*
 * Declares the factory contract that turns a timestamp and raw bytes into a decoded measure.
 */
package com.pelvador.bluetooth.le.profile.q60;

public interface Measures
{
	public interface Factory<T>
	{
		T create(long timeStamp, byte[] data);
	}
}
