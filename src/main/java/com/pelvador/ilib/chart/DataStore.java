/*
 * Front end over the DatabaseManager singleton and the RecordQuery and RecordSync helpers, giving
 * readings, daily summaries, chart points, blobs and workouts by user and time range. Most methods
 * just forward to one call. getRecordValue limits the requested day to the span from a cached
 * first day to today before looking up a row. importWeights turns a JSON array into per-day
 * entries through addEntry. All state is static and shared by every instance, and a non-null
 * context must be passed to the constructor at least once.
 */
package com.pelvador.ilib.chart;

import android.content.Context;

import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.query.RecordQuery;
import com.pelvador.ilib.query.RecordSync;
import com.pelvador.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStore {
	private final String TAG = DataStore.class.getSimpleName();
	/**
	 * Static, so a later construction with a null context can reuse the one stored earlier.
	 */
	private static Context context;
	private static long lastUpdate, lastTime;
	/**
	 * -1 means not yet computed; getRecordValue fills it on first use and resetCache clears it. It
	 * does not depend on the userId of later calls, so the value found for the first user is
	 * reused until the reset.
	 */
	private static int cachedFirstDay = -1;
	private static long lastQueryTime = -1;
	private static long lastSyncTime = -1;
	private static int today;
	
	private static Long zeroLong = new Long(0);
	private static Long zeroLong2 = new Long(0);
	private static Long zeroLong3 = new Long(0);
	
	
	private boolean storeEntry(long userId, Reading e) {
		return DatabaseManager.getInstance().saveReading(userId, e);
	}	
	
	public static void resetCache() {
		cachedFirstDay = -1;
	}
	
	private long getLatestTime() {
		return DatabaseManager.getInstance().getCount();
	}
	
	private Reading getEntry(long userId, long dayOf2012) {
		return DatabaseManager.getInstance().findWeightEntry(userId, dayOf2012);
	}
	
	/**
	 * Returns min(daysSince2012(latest), lastDay) when both are nonzero, daysSince2012(latest)
	 * when only latest is nonzero, lastDay when only lastDay is nonzero (latest 0, lastDay 500
	 * gives 500), and -1 when both are zero.
	 */
	private int getEarliestDay(long userId) {
		long lastDay = getLastValue(userId);
		long latest = getLatestTime();
		if (latest != 0 && lastDay != 0) {
			lastDay = Math.min(DateUtils.daysSince2012(latest), lastDay);
		} else if (latest != 0){
			return DateUtils.daysSince2012(latest);
		} else if (lastDay == 0) {
			return -1;
		}
		return (int) lastDay;
	}
	
	/**
	 * Returns the stored weight for the day, or -1 when the day is before the cached first day,
	 * after today, or has no entry.
	 */
	public int getRecordValue(long userId, int dayOf2012) {

		Reading ret = null;
		if (cachedFirstDay == -1) {
			// first call
			cachedFirstDay = getEarliestDay(userId);
		}
		today = DateUtils.daysSince2012( Calendar.getInstance().getTimeInMillis() / 1000);
		// -1 here means getEarliestDay found no data, so the allowed range shrinks to today alone.
		if (cachedFirstDay == -1) {
			// DB is empty
			cachedFirstDay = today;
		}
		if (dayOf2012 < cachedFirstDay) return -1;
		if (dayOf2012 > today) return -1;
		
		ret = getEntry(userId, dayOf2012);
		return ret != null ? ret.weight : -1;
	}
	
	public long getCorrectedValue(long userId, long begin,long end,int type) {
		return RecordQuery.queryValue(userId,DatabaseManager.getInstance(),begin,end,type);
	}
	
	public ArrayList<SyncRecord> getAllItems() {
		return DatabaseManager.getInstance().loadAllRecords();
	}
	
	public ArrayList<ChartPoint> getRecords(long userId, int type, long begin, long end) {
		return RecordQuery.queryRecords(userId,DatabaseManager.getInstance(),type,begin,end);
	}
	
	public ArrayList<SyncRecord> getItemsInRange(long begin,long end) {
		return DatabaseManager.getInstance().getEventsByTimeRange(begin,end);
	}
	
	public ArrayList<DailySummary> getRecordsByDay(long userId,long beginning,long ending,long type) {
		return RecordQuery.queryRecordsByDay(userId,DatabaseManager.getInstance(),beginning,ending,type);
	}
	
	DailySummary getFirstRecord(long userId,long type,long seconds) {
		return DatabaseManager.getInstance().getDailySummary(userId, type, seconds);
	}
	
	public DailySummary getRecord(long userId,long seconds,long type) {
		return RecordQuery.getFirstRecord(userId,DatabaseManager.getInstance(),seconds,type);
	}
	
	public ArrayList<ChartPoint> getRecordsFor(long userId,DailySummary item,int type) {
		return RecordQuery.queryRecordsFor(userId,DatabaseManager.getInstance(),item,type);
	}
	
	public void removeOlder(long timeLimit) {

		DatabaseManager.getInstance().deleteUserData(timeLimit);
	}
	
	/**
	 * Stores the application context taken from the argument; a null argument is accepted only if
	 * an earlier construction stored one, otherwise it throws RuntimeException.
	 */
	public DataStore(Context context) {
		
		if (context != null) {
			DataStore.context = context.getApplicationContext();
		} else {
			if (DataStore.context == null) {
				throw new RuntimeException("mContext can't be null");
			}
		}
	}
	
	
	public boolean addEntry(long userId, int weight, int daysSince2012) {
		
		Reading entry = new Reading(userId, daysSince2012, weight);
		
		return storeEntry(userId, entry);
	}
	
	public boolean saveBlob(long userId, long time,long type,byte[] content,boolean replace) {
		return DatabaseManager.getInstance().insertBlob(userId, time, type, content, replace);
	}
	
	public boolean saveRecord(long userId,DailySummary summary) {
		return DatabaseManager.getInstance().saveDailySummary(userId, summary);
	}
	
	public boolean importData(String json) {
		return DatabaseManager.getInstance().exportDatabase(json);
	}
	
	/**
	 * Reads ver, minDayID and weight_g; the weight at index i belongs to day minDayID + i, and
	 * days before the user's paired day are skipped. For example, with minDayID 100, three weights
	 * and paired day 101, only the second and third are stored, on days 101 and 102. A ver other
	 * than 1 stores nothing but still returns true; a JSON error returns false, and any entries
	 * already added remain.
	 */
	public boolean importWeights(long userId, String jsonString) {
		JSONObject weights;		
		
		boolean success = true;
		
		// Cutoff starts at the start of 2012 and becomes the pairedTime of the first cared item
		// whose owner uid equals userId.
		long startOfWeights = DateUtils.startOf2012();
		
		List<MCare.HealthItem> list = AppAccount.getInstance(context).getCaredItems();
		
		for (int i = 0; i < list.size(); i++) {
			MCare.User user = list.get(i).owner;
			if (user.uid == userId) {
				startOfWeights = user.pairedTime;
				break;
			}
		}
		
		try {
			weights = new JSONObject(jsonString);
			int ver = weights.getInt("ver");
			int minimumDaySince2012 = weights.getInt("minDayID");
			JSONArray jsWeights = weights.getJSONArray("weight_g");
			int len = jsWeights.length();
			
			if (ver == 1) {
				int startOfWeightsDaySince2012 = DateUtils.daysSince2012(startOfWeights);
				for (int i = 0; i < len; i++) {
					int currentDayInLoop = minimumDaySince2012 + i;
					int w = jsWeights.getInt(i);
					
					if (currentDayInLoop >= startOfWeightsDaySince2012) {
						// The addEntry result is ignored, so a failed save leaves success
						// unchanged.
						addEntry(userId, w, currentDayInLoop);
					}
					
				}
				
			}
			
			
		} catch (JSONException je) {
			je.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	public boolean deleteByName(String name) {
		return DatabaseManager.getInstance().restoreDatabase(name);
	}
	
	public CountLimit getSummary(long userId,long profileId) {
		return DatabaseManager.getInstance().findChartRecord(userId, profileId);
	}
	
	public ArrayList<SyncRecord> getItemList() {
		return DatabaseManager.getInstance().loadAllRecords();
	}
	
	public ArrayList<BlobTable.BlobRecord> getBlobs(long userId,long begin,long end,long type) {
		return DatabaseManager.getInstance().queryBlobs(userId, begin, end, type);
	}
	
	public boolean removeUser(long user) {
		return DatabaseManager.getInstance().deleteEvent(user);
	}
	
	public boolean isEntryPresent(long user) {
		return DatabaseManager.getInstance().hasEntries(user);
	}
	
	/**
	 * Converts the time in seconds to a day index and applies the same day limits as
	 * getRecordValue.
	 */
	public int getValueForTime(long userId, long time) {
		return getRecordValue(userId, DateUtils.daysSince2012(time));
	}
	
	public ArrayList<WorkoutRecord> getStats(long userId,long begin,long end) {
		// The type argument is fixed at 1.
		return DatabaseManager.getInstance().queryWorkouts(userId, begin, end, 1L);
	}
	
	public boolean removeRange(long userId,long begin,long end,long type) {
		return DatabaseManager.getInstance().deleteBlobsByType(userId, type, begin, end);
	}
	
	public long getLastValue(long userId) {
		return DatabaseManager.getInstance().getEarliestWeightTime(userId);
	}
	
public ArrayList<SortableRecord> getSamples(long userId,long start,long end) {
	return RecordSync.loadRecords(userId, DatabaseManager.getInstance(), 1, start, end);
}
}
