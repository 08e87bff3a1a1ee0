/*
 * User record built by network requests. The constructors normalize their input so that userId and
 * name are never null, gender stays within -1 to 2, and extra is 0 for users without an ID. image,
 * email and locale stay mutable so they can be filled in later.
 */
package com.pelvador.ilib.share.sns;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class SnsUser {
    public static int createdCount;
    public static int loadedCount;
    public final int extra;
    public final int gender;
    public Bitmap image;
    public final String name;
    public final String userId;

    /**
     * Leaves the name empty and sets gender to -1.
     */
    public SnsUser(String userId, int extra) {
        this(userId, null, -1, extra);
    }

    public SnsUser(String userId, String name, int gender, int extra) {
        this.userId = userId == null ? "" : userId;
        this.name = name == null ? "" : name;
        // An out-of-range gender, such as 5 or -3, becomes -1.
        this.gender = (gender >= -1 && gender <= 2) ? gender : -1;
        // Example: new SnsUser(null, 7) stores userId "" and extra 0.
        this.extra = this.userId.length() == 0 ? 0 : extra;
    }

    public boolean hasUserId() {
        return !TextUtils.isEmpty(userId);
    }

    /**
     * The image is summarized as its width, height and byte count rather than printed.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{userId=");
        sb.append(userId);
        sb.append(", name=");
        sb.append(name);
        sb.append(", gender=");
        sb.append(gender);
        sb.append(", email=");
        sb.append(email);
        sb.append(", locale=");
        sb.append(locale);
        if (image != null) {
            sb.append(", image=");
            sb.append(String.format("(%d,%d) %d bytes", image.getWidth(), image.getHeight(), image.getByteCount()));
        } else {
            sb.append(", image=");
            sb.append(image);
        }
        sb.append("}");
        return sb.toString();
    }

    /* fields for non-final */
    public String email;

    public String locale;
}
