package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The carer's server account, kept in preferences as one JSON object.
 */
public class AccountStore {
    private static final String PREFS = "com.pelvador.ilib.AccountStore";
    private static final String KEY_ACCOUNT = "account";

    private static AccountStore current;

    /** The account's server uid as a decimal string; "" before a login. */
    public String userId = "";

    /** The stored account, read once and then shared. */
    public static synchronized AccountStore getInstance(Context context) {
        if (current == null) {
            current = load(context);
        }
        return current;
    }

    /** A fresh copy of the stored account, for a caller to change and save. */
    public static AccountStore load(Context context) {
        AccountStore store = new AccountStore();
        try {
            JSONObject json = new JSONObject(prefs(context).getString(KEY_ACCOUNT, "{}"));
            store.userId = json.optString("userId");
        } catch (Exception ignored) {
        }
        return store;
    }

    public static synchronized void save(Context context, AccountStore store) {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", store.userId);
            prefs(context).edit().putString(KEY_ACCOUNT, json.toString()).apply();
        } catch (Exception ignored) {
        }
        current = store;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
