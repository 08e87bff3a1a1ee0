/*
 * Carries a push's string data through an Intent as a Parcelable. writeToParcel copies the map
 * into a Bundle, and CREATOR reads it back into a new HashMap, so the receiver gets its own copy.
 */
package com.pelvador.ilib.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One push: its data, where "topic" names its kind and "message" holds the app's payload.
 */
public class PushMessage implements Parcelable {
    private final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        // The map is kept as given, and getData returns that same map.
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getAppMessage() {
        return data.get("message");
    }

    @Override
    public String toString() {
        return data.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // A Bundle keeps no key order, so a map read back may iterate in a different order.
        for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        dest.writeBundle(bundle);
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            Bundle bundle = in.readBundle(PushMessage.class.getClassLoader());
            Map<String, String> data = new HashMap<>();
            for (String key : bundle.keySet()) data.put(key, bundle.getString(key));
            return new PushMessage(data);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
