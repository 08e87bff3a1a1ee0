/*
 * Defines the value types that move between JSON, Android Parcels and listener callbacks: a user
 * record, a health item that ties one user to a list of BLE devices, and an envelope with sender,
 * sequence and bit fields. Each `fromJson`/`toJson` pair takes an optional key: with a key, the
 * object sits nested under it, and without one the object is used directly. Any parse or build
 * failure returns null rather than throwing. All envelopes share one class-wide sequence counter,
 * guarded by the class lock, and the `createEnvelope` factories pass -1 so that each new envelope
 * takes the next number. Listeners receive these types through `CareListener`, and
 * `CareListenerAdapter` gives every callback an empty body.
 */
package com.pelvador.ilib;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.XorMask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MCare {
    /**
     * Base type whose equality and hash depend only on the owner, so two items with the same owner
     * uid compare equal here; subclasses add their own fields.
     */
    public static class Owned {
        public final User owner;

        public Owned(@NonNull User owner) {
            this.owner = owner;
        }

        @Override
        public boolean equals(Object o) {
            // `&&` binds tighter than `||`, so this is true for the same reference, or for any
            // `Owned` whose owner equals this one by uid.
            return this == o || o instanceof Owned && owner.equals(((Owned) o).owner);
        }

        @Override
        public int hashCode() {
            return owner.hashCode();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{owner=%s}", owner);
        }
    }

    /**
     * A user's identity is its uid alone; every other field is mutable profile data that `equals`
     * and `hashCode` ignore.
     */
    public static class User implements Parcelable {
        public final long uid;
        public String name;
        public String alias;
        public XorMask.Gender gender = XorMask.Gender.UNKNOWN;
        public String region;
        public String thumbUrl;
        /**
         * `Integer.MIN_VALUE` marks an unset time zone, and `fromJson` uses the same value when
         * "time_zone" is absent.
         */
        public int timeZone = Integer.MIN_VALUE;
        public long pairedTime;
        public String pairedSettings;
        public int capability;

        public User(long uid, String name) {
            this.uid = uid;
            this.name = name;
        }

        /**
         * Reads must follow exactly the order `writeToParcel` writes: uid, name, alias, gender
         * code, region, thumbUrl, timeZone, pairedTime, pairedSettings, capability.
         */
        public User(Parcel in) {
            uid = in.readLong();
            name = in.readString();
            alias = in.readString();
            gender = XorMask.Gender.fromCode(in.readString());
            region = in.readString();
            thumbUrl = in.readString();
            timeZone = in.readInt();
            pairedTime = in.readLong();
            pairedSettings = in.readString();
            capability = in.readInt();
        }

        /**
         * A missing "uid", or a non-object under the key, throws and yields null. Absent text
         * fields become empty strings through `optString`, except `pairedSettings`, which falls
         * back to null. Capability is not read here and stays 0.
         */
        public static User fromJson(@Nullable final String key, @NonNull JSONObject input) {
            try {
                final JSONObject json = TextUtils.isEmpty(key) ? input : input.getJSONObject(key);
                final User u = new User(json.getLong("uid"), json.optString("user_name"));
                u.alias = json.optString("alias");
                u.gender = XorMask.Gender.fromCode(json.optString("user_gender"));
                u.region = json.optString("region");
                u.thumbUrl = json.optString("thumb_url");
                // For example, {"uid":7} gives timeZone `Integer.MIN_VALUE` and pairedTime 0.
                u.timeZone = json.optInt("time_zone", Integer.MIN_VALUE);
                u.pairedTime = json.optLong("paired_time", 0);
                u.pairedSettings = json.optString("paired_settings", null);
                return u;
            } catch (Exception e) {
                return null;
            }
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel parcel) {
                return new User(parcel);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        public String describe(boolean detail) {
            return detail ?
                    String.format(Locale.US, "{uid=%d, name=%s, alias=%s, gender=%s, region=%s, tz=%d, pairedTime=%d}",
                            uid, name, alias, gender, region, timeZone, pairedTime) :
                    String.format(Locale.US, "{uid=%d, name=%s}", uid, name);
        }

        /**
         * A uid of -1 is the only value treated as invalid.
         */
        public boolean isValid() {
            return uid != -1;
        }

        /**
         * With a key, the fields go into `json` and the returned wrapper is {key: json}; with a
         * null `json`, a fresh object is used. Capability is not written, which matches
         * `fromJson`.
         */
        protected JSONObject toJson(final String key, JSONObject json) {
            try {
                if (json == null) {
                    json = new JSONObject();
                }
                JSONObject ret = json;
                if (!TextUtils.isEmpty(key)) {
                    ret = new JSONObject();
                    // The wrapper holds a reference to `json`, so the puts below still appear
                    // inside the returned object.
                    ret.put(key, json);
                }
                json.put("uid", uid);
                json.put("user_name", name);
                json.put("alias", alias);
                json.put("user_gender", gender == null ? null : gender.getCode());
                json.put("region", region);
                json.put("thumb_url", thumbUrl);
                json.put("time_zone", timeZone);
                json.put("paired_time", pairedTime);
                json.put("paired_settings", pairedSettings);
                return ret;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Returns null when no settings are stored, so callers must check the result before using
         * the bytes.
         */
        public byte[] getPairedSettingsBytes() {
            return !TextUtils.isEmpty(pairedSettings) ? DeviceInfo.decode(pairedSettings) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof User && ((User) o).uid == uid);
        }

        /**
         * Folds the 64-bit uid into an int, consistent with uid-only equality; uid 0x100000002
         * gives 1 ^ 2 = 3.
         */
        @Override
        public int hashCode() {
            return (int) (uid ^ (uid >>> 32));
        }

        @Override
        public String toString() {
            return describe(false);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(uid);
            parcel.writeString(name);
            parcel.writeString(alias);
            // A null gender is written as UNKNOWN's code, so the Parcel constructor always reads a
            // code string.
            parcel.writeString((gender != null ? gender : XorMask.Gender.UNKNOWN).getCode());
            parcel.writeString(region);
            parcel.writeString(thumbUrl);
            parcel.writeInt(timeZone);
            parcel.writeLong(pairedTime);
            parcel.writeString(pairedSettings);
            parcel.writeInt(capability);
        }
    }

    public static class HealthItem extends Owned {
        public final BleDevice[] devices;

        public HealthItem(@NonNull User u, @Nullable BleDevice[] devices) {
            super(u);
            // A null device array becomes empty, so `toJson`, `equals` and `toString` can iterate
            // without a null check.
            this.devices = devices == null ? new BleDevice[0] : devices;
        }

        public static HealthItem fromJson(@Nullable final String key, @NonNull JSONObject json) {
            try {
                json = TextUtils.isEmpty(key) ? json : json.getJSONObject(key);
                // The user object is nested under "user" inside the item's JSON.
                final User user = User.fromJson("user", json);
                final String ArrayKey = "devices";
                // A missing "devices" array throws, and the whole item then parses to null.
                final JSONArray array = json.getJSONArray(ArrayKey);
                final List<BleDevice> installed = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject deviceObj = array.getJSONObject(i);
                    final String name = deviceObj.getString("name");
                    final String addr = deviceObj.getString("addr");
                    final int capability = deviceObj.optInt("capability", 0);
                    // Every device writes its capability onto the one shared user, so the last
                    // device wins; devices with 3 then 5 leave `user.capability` at 5.
                    user.capability = capability;
                    final BleDevice d = new BleDevice(addr, name);
                    // All devices carry the same `User` instance as their owner extra.
                    d.putExtra("K_OWNER", user);
                    d.putExtra("K_CAPABILITY", capability);
                    installed.add(d);
                }
                return new HealthItem(user, installed.toArray(new BleDevice[0]));
            } catch (Exception e) {
                return null;
            }
        }

        public JSONObject toJson(@Nullable String key, @Nullable JSONObject json) {
            try {
                if (json == null) {
                    json = new JSONObject();
                }
                JSONObject ret = json;
                if (!TextUtils.isEmpty(key)) {
                    ret = new JSONObject();
                    ret.put(key, json);
                }
                final JSONArray array = new JSONArray();
                // `owner.toJson(null, null)` yields a flat user object with no wrapping key.
                json.put("user", owner.toJson(null, null));
                json.put("devices", array);
                for (BleDevice d : this.devices) {
                    final JSONObject deviceObj = new JSONObject();
                    deviceObj.put("name", d.getName());
                    deviceObj.put("addr", d.getAddress());
                    Object obj = d.getExtra("K_CAPABILITY");
                    // A capability extra that is absent or not an `Integer` is written as 0, the
                    // same default `fromJson` gives through `optInt`.
                    deviceObj.put("capability", obj instanceof Integer ? (int)obj : 0);
                    array.put(deviceObj);
                }
                return ret;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            // `super.equals` already requires an `Owned` with an equal owner; the `HealthItem`
            // check stops a plain `Owned` from matching, and the devices are compared element by
            // element.
            return this == o || (super.equals(o) && o instanceof HealthItem && Arrays.equals(this.devices, ((HealthItem)o).devices));
        }

        @Override
        public int hashCode() {
            return (super.hashCode() * 31) + Arrays.deepHashCode(this.devices);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{%s, devices=%s}", super.toString(), Arrays.toString(devices));
        }
    }

    public static class Envelope {
        public final long sequence;
        public final int monBits;
        public int flags;
        public int status;
        public int duration;
        public long sender;

        /**
         * Shared by all envelopes and starting at 0; it is read and changed only under the
         * `Envelope.class` lock.
         */
        private static long nextSequence = 0;

        private Envelope(long sender, long sequence, int monBits, int flags, int status, int duration) {
            // The lock makes read-and-increment atomic, so envelopes built on different threads
            // never get the same generated number. A non-negative sequence, such as one from JSON,
            // is kept and does not advance the counter.
            synchronized (Envelope.class) {
                // a negative sequence asks for the next generated one
                if (sequence < 0) {
                    sequence = nextSequence++;
                }
                this.sequence = sequence;
            }
            this.sender = sender;
            this.monBits = monBits;
            this.flags = flags;
            this.status = status;
            // Non-positive durations are stored as 0, so -5 becomes 0.
            this.duration = duration <= 0 ? 0 : duration;
        }

        /**
         * Both malformed JSON text and a failed `fromJson` give null.
         */
        public static Envelope fromJsonString(@Nullable final String key, @NonNull String jsonString) {
            try {
                return fromJson(key, new JSONObject(jsonString));
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * All six fields are required, and any missing one gives null. A negative "sequence" in
         * the input makes the constructor generate a fresh number instead.
         */
        public static Envelope fromJson(@Nullable final String key, @NonNull JSONObject input) {
            try {
                final JSONObject json = TextUtils.isEmpty(key) ? input : input.getJSONObject(key);
                final long sender = json.getLong("sender");
                final long sequence = json.getLong("sequence");
                final int monBits = json.getInt("monBits");
                final int flags = json.getInt("flags");
                final int status = json.getInt("status");
                final int duration = json.getInt("duration");
                return new Envelope(sender, sequence, monBits, flags, status, duration);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Uses the same key wrapping as `User.toJson`: the fields go into `json` and the return
         * value may be the wrapper.
         */
        public JSONObject toJson(@Nullable final String key, @Nullable JSONObject json) {
            try {
                if (json == null) {
                    json = new JSONObject();
                }
                JSONObject ret = json;
                if (!TextUtils.isEmpty(key)) {
                    ret = new JSONObject();
                    ret.put(key, json);
                }
                json.put("sender", sender);
                json.put("sequence", sequence);
                json.put("monBits", monBits);
                json.put("flags", flags);
                json.put("status", status);
                json.put("duration", duration);
                return ret;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        public String toString() {
            // `monBits` and `flags` are printed in hex, the other values in decimal.
            return String.format(Locale.US, "{sender=%d, sequence=%d, monBits=0x%x, flags=0x%x, status=%d, duration=%d}",
                    sender, sequence, monBits, flags, status, duration);
        }
    }

    /**
     * Callbacks that deliver user status and event envelopes, loaded user lists with an error
     * result, device events and data, and connection errors.
     */
    public interface CareListener {
        void onUserStatus(User user, int oldStatus, int status);
        void onUserEvent(User user, Envelope envelope);
        void onUsersLoaded(List<User> users, ApiError error);
        void onDeviceEvent(User user, BleDevice device, int status);
        void onError(MqttConnection.ConnectionState state, Throwable cause);
        void onDeviceData(User user, BleDevice device, Object[] extra);
    }

    /**
     * Gives every callback an empty body, so callers can override only the ones they need.
     */
    public static class CareListenerAdapter implements MCare.CareListener {
        @Override
        public void onUserStatus(User user, int oldStatus, int status) {}

        @Override
        public void onDeviceEvent(User user, BleDevice device, int status) {}

        @Override
        public void onDeviceData(User user, BleDevice device, Object[] extra) {}

        @Override
        public void onUserEvent(User user, Envelope envelope) {}

        @Override
        public void onError(MqttConnection.ConnectionState state, Throwable cause) {}

        @Override
        public void onUsersLoaded(List<User> users, ApiError error) {}
    }

    /**
     * Sender and sequence are both -1; the -1 sequence makes the constructor assign the next
     * counter value, and flags, status and duration start at 0.
     */
    public static Envelope createEnvelope(int mbs) {
        return new Envelope(-1, -1, mbs, 0, 0, 0);
    }

    /**
     * `ua` set to true sets flags to 1; otherwise flags is 0.
     */
    public static Envelope createEnvelope(int mbs, boolean ua) {
        return new Envelope(-1, -1, mbs, ua ? 1 : 0, 0, 0);
    }

    /**
     * The given user becomes the sender, the sequence is still generated, and a duration of zero
     * or less is stored as 0.
     */
    public static Envelope createEnvelope(long user, int mbs, int flags, int duration) {
        return new Envelope(user, -1, mbs, flags, 0, duration);
    }
}
