/*
 * Downloads an image off the main thread and hands the result to the listener. doInBackground
 * opens the URI as a URL and decodes the stream into a bitmap, and onPostExecute passes the
 * response on. Any exception while opening or decoding becomes a response holding null, as does a
 * stream BitmapFactory cannot decode, so the listener is called in every case.
 */
package com.pelvador.ilib.network.v2;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelvador.ilib.network.DeviceInfo;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a picture in the background; the listener gets the answer on the main thread, with no
 * image when the download failed.
 */
public class NetImageRequest extends AsyncTask<Void, Void, NetImageResponse> {
    public interface Listener {
        void onCompleted(NetImageResponse response);
    }

    private final Uri uri;
    private final Listener listener;

    public NetImageRequest(Uri uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    protected NetImageResponse doInBackground(Void... params) {
        InputStream in = null;
        try {
            in = new URL(uri.toString()).openStream();
            return new NetImageResponse(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            return new NetImageResponse(null);
        } finally {
            // in is still null here when openStream threw before it was assigned.
            DeviceInfo.closeQuietly(in);
        }
    }

    @Override
    protected void onPostExecute(NetImageResponse response) {
        listener.onCompleted(response);
    }
}
