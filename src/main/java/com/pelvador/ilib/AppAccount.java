package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvador.ilib.query.RecordSync;
import com.pelvador.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's record of the signed-in carer, kept in preferences: the cared users with their
 * devices, the push token, the dashboard style and units, and each cared user's band settings. A band's settings arrive from the
 * server as JSON: {"gender":"male"|"female", "age":n, "step_goal":steps, "calorie_goal":cal}.
 */
public class AppAccount {
    private static final String PREFS = "com.pelvador.ilib.AppAccount";
    private static final String KEY_CARED_ITEMS = "cared_items";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_SETTINGS = "settings_";
    private static final String KEY_STYLE = "style";
    private static final String KEY_UNITS = "units";
    private static final String KEY_CHART_INTERVAL = "chart_interval";

    private static final int DEFAULT_STEP_GOAL = 10000;
    /**
     * 300 kcal, written in the day's calorie unit (kcal * 1000).
     */
    private static final int DEFAULT_CALORIE_GOAL = 300 * 1000;
    private static final int DEFAULT_AGE = 30;

    private static AppAccount instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppAccount(Context context) {
        // The singleton lives as long as the process, so it keeps only the application context.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppAccount getInstance(Context context) {
        if (instance == null) {
            instance = new AppAccount(context);
        }
        return instance;
    }

    /** Forgets the previous account's cared users, push token and band settings. */
    public static void clear(Context context) {
        SharedPreferences prefs = getInstance(context).prefs;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // Style and units outlast a change of account. Every other key is removed, the chart
            // interval included.
            if (!key.equals(KEY_STYLE) && !key.equals(KEY_UNITS)) editor.remove(key);
        }
        editor.apply();
    }

    public List<MCare.HealthItem> getCaredItems() {
        List<MCare.HealthItem> items = new ArrayList<>();
        try {
            // A list that cannot be parsed gives an empty result. A failure part way through keeps
            // the items read before it. Entries that fromJson turns into null are skipped.
            JSONArray array = new JSONArray(prefs.getString(KEY_CARED_ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                MCare.HealthItem item = MCare.HealthItem.fromJson(null, array.getJSONObject(i));
                if (item != null) items.add(item);
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /** How many people the carer cares for. */
    public int getCurrentCount() {
        // Reads and parses the whole stored list on every call.
        return getCaredItems().size();
    }

    /** The carer's own display name, "" when unknown. */
    public String getPalName() {
        return AccountStore.getInstance(context).userName;
    }

    /** The name of this install's quick ("try it") account: the device's id. */
    public String getLoginName() {
        return AppUtils.getDeviceId(context);
    }

    public void saveCaredItems(List<MCare.HealthItem> items) {
        JSONArray array = new JSONArray();
        for (MCare.HealthItem item : items) {
            array.put(item.toJson(null, null));
        }
        prefs.edit().putString(KEY_CARED_ITEMS, array.toString()).apply();
    }

    /** @return the push token last uploaded, or "" */
    public String getFcmToken() {
        return prefs.getString(KEY_FCM_TOKEN, "");
    }

    /** @param token null forgets the token, so the next login uploads it again */
    public void setFcmToken(String token) {
        // A null token removes the key, so getFcmToken then returns "".
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    /** The dashboard style: 1 to 3, or 0 for the fourth. */
    public int getStyle() {
        return prefs.getInt(KEY_STYLE, 0);
    }

    public void setStyle(int style) {
        prefs.edit().putInt(KEY_STYLE, style).apply();
    }

    public boolean isMetric() {
        // Any stored value other than "imperial" counts as metric, including a missing one.
        return !"imperial".equals(prefs.getString(KEY_UNITS, "metric"));
    }

    /** @param units "metric" or "imperial" */
    public void setUnits(String units) {
        prefs.edit().putString(KEY_UNITS, units).apply();
    }

    /** The heart-rate chart's interval: an index into the inspect screen's interval choices. */
    public int getChartInterval() {
        return prefs.getInt(KEY_CHART_INTERVAL, 0);
    }

    public void setIntervalIndex(int index) {
        prefs.edit().putInt(KEY_CHART_INTERVAL, index).apply();
    }

    /** Keeps the band settings the server holds for the record's user. */
    public void add(RecordSync settings) {
        // Stored under "settings_" plus the target uid, as the raw bytes decoded with the platform
        // charset. It is parsed only when read.
        prefs.edit().putString(KEY_SETTINGS + settings.record.targetUser, new String(settings.record.data)).apply();
    }

    private JSONObject getSettings(long uid) {
        try {
            // Missing or unreadable settings give an empty object, so each getter falls back to
            // its default.
            return new JSONObject(prefs.getString(KEY_SETTINGS + uid, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public int getStepGoal(long uid) {
        return getSettings(uid).optInt("step_goal", DEFAULT_STEP_GOAL);
    }

    /** In calories, the unit of the day's calorie figures (kcal * 1000). */
    public int getCalorieGoal(long uid) {
        return getSettings(uid).optInt("calorie_goal", DEFAULT_CALORIE_GOAL);
    }

    /** "male", "female", or "" when unknown. */
    public String getGender(long uid) {
        return getSettings(uid).optString("gender");
    }

    public int getAge(long uid) {
        return getSettings(uid).optInt("age", DEFAULT_AGE);
    }
}
