package com.pelvador.ilib.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodings of ids and data exchanged with the server.
 */
public final class DeviceInfo {
    private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private DeviceInfo() { }

    /** An id as a token of letters, digits, '-' and '_'. */
    public static String encode(String id) {
        return Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8), ID_FLAGS);
    }

    /** Data the server sends in the form encode gives. */
    public static byte[] decode(String data) {
        return Base64.decode(data, ID_FLAGS);
    }
}
