package com.pelvador.ilib.network.v2;

import android.graphics.Bitmap;

/**
 * The picture a NetImageRequest downloaded, null when it failed.
 */
public class NetImageResponse {
    private final Bitmap image;

    NetImageResponse(Bitmap image) {
        this.image = image;
    }

    /**
     * Null when the download or the decoding failed.
     */
    public Bitmap getImage() {
        return image;
    }
}
