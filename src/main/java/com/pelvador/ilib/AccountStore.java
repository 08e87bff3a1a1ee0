package com.pelvador.ilib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvador.ilib.messaging.PushMessage;
import com.pelvador.ilib.network.v2.XorMask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The carer's server account, kept in preferences as one JSON object.
 */
public class AccountStore {
    private static final String PREFS = "com.pelvador.ilib.AccountStore";
    private static final String KEY_ACCOUNT = "account";

    /**
     * The shared instance. Only getInstance, save and reset set it, each under the class lock.
     */
    private static AccountStore current;

    /** The account's server uid as a decimal string; "" before a login. */
    public String userId = "";
    /** The account's display name. */
    public String userName = "";
    /** 0 female, 1 male, -1 unknown. */
    public int gender = -1;
    /** Where the account's picture is on the server; "" for none. */
    public String avatarUrl = "";
    /** 1 e-mail, 2 Facebook, 3 Google, 4 quick account; 0 before a login. */
    public int accountType;
    /** The e-mail an e-mail account logs in with. */
    public String email = "";
    /** The password of that login, Base64-encoded. */
    public String encodedName = "";
    /** A quick account's own login name and password, as the server gave them. */
    public String savedEmail = "";
    public String savedName = "";
    /** The Facebook or Google user id of an account of those kinds, or linked to a quick account. */
    public String snsId = "";
    public int status;
    public String statusMessage = "";
    /** The sharing permission bits. */
    public int detailFlags;
    public String emergencyName = "";
    public String emergencyRelation = "";
    public String emergencyPhone = "";
    public String emergencyEmail = "";

    /** The stored account, read once and then shared. */
    public static synchronized AccountStore getInstance(Context context) {
        // Preferences are read only the first time. Later calls return the same object, so a
        // change to its fields is seen by every holder until save or reset replaces it.
        if (current == null) {
            current = load(context);
        }
        return current;
    }

    /** Whether an account has logged in, which gives it a server uid. */
    public boolean isLoggedIn() {
        // Depends only on userId. The other fields can hold values while this is false.
        return !userId.isEmpty();
    }

    /** A fresh copy of the stored account, for a caller to change and save. */
    public static AccountStore load(Context context) {
        AccountStore store = new AccountStore();
        try {
            // A missing entry reads as "{}" and gives an empty account. An entry that cannot be
            // parsed leaves every field at its default.
            JSONObject json = new JSONObject(prefs(context).getString(KEY_ACCOUNT, "{}"));
            store.userId = json.optString("userId");
            store.userName = json.optString("userName");
            // Gender defaults to -1 (unknown) when the key is missing. The other ints default to
            // 0.
            store.gender = json.optInt("gender", -1);
            store.avatarUrl = json.optString("avatarUrl");
            store.accountType = json.optInt("accountType");
            store.email = json.optString("email");
            store.encodedName = json.optString("encodedName");
            store.savedEmail = json.optString("savedEmail");
            store.savedName = json.optString("savedName");
            store.snsId = json.optString("snsId");
            store.status = json.optInt("status");
            store.statusMessage = json.optString("statusMessage");
            store.detailFlags = json.optInt("detailFlags");
            store.emergencyName = json.optString("emergencyName");
            store.emergencyRelation = json.optString("emergencyRelation");
            store.emergencyPhone = json.optString("emergencyPhone");
            store.emergencyEmail = json.optString("emergencyEmail");
        } catch (Exception ignored) {
        }
        return store;
    }

    public static synchronized void save(Context context, AccountStore store) {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", store.userId);
            json.put("userName", store.userName);
            json.put("gender", store.gender);
            json.put("avatarUrl", store.avatarUrl);
            json.put("accountType", store.accountType);
            json.put("email", store.email);
            json.put("encodedName", store.encodedName);
            json.put("savedEmail", store.savedEmail);
            json.put("savedName", store.savedName);
            json.put("snsId", store.snsId);
            json.put("status", store.status);
            json.put("statusMessage", store.statusMessage);
            json.put("detailFlags", store.detailFlags);
            json.put("emergencyName", store.emergencyName);
            json.put("emergencyRelation", store.emergencyRelation);
            json.put("emergencyPhone", store.emergencyPhone);
            json.put("emergencyEmail", store.emergencyEmail);
            // apply writes in the background, so a read of the preferences right after may still
            // see the old entry.
            prefs(context).edit().putString(KEY_ACCOUNT, json.toString()).apply();
        } catch (Exception ignored) {
        }
        // The saved object becomes the shared instance even if writing failed, so getInstance then
        // returns the caller's own object.
        current = store;
    }

    /** The gender of a code of PalStickerCache.genderToInt: 0 female, 1 male, else unknown. */
    public static XorMask.Gender toGender(int gender) {
        // For example, 0 gives FEMALE, 1 gives MALE, and -1 or 7 give UNKNOWN.
        return gender == 0 ? XorMask.Gender.FEMALE : gender == 1 ? XorMask.Gender.MALE : XorMask.Gender.UNKNOWN;
    }

    /**
     * Forgets the signed-in account: the shared instance becomes an empty account;
     * {@code clearStored} also removes the stored copy.
     */
    public static synchronized void reset(Context context, boolean clearStored) {
        // Without clearStored, the next process start reads the stored account again, because
        // getInstance loads it from preferences.
        current = new AccountStore();
        if (clearStored) {
            prefs(context).edit().remove(KEY_ACCOUNT).apply();
        }
    }

    /**
     * Hands a push on to the part of the app that waits for it: a reply of a cared person's band
     * monitor ("@indicator/icu/mon") as the local broadcast "ACTION_ICU_MON_ACK", an event of a
     * cared person ("@indicator/icu/event", BroadcastExtras carrying the event's SyncRecord) as the
     * broadcast "com.pelvador.icare.from.ilife". Command replies reach their screens through
     * GcmReceiver.
     */
    public static void handlePushMessage(Context context, PushMessage msg) {
        String topic = msg.getData().get("topic");
        // Pushes of any other topic are dropped without notice.
        if ("@indicator/icu/mon".equals(topic)) {
            // A local broadcast reaches only receivers in this process.
            Intent intent = new Intent("ACTION_ICU_MON_ACK").putExtra("gcm-content", msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if ("@indicator/icu/event".equals(topic)) {
            // parse throws IllegalArgumentException for an app message that is not JSON. It is not
            // caught here, so it reaches the caller.
            BroadcastExtras extras = BroadcastExtras.parse(context, msg.getAppMessage());
            // setPackage limits delivery to receivers of this app.
            Intent intent = new Intent("com.pelvador.icare.from.ilife").setPackage(context.getPackageName());
            intent.putExtra("KEY_USER_FP_MESSAGE", msg.getAppMessage());
            intent.putExtra("MA_USER_EVENT_DATA", extras.message);
            context.sendBroadcast(intent);
        }
    }

    /**
     * A message from one user to others, sent through the server as a push and serialized as
     * JSON: its time (seconds), sender (uid, name, gender, avatar), recipients' uids, the message
     * text and the action it asks for.
     */
    public static class BroadcastExtras {
        public static final int TYPE_COMMAND = 1;

        public long time;
        public String fromUid;
        public List<String> toUids = new ArrayList<>();
        public String fromName;
        public int gender;
        public String avatarUrl;
        public String message;
        public String action;
        public int messageType;

        public BroadcastExtras(long time, String fromUid, String toUid, String fromName, int gender,
                               String avatarUrl, String message, String action) {
            this.time = time;
            this.fromUid = fromUid;
            // The given recipient is added even when it is null. parse relies on this and clears
            // it.
            this.toUids.add(toUid);
            this.fromName = fromName;
            this.gender = gender;
            this.avatarUrl = avatarUrl;
            this.message = message;
            this.action = action;
        }

        /** @throws IllegalArgumentException when text is no serialized BroadcastExtras */
        public static BroadcastExtras parse(Context context, String text) {
            try {
                JSONObject json = new JSONObject(text);
                BroadcastExtras extras = new BroadcastExtras(json.optLong("time"), json.optString("from_uid"),
                        null, json.optString("from_name"), json.optInt("gender", -1),
                        json.optString("avatar_url"), json.optString("message"), json.optString("action"));
                // Drops the null recipient the constructor added, so only the file's recipients
                // remain.
                extras.toUids.clear();
                JSONArray to = json.optJSONArray("to_uids");
                // A missing "to_uids" leaves the message with no recipients.
                for (int i = 0; to != null && i < to.length(); i++) extras.toUids.add(to.getString(i));
                // A missing type reads as 0, which is not TYPE_COMMAND.
                extras.messageType = json.optInt("type");
                return extras;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        public String serialize() {
            try {
                // The keys must match those parse reads, or a round trip loses fields.
                return new JSONObject().put("time", time).put("from_uid", fromUid).put("to_uids", new JSONArray(toUids))
                        .put("from_name", fromName).put("gender", gender).put("avatar_url", avatarUrl)
                        .put("message", message).put("action", action).put("type", messageType).toString();
            } catch (Exception e) {
                // A null result makes toJson send a data object without "message".
                return null;
            }
        }

        /** The request that sends this message as a push to its recipients. */
        public JSONObject toJson() {
            try {
                // The topic carries the action, e.g. action "x" gives "@indicator/ilife/x". The
                // message is nested as a JSON string, not as an object.
                JSONObject data = new JSONObject().put("topic", "@indicator/ilife/" + action).put("message", serialize());
                return new JSONObject().put("to_uids", new JSONArray(toUids)).put("data", data);
            } catch (Exception e) {
                return null;
            }
        }

        /** Where toJson is sent: null, the server's message path. */
        public String getRequestUrl() {
            return null;
        }
    }

    /**
     * A sticker of an account of one kind (accountType: 1 e-mail, 2 Facebook, 3 Google, 4 quick
     * account), kept by PalStickerCache under its kind's folder.
     */
    public static class AccountInfo {
        public String userId;
        public int groupId;
        public Bitmap sticker;

        public AccountInfo(String userId, int groupId, Bitmap sticker) {
            this.userId = userId;
            this.groupId = groupId;
            this.sticker = sticker;
        }

        /** The folder name of an account kind. */
        public static String groupIdToString(int groupId) {
            // For example, 2 gives "group_2".
            return "group_" + groupId;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so every caller reaches the same preference file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
