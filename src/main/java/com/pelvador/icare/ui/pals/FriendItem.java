/*
 * Holds one friend's profile and pairing data and converts it between several forms. toJson and
 * fromJson use one shared set of keys for the local JSON string. fromServerObject reads a full
 * server profile, and updateFromJson reads a paired-list entry; these server shapes use different
 * keys. Parceling goes through the same JSON string: writeToParcel writes toJson's output and the
 * private Parcel constructor parses it back, so a key added to toJson must also be read in
 * fromJson and in that constructor. The public constructor gives every field a non-null default,
 * so anything a parser skips stays usable.
 */
package com.pelvador.icare.ui.pals;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendItem implements Parcelable {
    /**
     * -1 until a parser sets it; fromJson, updateFromJson and the Parcel constructor all require
     * it.
     */
    public long uid;
    public String userName;
    /**
     * Values the code assigns: 1 by default, 2 for an "fb" app account, 3 for "google", and 4 when
     * both quick credentials are non-empty.
     */
    public int accType;
    public String thirdPartyId;
    public int gender;
    public int sharingPermission;
    /**
     * Only fromJson and the Parcel constructor set this; neither server parser touches it, so
     * server-built items keep 1.
     */
    public int friendStatus;
    public String userPicUrl;
    public String userLng;
    public String alias;
    public String intro;
    public String personalUrl;
    public String region;
    public String quickAccount;
    public String quickPwd;
    /**
     * The three timestamps stay 0 whenever their key is absent, in every parser.
     */
    public long lastSyncTime;
    public long careTime;
    public long pairedTime;

    /**
     * Sets all eighteen fields so none is null; uid and gender use -1.
     */
    public FriendItem() {
        uid = -1;
        userName = "";
        accType = 1;
        thirdPartyId = "";
        gender = -1;
        sharingPermission = 0x17;
        friendStatus = 1;
        userPicUrl = "";
        userLng = "";
        alias = "";
        intro = "";
        personalUrl = "";
        region = "";
        quickAccount = "";
        quickPwd = "";
        lastSyncTime = 0;
        careTime = 0;
        pairedTime = 0;
    }

    /**
     * Parses the string written by toJson. The keys uid through userLng are required: if any is
     * missing or has the wrong type, the outer catch returns null instead of a half-filled item.
     */
    public static FriendItem fromJson(String json) {
        FriendItem friend = new FriendItem();
        try {
            JSONObject o = new JSONObject(json);
            if(o != null) {
                friend.uid = o.getLong("uid");
                friend.userName = o.getString("name");
                friend.accType = o.getInt("accType");
                friend.thirdPartyId = o.getString("thirdPartyId");
                friend.gender = o.getInt("gender");
                friend.sharingPermission = o.getInt("sharingPermission");
                friend.friendStatus = o.getInt("friend_status");
                friend.userPicUrl = o.getString("userPicUrl");
                friend.userLng = o.getString("userLng");
                // These four reads share one try, so the first missing key leaves it and every
                // later key in the block at its default. For example, if alias is missing, region
                // is kept but alias, intro and personalUrl stay empty.
                try {
                    friend.region = o.getString("region");
                    friend.alias = o.getString("alias");
                    friend.intro = o.getString("intro");
                    friend.personalUrl = o.getString("personalUrl");
                } catch (Exception e) {
                }
                // Same all-or-stop rule: if quickAccount is missing, quickPwd is not read either.
                try {
                    friend.quickAccount = o.getString("quickAccount");
                    friend.quickPwd = o.getString("quickPwd");
                } catch (Exception e) {
                }
                if (o.has("lastSyncTime")) {
                    friend.lastSyncTime = o.getLong("lastSyncTime");
                }
                if (o.has("care_time")) {
                    friend.careTime = o.getLong("care_time");
                }
                if (o.has("paired_time")) {
                    friend.pairedTime = o.getLong("paired_time");
                }
            }
            return friend;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each group of keys sits in its own try, so a missing or mistyped value costs only the rest
     * of its group, prints a stack trace and lets parsing go on. The settings object and app_lng
     * are read without has(), so when they are absent a trace is printed and the defaults are
     * kept.
     */
    public static FriendItem fromServerObject(JSONObject fri) {
        FriendItem friend = new FriendItem();
        // Base type; an app_type other than fb or google leaves it at 1.
        friend.accType = 1;
        try {
            if (fri.has("app_account")) {
                JSONObject account = fri.getJSONObject("app_account");
                String appType = account.getString("app_type");
                if (appType.equalsIgnoreCase("fb")) {
                    friend.accType = 2;
                } else if (appType.equalsIgnoreCase("google")) {
                    friend.accType = 3;
                }
                // Read after app_type, so if app_type is missing the exception also skips user_id
                // and thirdPartyId stays empty.
                friend.thirdPartyId = account.getString("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject settings = fri.getJSONObject("settings");
            friend.sharingPermission = settings.getInt("sharing_permission");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (fri.has("uid")) {
                friend.uid = fri.getLong("uid");
            }
            if (fri.has("user_gender")) {
                friend.gender = fri.getInt("user_gender");
            }
            if (fri.has("user_name")) {
                friend.userName = fri.getString("user_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Checked in order, and the last key present wins: thumb_url over user_thumb_url over
        // user_icon_url. An object with both user_icon_url and thumb_url ends with the thumb_url
        // value.
        try {
            if (fri.has("user_icon_url")) {
                friend.userPicUrl = fri.getString("user_icon_url");
            }
            if (fri.has("user_thumb_url")) {
                friend.userPicUrl = fri.getString("user_thumb_url");
            }
            if (fri.has("thumb_url")) {
                friend.userPicUrl = fri.getString("thumb_url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            friend.userLng = fri.getString("app_lng");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (fri.has("alias")) {
                friend.alias = fri.getString("alias");
            }
            if (fri.has("intro")) {
                friend.intro = fri.getString("intro");
            }
            if (fri.has("region")) {
                friend.region = fri.getString("region");
            }
            // The server's blog_url fills personalUrl.
            if (fri.has("blog_url")) {
                friend.personalUrl = fri.getString("blog_url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // value1 and value2 fill the quick account and quick password.
            if (fri.has("value1")) {
                friend.quickAccount = fri.getString("value1");
            }
            if (fri.has("value2")) {
                friend.quickPwd = fri.getString("value2");
            }

            // both quick credentials present: quick account type
            if (friend.quickAccount.length() > 0 &&
                    friend.quickPwd.length() > 0) {
                // This runs after the app_account block, so it overrides that type; a "fb" account
                // that also has both values ends as 4. If only one value is present, the earlier
                // type stays.
                friend.accType = 4;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(String.valueOf(friend.uid))) {
            friend = null;
        }
        return friend;
    }


    /**
     * Writes every field under the keys that fromJson and the Parcel constructor read back. Note
     * the mixed names: "name" for userName, and snake-case "friend_status", "care_time" and
     * "paired_time". Returns an empty string if JSON building fails.
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("uid", uid);
            o.put("name", userName);
            o.put("accType", accType);
            o.put("thirdPartyId", thirdPartyId);
            o.put("gender", gender);
            o.put("sharingPermission", sharingPermission);
            o.put("friend_status", friendStatus);
            o.put("userPicUrl", userPicUrl);  // user photo
            o.put("userLng", userLng);
            o.put("alias", alias);
            o.put("intro", intro);
            o.put("personalUrl", personalUrl);
            o.put("region", region);
            o.put("quickAccount", quickAccount);
            o.put("quickPwd", quickPwd);
            o.put("lastSyncTime", lastSyncTime);
            o.put("care_time", careTime);
            o.put("paired_time", pairedTime);
            // toString and writeToParcel both rely on this string.
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Applies one paired-list entry. uid, care_time and paired_time are required, and a missing
     * one returns false. Fields assigned before the failure stay changed: for example, uid and
     * userName are set and then a missing care_time returns false. Gender comes from "gender"
     * here, not "user_gender" as in fromServerObject, and the picture comes only from thumb_url.
     * FriendSyncTask keeps an item only when this returns true.
     */
    public boolean updateFromJson(JSONObject o) {
        if (o != null) {
            try {
                uid = o.getLong("uid");
                if (o.has("user_name")) {
                    userName = o.getString("user_name");
                }
                if (o.has("alias")) {
                    alias = o.getString("alias");
                }
                careTime = o.getLong("care_time");
                pairedTime = o.getLong("paired_time");
                if (o.has("thumb_url")) {
                    userPicUrl = o.getString("thumb_url");
                }
                if (o.has("gender")) {
                    gender = o.getInt("gender");
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Creator for unmarshalling the FriendItem object.
     */
    public static final Creator<FriendItem> CREATOR =
            new Creator<FriendItem>() {
                @Override
                public FriendItem createFromParcel(Parcel source) {
                    // Goes through the private constructor, which never throws; malformed data
                    // yields a partly filled item rather than an error.
                    return new FriendItem(source);
                }

                @Override
                public FriendItem[] newArray(int size) {
                    return new FriendItem[size];
                }
            };

    /**
     * Reads the JSON string written by writeToParcel. A missing required key stops parsing, and
     * the fields not yet read keep their Java defaults (null strings, 0) because the public
     * constructor does not run. The timestamps are optional and stay 0 when absent.
     */
    private FriendItem(Parcel source) {
        String json = source.readString();
        try {
            JSONObject o = new JSONObject(json);
            if(o != null) {
                uid = o.getLong("uid");
                userName = o.getString("name");
                accType = o.getInt("accType");
                thirdPartyId = o.getString("thirdPartyId");
                gender = o.getInt("gender");
                sharingPermission = o.getInt("sharingPermission");
                friendStatus = o.getInt("friend_status");
                userPicUrl = o.getString("userPicUrl");
                userLng = o.getString("userLng");
                // Unlike fromJson, these four are required here; a missing region leaves region
                // and the following fields at their Java defaults.
                region = o.getString("region");
                alias = o.getString("alias");
                intro = o.getString("intro");
                personalUrl = o.getString("personalUrl");
                if (o.has("quickAccount")) {
                    quickAccount = o.getString("quickAccount");
                }
                if (o.has("quickPwd")) {
                    quickPwd = o.getString("quickPwd");
                }
                if (o.has("lastSyncTime")) {
                    lastSyncTime = o.getLong("lastSyncTime");
                }
                if (o.has("care_time")) {
                    careTime = o.getLong("care_time");
                }
                if (o.has("paired_time")) {
                    pairedTime = o.getLong("paired_time");
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int describeContents() {
        // 0 because nothing but a string is written.
        return 0;
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object as one string; the Parcel constructor reads exactly one string,
        // so both sides must stay matched.
        dest.writeString(toJson());
    }
}
