/*
 * Holds one day's step and calorie totals and caches them in default shared preferences as a JSON
 * string. save writes it through toString and load parses it back.
 */
package com.pelvador.icare.ui.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvador.icare.ui.UiUtils;

import org.json.JSONObject;

public class TodayInfo {
	public long dateTimeSec;
	public long steps;
	public long calories;
	public long diffCalories;
	
	public TodayInfo() {
		dateTimeSec = 0;
		steps = 0;
		calories = 0;
		diffCalories = 0;
	}
	
	/**
	 * A parse failure or a missing required field leaves dateTimeSec at -1, and fields read before
	 * the failure keep their values.
	 */
	public TodayInfo(String dataJson) {
		JSONObject root = null;
		try {
			root = new JSONObject(dataJson);
		} catch (Exception e) {
			dateTimeSec = -1;
			return;
		}
		
		if (root == null)
			return;

		try {
			dateTimeSec = root.getInt("dateTimeSec");
			steps = root.getInt("steps");
			calories = root.getInt("calories");
		} catch (Exception e) {
			dateTimeSec = -1;
			return;
		}
		
		try {
			// diff_calories is optional: if it is absent, the value stays 0 and the record is not
			// marked invalid.
			diffCalories = root.getInt("diff_calories");
		} catch (Exception e) { }
	}
	
	public static TodayInfo load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String todayInfoCached = prefs.getString("MA_KEY_TODAY_INFO_CACHE", "");
		
		TodayInfo w;
		if (todayInfoCached.length() > 0) {
			w = new TodayInfo(todayInfoCached);
			long now = System.currentTimeMillis() / 1000;
			// A cached record from another day keeps its totals but loses its calorie difference.
			// An empty cache gives an all-zero record.
			if (!UiUtils.isSameDay(w.dateTimeSec, now)) {
				w.diffCalories = 0;
			}
		} else
			w = new TodayInfo();
		
		return w;
	}
	
	public static void save(Context context, TodayInfo w) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("MA_KEY_TODAY_INFO_CACHE", w.toString()).commit();
	}
	
	@Override
	public String toString() {
		JSONObject root = new JSONObject();
		try {
			root.put("dateTimeSec", dateTimeSec);
			root.put("steps", steps);
			root.put("calories", calories);
			root.put("diff_calories", diffCalories);
		} catch (Exception e) {
			// An empty string here makes the next load return a default record.
			return "";
		}
		return root.toString();
	}
}
