/*
 * Public entry point to the chart database: one lazily created instance that wraps a
 * DatabaseEngine and passes almost every call on to it, adjusting some arguments on the way. open
 * must come before any other call, since engine stays null until then. Each open should be matched
 * by a release, because a shared counter keeps the engine open until the last user releases it.
 * addSyncRecord also trims the event log so that it holds at most 100 records.
 */
package com.pelvador.ilib.chart;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

// 這邊才是用來操作後端資料庫的類別，不做顯示及執行緒相關的工作。
public class DatabaseManager {

    private final String tag = DatabaseManager.class.getSimpleName();
    /**
     * Example: two open calls and one release leave refCount at 1 with the database still open;
     * the second release closes it and resets the count to 0.
     */
    private static int refCount = 0;            // 已連線次數，關閉時不能影響到其他仍在連線的使用者。
    private DatabaseEngine engine = null;

    // ---- 將子資料表的方法公開出來 ----
    public long getDailyValue(long time, long type) {
        // Arguments go through by position, so time fills the engine's userId slot and type fills
        // its timestamp slot.
        return engine.getDailyValue(time, type);
    }

    public long getWorkoutValue(long time, long seqno, int type) {
        return engine.getWorkoutValue(time, seqno, type);
    }
    // -----------------------------------

    public long saveSyncRecord(SyncRecord data) {
        return engine.saveSyncRecord(data);
    }

    DailySummary getDailySummary(long userId, long recordId, long syncTime) {
        return engine.getDailySummary(userId, recordId, syncTime);
    }

    public ArrayList<ChartPoint> getChartPoints(long userId, int chartId, long startTime, long endTime) {
        return engine.getChartPoints(userId, chartId, startTime, endTime);
    }

    public ArrayList<DailySummary> getDailySummaries(long userId, long recordId, long startTime, long endTime) {
        return engine.getDailySummaries(userId, recordId, startTime, endTime);
    }

    public ArrayList<File> exportAll(long userId, long startTime, long endTime, boolean isDowngrade) {
        return engine.exportAll(userId, startTime, endTime, isDowngrade);
    }

    public void setProgressRange(int start, int end, ProgressListener listener) {
        engine.setProgressRange(start, end, listener);
    }

    void deleteUserData(long userId) {
        engine.deleteUserData(userId);
    } // deleteUserData

    public void open(Context context, StateListener listener) {
        // The first call builds and initializes the engine with this listener. Later calls only
        // swap in the new listener and send 110, the same final code initialize sends, so each
        // caller gets 110 once connected.
        refCount++;
        if (engine == null) {
            engine = new DatabaseEngine(context, listener);
            engine.initialize();
        } else {
            engine.setStateListener(listener);
            if(listener != null)
                listener.onStateChanged(110);
        }
    }

    public boolean replaceChartPoints(long userId, int chartId, ArrayList<ChartPoint> points) {
        return engine.replaceChartPoints(userId, chartId, points);
    }

    public boolean insertBlob(long userId, long blobTime, long blobType, byte[] blobData, boolean isDowngrade) {
        // This public form always stores -1 as the action index.
        return engine.insertBlob(userId, blobTime , -1L, blobType, blobData, isDowngrade);
    }

    public boolean insertRecord(long userId, long timestamp, CountLimit record) {
        return engine.insertRecord(userId, timestamp, record);
    }

    public boolean saveWorkout(long userId, long recordId, WorkoutRecord workout, long windowSize) {
        // The id is written into the caller's workout object before saving, so that object is
        // changed too.
        workout.setWorkoutId(recordId);
        return engine.saveWorkout(userId, workout, windowSize);
    }

    public boolean saveDailySummary(long userId, DailySummary summary) {
        // The summary's record id is passed in the engine's syncTime slot.
        return engine.saveDailySummary(userId, summary.getRecordId(), summary);
    }

    boolean saveReading(long userId, Reading reading) {
        return engine.saveReading(userId, reading);
    } // saveReading

    boolean exportDatabase(String outputPath) {
        return engine.exportDatabase(outputPath);
    }

    public boolean importFiles(ArrayList<File> files) {
        return engine.importFiles(files);
    }

    public long getChartSum(long userId, int chartId, long startTime, long endTime) {
        return engine.getChartSum(userId, chartId, startTime, endTime);
    }

    public DailySummary getDailySummaryById(long id) {
        return engine.getDailySummaryById(id);
    }

    public DailySummary getDailySummaryByTime(long userId, long syncTime) {
        return engine.getDailySummaryByTime(userId, syncTime);
    }

    public ArrayList<WorkoutRecord> queryWorkouts(long userId, long startTime, long endTime, long windowSize) {
        return engine.queryWorkouts(userId, startTime, endTime, windowSize);
    }

    public void release() {
        // release on an unopened manager does nothing. Only the call that brings refCount down
        // from 1 closes the database and drops the engine, so the next open builds a new one.
        if(refCount == 0)
            return;

        if(refCount > 1) {
            refCount--;
            return;
        }

        if (engine == null)
            return;

        // 關閉
        engine.closeDatabase();
        engine = null;
        refCount = 0;
    }

    public void addSyncRecord(SyncRecord record) {
        // 只保留  100 筆在資料庫中
        ArrayList<SyncRecord> items = engine.loadAllRecords();
        // loadAllRecords returns the newest first, so removing from the end drops the oldest. With
        // 102 stored, indices 101, 100 and 99 go, leaving 99, and the save below makes 100; with
        // fewer than 100 the loop is skipped.
        for(int i = items.size(); i >= 100; i--) {
            SyncRecord deleted = items.remove(i-1);
            engine.deleteEvent(deleted.getDbKey());
        }

        engine.saveSyncRecord(record);  // 只需要記錄最近的幾個即可
    }

    public boolean deleteBlobRange(long userId, long startTime, long endTime) {
        return engine.deleteBlobRange(userId, startTime, endTime);
    }

    boolean restoreDatabase(String inputPath) {
        return engine.restoreDatabase(inputPath);
    }

    public long getLastSyncTime() {
        return engine.getLastSyncTime();
    }

    public long getMinXValue(long userId) {
        return engine.getMinXValue(userId);
    }

    public ArrayList<BlobTable.BlobRecord> queryBlobs(long userId, long startTime, long endTime, long blobType) {
        return engine.queryBlobs(userId, startTime, endTime, blobType);
    }

    public void clearWorkoutRange(long startTime, long endTime) {
        engine.clearWorkoutRange(startTime, endTime);
    }

    public boolean deleteChartSeries(long userId, int chartType, long startTime, long endTime) {
        return engine.deleteChartSeries(userId, chartType, startTime, endTime);
    }

    public long getCount() {
        // Returns the engine's latest daily-summary time, not a row count.
        return engine.getLatestDailyTime();
    }

    public WorkoutRecord getWorkout(long userId, long timestamp) {
        return engine.getWorkout(userId, timestamp);
    }

    public ArrayList<ChartPoint> queryCombinedPoints(long userId, int chartType, long startTime, long endTime) {
        return engine.queryCombinedPoints(userId, chartType, startTime, endTime);
    }

    public boolean deleteEvent(long id) {
        return engine.deleteEvent(id);
    }

    public boolean deleteBlobsByType(long userId, long blobType, long startTime, long endTime) {
        return engine.deleteBlobsByType(userId, blobType, startTime, endTime);
    }

    public long sumCombinedValue(long userId, int chartType, long startTime, long endTime) {
        return engine.sumCombinedValue(userId, chartType, startTime, endTime);
    }

    public WorkoutRecord getWorkoutById(long userId, long timestamp) {
        return engine.getWorkoutById(userId, timestamp);
    }

    public boolean removeWorkout(long userId, long workoutId) {
        return engine.removeWorkout(userId, workoutId);
    }

    ArrayList<SyncRecord> getUnreadEvents() {
        // 0 is the ReadFlag value selected here, and markEventRead sets it to 1.
        return engine.getEventsByReadFlag(0);
    }

    boolean markEventRead(long id) {
        return engine.setEventReadFlag(id, 1);
    }

    long getEarliestWeightTime(long userId) {
        return engine.getEarliestWeightTime(userId);
    }

    boolean hasEntries(long userId) {
        // True whenever the earliest weight time isn't 0.
        return engine.getEarliestWeightTime(userId) != 0;
    }

    public CountLimit findChartRecord(long userId, long timestamp) {
        return engine.findChartRecord(userId, timestamp);
    }

    public ArrayList<SyncRecord> loadAllRecords() {
        return engine.loadAllRecords();
    }

    public ArrayList<SyncRecord> getEventsByTimeRange(long startTime, long endTime) {
        return engine.getEventsByTimeRange(startTime, endTime);
    }

    public void clearProgressListener() {
        engine.clearProgressListener();
    } // clearProgressListener

    Reading findWeightEntry(long userId, long timestamp) {
        return engine.findWeightEntry(userId, timestamp);
    }

    public BlobTable.BlobRecord findBlob(long userId, long timestamp) {
        return engine.findBlob(userId, timestamp);
    }

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; JVM class initialization creates it once, even when
         * several threads call at the same time.
         */
        private static final DatabaseManager INSTANCE = new DatabaseManager();
    }

    private DatabaseManager() {

    }

    public static DatabaseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

} // DatabaseManager
