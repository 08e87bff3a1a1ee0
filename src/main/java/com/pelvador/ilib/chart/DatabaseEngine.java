/*
 * Stores and serves the chart library's health data in one SQLite database, split across nine
 * table objects that all share one connection. initialize() must run before any other call,
 * because it builds the helper, opens the writable database and creates the table objects, which
 * are null until then. Most methods pass straight through to one table. exportAll and importFiles
 * drive several tables in a fixed order and report progress within the range set by
 * setProgressRange. exportDatabase and restoreDatabase copy the raw database file, and
 * restoreDatabase then rebuilds the connection.
 */
package com.pelvador.ilib.chart;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

class DatabaseEngine {

    private final String TAG = DatabaseEngine.class.getSimpleName();
    private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    final int SIZE_TEST = 9;
    /**
     * Passed to DatabaseHelper as the schema version, so changing it makes the helper drop and
     * recreate every table on the next open, and stored rows are lost.
     */
    final int SIZE_DEFAULT = 9;
    /**
     * Gets 100 before and 110 after the database opens, and is also handed to DatabaseHelper,
     * which reports its own create, upgrade and downgrade codes between those two.
     */
    private StateListener stateListener = null;
    private DailySummaryTable dailySummaryTable;
    private ChartInfoTable chartInfoTable;
    private CombinedChartDao combinedChartDao;
    private ChartExInfoTable chartExInfoTable;
    private LoggerServiceDao loggerServiceDao;
    private EventLoggerDao eventLoggerDao;
    private WorkoutTable workoutTable;
    private WeightTable weightTable;
    private BlobTable blobTable;
    /**
     * The listener and range are set by setProgressRange; the range defaults to 0 and 0, so with
     * no range set every value passed to onProgress is 0.
     */
    private ProgressListener progressListener = null;
    private int progressStart = 0;
    private int progressEnd = 0;
    /**
     * These stream fields are reassigned by each file copy in exportDatabase and restoreDatabase.
     */
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    DatabaseEngine(Context context, StateListener listener) {
        this.context = context;
        stateListener = listener;
    }

    private void openDatabase(Context context) {
        // getWritableDatabase triggers the helper's onCreate, onUpgrade or onDowngrade when
        // needed, so the schema exists before the table objects below are built on the connection.
        dbHelper = new DatabaseHelper(context, "icareu_db_v01.db", null, SIZE_DEFAULT, stateListener);
        database = dbHelper.getWritableDatabase();

        // 上面完成了，才能來開啟次分類別。
        dailySummaryTable = new DailySummaryTable(database);
        chartInfoTable = new ChartInfoTable(database);
        combinedChartDao = new CombinedChartDao(database);
        chartExInfoTable = new ChartExInfoTable(database);
        loggerServiceDao = new LoggerServiceDao(database);
        eventLoggerDao = new EventLoggerDao(database);
        workoutTable = new WorkoutTable(database);
        weightTable = new WeightTable(database);
        blobTable = new BlobTable(database);
    }

    // 供檢查用，待修改
    private boolean isCancelled() {
        // Returns false, so every cancellation check in exportAll lets all its steps run.
        return false;
    }

    // 重新開啟
    private void reopenDatabase() {
        // Requires an earlier openDatabase, since it reuses dbHelper and the existing table
        // objects and only points each object at the new connection.
        database = dbHelper.getWritableDatabase();
        dailySummaryTable.attachDatabase(database);   // 反向處理，將目前的物件跟新給進來的資料庫掛勾。
        chartInfoTable.attachDatabase(database);
        combinedChartDao.attachDatabase(database);
        chartExInfoTable.attachDatabase(database);
        loggerServiceDao.attachDatabase(database);
        eventLoggerDao.attachDatabase(database);
        workoutTable.attachDatabase(database);
        weightTable.attachDatabase(database);
        blobTable.attachDatabase(database);
    }

    // ----------- 將次層表的方法放出來 -----------
    long getDailyValue(long userId, long timestamp) {
        return dailySummaryTable.getValue(userId, timestamp);
    }

    protected long getWorkoutValue(long userId, long timestamp, int promotion) {
        return workoutTable.getValue(userId, timestamp, promotion);
    }
    // --------------------------------------------

    long saveSyncRecord(SyncRecord data) {
        // eventLoggerDao.insert returns 0 when the row can't be inserted, so the record's key is 0
        // in that case; the key is stored on the object so that deleteEvent can later remove it by
        // getDbKey.
        long key = eventLoggerDao.insert(data);
        data.setDbKey(key);
        return key;
    }

    DailySummary getDailySummary(long userId, long recordId, long syncTime) {
        return dailySummaryTable.findSummary(userId, recordId, syncTime);
    }

    ArrayList<ChartPoint> getChartPoints(long userId, int seqno, long rangeStart, long rangeEnd) {
        return chartInfoTable.queryPointsByType(userId, seqno, rangeStart, rangeEnd);
    }

    protected ArrayList<DailySummary> getDailySummaries(long userId, long recordId, long rangeStart, long rangeEnd) {
        return dailySummaryTable.querySummariesByRecord(userId, recordId, rangeStart, rangeEnd);
    }

    ArrayList<File> exportAll(long userId, long startTime, long endTime, boolean isDowngrade) {
        // cache 目錄
        File cacheDir = context.getApplicationContext().getCacheDir();

        // 將資訊放在這
        ArrayList<File> files = new ArrayList<>();
        // The span is cut into sixteenths by integer division; with start 0 and end 100 the
        // interval is 6, and with summaries present the six checkpoints report 0, 6, 12, 18, 24
        // and 30. A span under 16 gives an interval of 0, so every report equals progressStart.
        int interval = (progressEnd - progressStart) / 16;
        int progress = progressStart;

        // Step 1.
        if(isCancelled())
            return files;
        if(progressListener != null)
            progressListener.onProgress(progress);
        progress += interval;

        // 將每日資料摘要輸出，ArrayList 會用來放其他人需要用到的資訊。
        ArrayList<DailySummary> summaries = dailySummaryTable.querySummariesByTime(userId, startTime, endTime);

        // 取得 app 的版本代號。
        String version;
        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "unknown";
        }

        files.addAll(dailySummaryTable.exportXml(userId, startTime, endTime, cacheDir, "Android", "3.0.0", version));
        // Steps 2 to 4 run only when summaries exist in the range. Otherwise progress advances
        // only at steps 1 and 5, so the reports in the example above are 0, 6 and 12.
        if (summaries.size() > 0) {
            // Step 2.
            if (isCancelled())
                return files;
            if (progressListener != null)
                progressListener.onProgress(progress);
            progress += interval;

            // 將每日摘要相關的資料輸出。
            files.addAll(chartExInfoTable.exportXml(summaries, cacheDir));

            // Step 3.
            if (isCancelled())
                return files;
            if (progressListener != null)
                progressListener.onProgress(progress);
            progress += interval;

            // 將圖表資料輸出，範圍往前 1 天。
            long chartStartTime = startTime - 86400;
            files.addAll(chartInfoTable.exportChartFiles(userId, chartStartTime, endTime, cacheDir));

            // Step 4.
            if (isCancelled())
                return files;
            if (progressListener != null)
                progressListener.onProgress(progress);
            progress += interval;

            // 將組合資料輸出。
            files.addAll(combinedChartDao.exportDays(userId, chartStartTime, endTime, cacheDir));
        }

        // Step 5.
        if (isCancelled())
            return files;
        if (progressListener != null)
            progressListener.onProgress(progress);
        progress += interval;

        // 體重資料
        files.addAll(weightTable.exportXml(userId, startTime, endTime, cacheDir, isDowngrade));

        // Step 6.
        if (isCancelled())
            return files;
        if (progressListener != null)
            progressListener.onProgress(progress);

        // Step 6 is the last, so progress isn't advanced after it; the list returned holds
        // whatever files the steps produced, all placed in the app's cache directory.
        files.addAll(blobTable.exportBlobs(userId, startTime, endTime, cacheDir));

        return files;
    }

    public void initialize() {
        // Codes 100 and 110 bracket openDatabase; any schema codes from DatabaseHelper arrive in
        // between.
        if(stateListener != null)
            stateListener.onStateChanged(100);
        openDatabase(context);
        if(stateListener != null)
            stateListener.onStateChanged(110);
    } // initialize

    // 設計進度提報機制
    void setProgressRange(int start, int end, ProgressListener listener) {
        // The range and listener stay in effect for every later exportAll and importFiles until
        // replaced; clearProgressListener removes only the listener, not the range.
        progressStart = start;
        progressEnd = end;
        progressListener = listener;
    } // setProgressRange

    void deleteUserData(long userId) {
        // 所有要關聯的都要刪除。
        dailySummaryTable.deleteByUser(userId);
        chartInfoTable.deleteByUser(userId);
        combinedChartDao.deleteByUser(userId);
        chartExInfoTable.deleteByUser(userId);
        workoutTable.deleteByUser(userId);
        weightTable.deleteByUser(userId);
        blobTable.deleteByUser(userId);
    } // deleteUserData

    void setStateListener(StateListener listener) {
        stateListener = listener;
    } // setStateListener

    boolean replaceChartPoints(long userId, int seqno, ArrayList<ChartPoint> points) {
        return chartInfoTable.replaceSeries(userId, seqno, points);
    } // replaceChartPoints

    boolean insertBlob(long userId, long actionTime, long actionIndex, long actionType, byte[] blobData, boolean isDowngrade) {
        // actionType is passed ahead of actionIndex to blobTable.insertBlob, the reverse of this
        // method's own parameter order.
        return blobTable.insertBlob(userId, actionTime, actionType, actionIndex, blobData, isDowngrade);
    } // insertBlob

    boolean insertRecord(long userId, long syncTime, CountLimit syncData) {
        return chartExInfoTable.insertRecord(userId, syncTime, syncData);
    } // insertRecord

    boolean saveDailySummary(long userId, long syncTime, DailySummary item) {
        return dailySummaryTable.saveSummary(userId, syncTime, item);
    } // saveDailySummary

    protected boolean saveWorkout(long userId, WorkoutRecord workout, long windowSize) {
        return workoutTable.saveWorkout(userId, workout, windowSize);
    } // saveWorkout

    boolean saveReading(long userId, Reading reading) {
        return weightTable.saveReading(userId, reading);
    } // saveReading

    boolean exportDatabase(String outputPath) {
        // Copies the live database file byte for byte through FileChannel.transferFrom from
        // position 0; FileOutputStream replaces any existing file at outputPath, and any
        // IOException gives false.
        String currentPath = context.getDatabasePath("icareu_db_v01.db").toString();

        try {
            inputStream = new FileInputStream(currentPath);
            outputStream = new FileOutputStream(outputPath);

            FileChannel source = inputStream.getChannel();
            FileChannel target = outputStream.getChannel();

            target.transferFrom(source, 0, source.size());
            source.close();
            target.close();
        } catch(IOException e){
            e.printStackTrace();
            return false;
        }

        return true;
    } // exportDatabase

    boolean importFiles(ArrayList<File> files) {
        // Step 1. 先確認這清單中包含一個可用的備份。
        // 找不到每日摘要檔案時，只匯入體重資料。
        Snapshot snapshot = null;
        // userId keeps -1 only when no daily-summary file is found, and in that case it is never
        // used.
        long userId = -1;
        boolean matched = false;
        for(File item : files) {
            if(!dailySummaryTable.isTargetFile(item))
                continue;

            snapshot = dailySummaryTable.readSnapshot(item);
            // An invalid snapshot returns before anything is deleted, so the stored data stays as
            // it was.
            if (!snapshot.valid)
                return false;
            userId = dailySummaryTable.readUserId(item);
            break;
        }

        if(snapshot != null && snapshot.valid) {
            // Step 如果有成功，就得把 DailySummary 取出來。
            ArrayList<DailySummary> summaries = dailySummaryTable.querySummariesByTime(userId, snapshot.startTime, snapshot.endTime);

            // Step 刪除範圍內的每日摘要。
            dailySummaryTable.deleteRange(snapshot.startTime, snapshot.endTime);

            // 將目標的資料清除。
            for(DailySummary summary : summaries) {
                chartExInfoTable.deleteRecord(summary.userId, summary.getRecordId());
            }

            // Chart Info Table 的範圍要往前 1 天。
            long chartStartTime = snapshot.startTime - 86400;

            chartInfoTable.deleteRange(chartStartTime, snapshot.endTime);
            eventLoggerDao.deleteByTimeRange(snapshot.startTime, snapshot.endTime);
            blobTable.deleteByTime(snapshot.startTime, snapshot.endTime);

            // Step 將檔案寫回。開始處理做匯入的事情。
            ArrayList<DailySummary> referenced = new ArrayList<>();
            // The step is scaled by 100 to keep the fraction: with start 0, end 50 and four files,
            // finalStep is 1250 and the reports are 0, 12, 25 and 37. files.size() is at least 1
            // here, since a summary file was found in Step 1.
            int finalStep = (progressEnd - progressStart) * 100 / files.size();   // 放大 100 倍，後面再還原
            int finalProgress = progressStart * 100;

            // 先處理每日摘要檔案。
            for(File item : files) {
                if(!dailySummaryTable.isTargetFile(item))
                    continue;

                if(progressListener != null)
                    progressListener.onProgress(finalProgress / 100);
                finalProgress += finalStep;

                // importXml fills referenced, which chartExInfoTable.importXml reads below, so the
                // summary file must be imported before the other files.
                dailySummaryTable.importXml(item, referenced);
                matched = true;
                break;
            } // for item

            // 如果沒有每日摘要
            if(!matched)
                return false;

            // 底下再掃一次，放入其他的資訊。
            for(File item : files) {
                // The checks run as an else-if chain, so a file that matches more than one type
                // goes only to the first. Each file handled advances progress by one finalStep.
                if(chartExInfoTable.isTargetFile(item)) {
                    if(progressListener != null)
                        progressListener.onProgress(finalProgress / 100);
                    finalProgress += finalStep;

                    chartExInfoTable.importXml(item, referenced);
                }
                else if(chartInfoTable.isTargetFile(item)) {
                    if(progressListener != null)
                        progressListener.onProgress(finalProgress / 100);
                    finalProgress += finalStep;

                    // Chart files get null instead of the referenced list.
                    chartInfoTable.importXml(item, null);
                }
                else if(weightTable.isWeightFile(item)) {
                    if(progressListener != null)
                        progressListener.onProgress(finalProgress / 100);
                    finalProgress += finalStep;

                    weightTable.importXml(item);
                }
                else if(blobTable.isBlobFile(item)) {
                    if(progressListener != null)
                        progressListener.onProgress(finalProgress / 100);
                    finalProgress += finalStep;

                    blobTable.importXml(item);
                }
            } // for item
            return true;
        } else {    // 體重資料的匯入
            // 只匯入第一個體重檔案。
            for(File item : files) {
                if(weightTable.isWeightFile(item)) {
                    weightTable.importXml(item);
                    break;
                }
            } // for item
            return true;
        } // not for daily file
    } // importFiles

    protected long getChartSum(long userId, int chartType, long startTime, long endTime) {
        return chartInfoTable.sumYValues(userId, chartType, startTime, endTime);
    }

    DailySummary getDailySummaryById(long id) {
        return dailySummaryTable.findById(id);
    }

    protected DailySummary getDailySummaryByTime(long userId, long timestamp) {
        return dailySummaryTable.findByTime(userId, timestamp);
    } // getDailySummaryByTime

    ArrayList<WorkoutRecord> queryWorkouts(long userId, long startTime, long endTime, long windowSize) {
        return workoutTable.queryRange(userId, startTime, endTime, windowSize);
    }

    void closeDatabase() {
        // Closes only the connection; the table objects keep their reference until reopenDatabase
        // or openDatabase replaces it.
        database.close();
    }

    boolean deleteBlobRange(long userId, long startTime, long endTime) {
        return blobTable.deleteRange(userId, startTime, endTime);
    }

    boolean restoreDatabase(String inputPath) {
        // Overwrites the live database file; the close and reopen below run whether or not the
        // copy succeeded, and the result reports only whether the copy finished.
        String currentPath = context.getDatabasePath("icareu_db_v01.db").toString();

        boolean isValid = false;
        try {
            inputStream = new FileInputStream(inputPath);
            outputStream = new FileOutputStream(currentPath);

            FileChannel source = inputStream.getChannel();
            FileChannel target = outputStream.getChannel();

            target.transferFrom(source, 0, source.size());
            source.close();
            target.close();
            isValid = true;
        } catch(IOException e){
            e.printStackTrace();
        }

        // 將資料庫關閉後再重新開啟。
        closeDatabase();
        // This attaches the current table objects to a fresh connection, then openDatabase builds
        // a new helper and new table objects, which replace them.
        reopenDatabase();

        // 重新連回資料庫
        openDatabase(context);
        return isValid;
    } // restoreDatabase

    long getLastSyncTime() {
        return dailySummaryTable.getLastSyncTime();
    }

    long getMinXValue(long userId) {
        return combinedChartDao.queryMinXValue(userId);
    }

    ArrayList<BlobTable.BlobRecord> queryBlobs(long userId, long startTime, long endTime, long eventId) {
        return blobTable.queryBlobsByType(userId, startTime, endTime, eventId);
    }

    void clearWorkoutRange(long startTime, long endTime) {
        workoutTable.clearRange(startTime, endTime);
    }

    boolean deleteChartSeries(long userId, int chartType, long startTime, long endTime) {
        return chartInfoTable.deleteSeries(userId, chartType, startTime, endTime);
    }

    long getLatestDailyTime() {
        return dailySummaryTable.getLatestTime();
    }

    protected WorkoutRecord getWorkout(long userId, long timestamp) {
        return workoutTable.getWorkout(userId, timestamp);
    }

    ArrayList<ChartPoint> queryCombinedPoints(long userId, int chartType, long startTime, long endTime) {
        return combinedChartDao.queryPointsByChart(userId, chartType, startTime, endTime);
    }

    protected boolean deleteEvent(long id) {
        return eventLoggerDao.deleteById(id);
    }

    boolean deleteBlobsByType(long userId, long blobType, long startTime, long endTime) {
        return blobTable.deleteByTypeAndTime(userId, startTime, endTime, blobType);
    }

    long sumCombinedValue(long userId, int chartType, long startTime, long endTime) {
        return combinedChartDao.sumYValue(userId, chartType, startTime, endTime);
    }

    WorkoutRecord getWorkoutById(long userId, long timestamp) {
        return workoutTable.getWorkoutById(userId, timestamp);
    }

    boolean removeWorkout(long userId, long workoutId) {
        return workoutTable.deleteById(userId, workoutId);
    }

    protected ArrayList<SyncRecord> loadAllRecords() {
        return eventLoggerDao.loadAll();
    }

    ArrayList<SyncRecord> getEventsByReadFlag(long flag) {
        return eventLoggerDao.getByReadFlag(flag);
    }

    long getEarliestWeightTime(long userId) {
        return weightTable.getEarliestTime(userId);
    }

    CountLimit findChartRecord(long userId, long timestamp) {
        return chartExInfoTable.findRecord(userId, timestamp);
    }

    void clearProgressListener() {
        progressListener = null;
    }

    protected ArrayList<SyncRecord> getEventsByTimeRange(long startTime, long endTime) {
        return eventLoggerDao.getByTimeRange(startTime, endTime);
    }

    boolean setEventReadFlag(long id, long flag) {
        return eventLoggerDao.setReadFlag(id, flag);
    }

    Reading findWeightEntry(long userId, long timestamp) {
        return weightTable.findEntry(userId, timestamp);
    }

    BlobTable.BlobRecord findBlob(long userId, long timestamp) {
        return blobTable.findBlob(userId, timestamp);
    }

    /**
     * Filled by dailySummaryTable.readSnapshot; a new instance is invalid, with a zero range, and
     * importFiles deletes and imports only within startTime to endTime of a valid one.
     */
    static class Snapshot {
        public boolean valid = false;
        long startTime = 0;
        long endTime = 0;
    }
}
