package com.pelvador.icare.ui.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The health alert rules of each cared user, kept in default shared preferences under
 * MA_NOTIFY_SETTINGS as {uid: [rule, ...]}. A user without stored rules has the default ones. A
 * user's rules travel to and from the server as the text of a JSON array of rules, which is the
 * user's paired settings.
 */
public class NotifySettings {
    private static final String KEY = "MA_NOTIFY_SETTINGS";

    private final JSONObject rules = new JSONObject();

    /** Leaves every user with the default rules. */
    public static void saveDefaults(Context context) {
        // An empty object stores no user, so every user reads the default rules.
        save(context, new NotifySettings());
    }

    public static NotifySettings load(Context context) {
        NotifySettings settings = new NotifySettings();
        try {
            JSONObject json = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String uid = it.next();
                settings.rules.put(uid, json.get(uid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    public static void save(Context context, NotifySettings settings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background, but a load right after already sees the new text.
        prefs.edit().putString(KEY, settings.rules.toString()).apply();
    }

    /**
     * One rule of each type, all off: fewer than 1000 steps or 100 kcal, under 4 hours of sleep,
     * a heart rate above 120 or below 50, under 10 active minutes.
     */
    private static ArrayList<NotifyRule> defaultRules() {
        // Pairs of {greaterThan, lessThan} per type, -1 for unset; sleep is in hours and active
        // time in minutes. No flag is set, so all start off.
        long[][] bounds = {{-1, 1000}, {-1, 100}, {-1, 4}, {120, 50}, {-1, 10}};
        ArrayList<NotifyRule> list = new ArrayList<>();
        for (int type = 0; type < bounds.length; type++) {
            NotifyRule rule = new NotifyRule();
            rule.type = type;
            rule.greaterThan = bounds[type][0];
            rule.lessThan = bounds[type][1];
            list.add(rule);
        }
        return list;
    }

    /** The rules of a paired settings text, or null when the text holds none. */
    public ArrayList<NotifyRule> parseRules(String text) {
        try {
            JSONArray array = new JSONArray(text);
            ArrayList<NotifyRule> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                NotifyRule rule = new NotifyRule();
                // Each element is read as the text of one rule object; one bad rule rejects the
                // whole list.
                if (!rule.parseJson(array.getString(i)))
                    return null;
                list.add(rule);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public void putRules(long uid, ArrayList<NotifyRule> list) {
        try {
            // Goes through toText, so the stored form is the one parseRules reads back.
            rules.put(String.valueOf(uid), new JSONArray(toText(list)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The user's rules, or the default ones when none are stored. */
    public ArrayList<NotifyRule> getRules(long uid) {
        JSONArray array = rules.optJSONArray(String.valueOf(uid));
        ArrayList<NotifyRule> list = array != null ? parseRules(array.toString()) : null;
        // A stored list that fails to parse also gives the defaults; a stored empty array gives an
        // empty list.
        return list != null ? list : defaultRules();
    }

    /** The paired settings text of the rules, as parseRules reads it. */
    public static String toText(ArrayList<NotifyRule> list) {
        JSONArray array = new JSONArray();
        try {
            for (NotifyRule rule : list) {
                // A failing rule stops the loop; the rules before it are kept in the text.
                array.put(new JSONObject(rule.toJson()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}
