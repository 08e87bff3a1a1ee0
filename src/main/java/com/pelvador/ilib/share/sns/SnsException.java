/*
 * Unchecked error that carries an integer errorCode beside the message. Login and request results
 * pass it back in their error field rather than throwing it.
 */
package com.pelvador.ilib.share.sns;

import java.util.Locale;

public class SnsException extends RuntimeException {
    public final int errorCode;

    /**
     * Code 0 is used when none is given, which includes the message-and-cause constructor.
     */
    public SnsException() {
        this(0);
    }

    public SnsException(int errorCode) {
        this.errorCode = errorCode;
    }

    public SnsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SnsException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SnsException(String message, Throwable cause) {
        this(0, message, cause);
    }

    /**
     * Formats with the device default locale; for example, code 3 with "Cancelled" gives
     * SnsException {error=3, details=Cancelled}.
     */
    public String toString() {
        return String.format(Locale.getDefault(), "SnsException {error=%d, details=%s}", errorCode,getMessage());
    }
}
