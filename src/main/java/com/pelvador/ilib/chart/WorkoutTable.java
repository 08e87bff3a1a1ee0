package com.pelvador.ilib.chart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Class WorkoutTable lets table Workout to manage record operations; the row id is the workout id.
 * The window and mode arguments of the callers tell what asks; they select nothing here.
 */
class WorkoutTable extends DbTable {

	private final String tableName = "Workout";

	private SQLiteDatabase database;

	WorkoutTable(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	protected void createTable(SQLiteDatabase database) {
		// query reads columns by position (0 _id, then 2 StartTime through 7 Distance), so keep
		// this column order.
		database.execSQL("create table " + tableName + "(_id integer primary key autoincrement, TargetUser integer, StartTime integer, Duration integer, Type integer, Steps integer, Calories integer, Distance real);");
	}

	@Override
	protected void createIndex(SQLiteDatabase database) {
		// Not unique: several workouts may share a start time, and getWorkout then returns just
		// one of them.
		database.execSQL("CREATE INDEX " + tableName + "_INDEX ON " + tableName + " (TargetUser , StartTime);");
	}

	@Override
	protected void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	@Override
	protected void attachDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	private ArrayList<WorkoutRecord> query(String selection, String[] args) {
		ArrayList<WorkoutRecord> list = new ArrayList<WorkoutRecord>();
		Cursor cursor = database.query(tableName, null, selection, args, null, null, "StartTime ASC");
		while (cursor.moveToNext()) {
			WorkoutRecord w = new WorkoutRecord();
			w.workoutId = cursor.getLong(0);
			w.time = cursor.getLong(2);
			w.duration = cursor.getLong(3);
			w.type = cursor.getInt(4);
			w.steps = cursor.getLong(5);
			w.calories = cursor.getLong(6);
			w.distance = cursor.getDouble(7);
			list.add(w);
		}
		cursor.close();
		return list;
	}

	private WorkoutRecord first(ArrayList<WorkoutRecord> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns the id of the user's workout starting at the timestamp, adding an empty one when
	 * there is none.
	 */
	long getValue(long userId, long timestamp, int mode) {
		// The lookup is by start time, not by id.
		WorkoutRecord w = getWorkout(userId, timestamp);
		if (w != null)
			return w.workoutId;
		w = new WorkoutRecord();
		w.time = timestamp;
		// -1 matches no row, so saveWorkout inserts and sets the new id.
		w.workoutId = -1;
		// -1 when the insert fails.
		return saveWorkout(userId, w, mode) ? w.workoutId : -1;
	}

	/**
	 * Updates the row of the workout's id, or adds a row and sets the id when there is none.
	 */
	boolean saveWorkout(long userId, WorkoutRecord w, long window) {
		ContentValues cv = new ContentValues();
		cv.put("TargetUser", userId);
		cv.put("StartTime", w.time);
		cv.put("Duration", w.duration);
		cv.put("Type", w.type);
		cv.put("Steps", w.steps);
		cv.put("Calories", w.calories);
		cv.put("Distance", w.distance);
		// The update matches _id alone. An id with no row, e.g. -1 or a deleted one, updates
		// nothing and falls through to an insert, which assigns a fresh id rather than the given
		// one.
		if (database.update(tableName, cv, "_id = ?", args(w.workoutId)) == 1)
			return true;
		// insert gives -1 on failure, and that value is then kept as the id.
		w.workoutId = database.insert(tableName, null, cv);
		return w.workoutId != -1;
	}

	/**
	 * The user's workouts starting within the range, in time order.
	 */
	ArrayList<WorkoutRecord> queryRange(long userId, long start, long end, long window) {
		// Both ends are inclusive.
		return query("TargetUser = ? AND StartTime BETWEEN ? AND ?", args(userId, start, end));
	}

	WorkoutRecord getWorkout(long userId, long startTime) {
		return first(query("TargetUser = ? AND StartTime = ?", args(userId, startTime)));
	}

	WorkoutRecord getWorkoutById(long userId, long id) {
		return first(query("TargetUser = ? AND _id = ?", args(userId, id)));
	}

	boolean deleteById(long userId, long id) {
		// False when no row of this user has the id.
		return database.delete(tableName, "TargetUser = ? AND _id = ?", args(userId, id)) != 0;
	}

	/**
	 * Deletes the workouts of all users starting within the range.
	 */
	void clearRange(long start, long end) {
		database.delete(tableName, "StartTime BETWEEN ? AND ?", args(start, end));
	}

	void deleteByUser(long userId) {
		database.delete(tableName, "TargetUser = ?", args(userId));
	}
}
