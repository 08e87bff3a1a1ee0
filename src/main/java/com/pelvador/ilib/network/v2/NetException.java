/*
 * Unchecked base exception for network errors.
 */
package com.pelvador.ilib.network.v2;

public class NetException extends RuntimeException {
	public NetException() {
		super();
	}

	public NetException(String message) {
		super(message);
	}

	public NetException(String message, Throwable cause) {
		// Appends the cause's message in parentheses when it has one, for example "fetch failed
		// (timeout)"; a null cause throws NullPointerException.
		super(message + ((cause.getMessage() != null) ? " (" + cause.getMessage() + ")" : ""), cause);
	}
}
