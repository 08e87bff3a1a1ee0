/*
 * Holds a profile's count, limit, interval and bound, and converts them to and from a JSON object
 * with short keys; toJson writes the fields together with fixed OS and ver values, and fromJson
 * reads the same keys back into an existing instance.
 */
package com.pelvador.ilib.chart;

import android.content.Context;

import com.pelvador.ilib.AccountStore;

import org.json.JSONObject;

public class CountLimit {
	long ownerId;
	public short count;
	public int maxCount;
	public long profileId;
	public short intervalTime;
	public long bound;

	private static final String TAG = "c";

	/**
	 * Returns the JSON text, or an empty string when building it throws.
	 */
	public static String toJson(Context context, CountLimit countLimit)
	{
		if (context != null)
		{
			AccountStore.getInstance(context);
		}

		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("OS", "Android");
			jsonObject.put("ver", 1);
			jsonObject.put("id", countLimit.profileId);
			jsonObject.put("maxcnt", countLimit.maxCount);
			jsonObject.put("cnt", countLimit.count);
			jsonObject.put("inttm", countLimit.intervalTime);
			jsonObject.put("bound", countLimit.bound);

			String json = jsonObject.toString();

			return json;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Fills countLimit in place and returns false only when parsing throws. Missing keys take the
	 * opt defaults, which is 0 for every field except profileId, which keeps its current value:
	 * {"cnt":3} sets count to 3 and maxCount, intervalTime and bound to 0.
	 */
	public static boolean fromJson(CountLimit countLimit, String json)
	{
		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject(json);

			String trigger = "";
			try
			{
				trigger = jsonObject.getString("OS");
			}
			catch (Exception e)
			{

			}

			String userId = jsonObject.optString("usr");
			int version = jsonObject.optInt("ver");
			countLimit.profileId = jsonObject.optLong("id", countLimit.profileId);
			countLimit.maxCount = jsonObject.optInt("maxcnt");
			// The short cast keeps the low 16 bits, so a cnt of 70000 becomes 4464.
			countLimit.count = (short)jsonObject.optInt("cnt");
			countLimit.intervalTime = (short)jsonObject.optInt("inttm");
			countLimit.bound = jsonObject.optLong("bound");

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public CountLimit()
	{

	}
}
