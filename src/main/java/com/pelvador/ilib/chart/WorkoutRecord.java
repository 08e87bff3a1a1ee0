package com.pelvador.ilib.chart;

import android.content.Context;

import org.json.JSONObject;

/**
 * One workout of a user: start (epoch seconds), duration (seconds), kind (an index of
 * InspectAttr.WorkoutType), steps, calories and distance.
 */
public class WorkoutRecord {
	long workoutId;
	long time;
	long duration;
	int type;
	long steps;
	long calories;
	double distance;

	public long getWorkoutId() { return workoutId; }
	public void setWorkoutId(long id) { workoutId = id; }
	public long getTime() { return time; }
	public long getDuration() { return duration; }
	public int getType() { return type; }
	public long getSteps() { return steps; }
	public long getCalories() { return calories; }
	public double getDistance() { return distance; }

	/**
	 * Returns "" rather than null when a value cannot be put, e.g. a NaN or infinite distance,
	 * which JSONObject refuses.
	 */
	public static String toJson(Context context, WorkoutRecord workout) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("OS", "Android");
			// fromJson reads neither OS, ver nor id back.
			jobj.put("ver", 1);
			jobj.put("id", workout.workoutId);
			jobj.put("rectm", workout.time);
			jobj.put("dur", workout.duration);
			jobj.put("type", workout.type);
			jobj.put("stp", workout.steps);
			jobj.put("cal", workout.calories);
			jobj.put("dis", workout.distance);
		} catch (Exception e) {
			return "";
		}
		return jobj.toString();
	}

	/**
	 * Fills the given workout in place, keeping its id; false if the JSON cannot be parsed.
	 */
	public static boolean fromJson(WorkoutRecord workout, String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			// Missing keys read as 0, so a partial JSON still returns true.
			workout.time = jobj.optLong("rectm");
			workout.duration = jobj.optLong("dur");
			workout.type = jobj.optInt("type");
			workout.steps = jobj.optLong("stp");
			workout.calories = jobj.optLong("cal");
			// The default 0 replaces optDouble's NaN, so a missing distance stays finite and
			// toJson can still write it.
			workout.distance = jobj.optDouble("dis", 0);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
