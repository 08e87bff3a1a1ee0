package com.pelvador.ilib.network;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.pelvador.ilib.network.v2.XorMask;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Encodings of ids and data exchanged with the server, and facts about this device.
 */
public final class DeviceInfo {
    /**
     * URL-safe alphabet ('-' and '_'), one line, no '=' padding; decode must use the same flags.
     * E.g. "ab" encodes to "YWI".
     */
    private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private DeviceInfo() { }

    /** An id as a token of letters, digits, '-' and '_'. */
    public static String encode(String id) {
        return Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8), ID_FLAGS);
    }

    /** Data the server sends in the form encode gives. */
    public static byte[] decode(String data) {
        // Throws IllegalArgumentException on characters outside that alphabet, such as '+' or '/'.
        return Base64.decode(data, ID_FLAGS);
    }

    /** Base64 data with the given android.util.Base64 flags. */
    public static byte[] decodeBytes(String data, int flags) {
        return Base64.decode(data, flags);
    }

    /**
     * The whole stream as UTF-8 text; a masked body is unmasked first. A null stream reads as
     * empty.
     */
    public static String readString(InputStream is, boolean masked) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream; closing it is left to the caller.
            for (int n; (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        byte[] data = out.toByteArray();
        if (masked) {
            // The mask works on the raw bytes, so it is removed before the UTF-8 decoding.
            XorMask.xorInPlace(data, 0, data.length);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }

    /** A cache key as a file name: the hex MD5 of the key. */
    public static String toFileName(String key) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, so the name is always 32 characters.
                name.append(String.format(Locale.US, "%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The country of the device's locale, e.g. "TW". */
    public static String getRegion(Context context) {
        // Empty when the locale has no country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /** The device's maker, model and Android version. */
    public static String getInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
