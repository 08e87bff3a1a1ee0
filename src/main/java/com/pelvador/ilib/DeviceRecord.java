package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last known state of a cared user's band, kept in preferences per uid: its battery as a
 * percent snapped down to 0, 25, 50, 75 or 100, as the band last reported it.
 */
public class DeviceRecord {
    private static final String PREFS = "com.pelvador.ilib.DeviceRecord";

    /** Battery level: 0, 25, 50, 75 or 100. */
    public int percent;

    /** The stored state of the user's band, or null before the band reported one. */
    public static DeviceRecord load(Context context, long uid) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Tells "never reported" apart from a stored 0.
        if (!prefs.contains(String.valueOf(uid))) {
            return null;
        }
        DeviceRecord record = new DeviceRecord();
        record.percent = prefs.getInt(String.valueOf(uid), 0);
        return record;
    }

    /** Keeps a battery level the band reported; a negative level (unknown) is not kept. */
    public static void save(Context context, long uid, int battery) {
        if (battery < 0) {
            return;
        }
        // Caps the level at 100, then snaps it down to a multiple of 25. For example, 83 gives 75,
        // 24 gives 0 and 130 gives 100.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(String.valueOf(uid), Math.min(battery, 100) / 25 * 25).apply();
    }
}
