/*
 * Defines the LoggerServiceInfo table, which it creates and drops, and keeps the current
 * connection up to date through attachDatabase, but it reads and writes no rows itself. It takes
 * part in the same create, drop and reattach cycle that DatabaseHelper and DatabaseEngine run for
 * the other tables.
 */
package com.pelvador.ilib.chart;

import android.database.sqlite.SQLiteDatabase;

class LoggerServiceDao extends DbTable {

    private final String tag = LoggerServiceDao.class.getSimpleName();
    private SQLiteDatabase database = null;

    LoggerServiceDao(SQLiteDatabase resource) {
        database = resource;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        // Only the final eight columns have defaults, with LastCheckTotalStep set to -1 and the
        // rest to 0; the earlier columns stay null until written.
        db.execSQL("create table LoggerServiceInfo(" +
                "_id integer primary key autoincrement, " +
                "RemindSportTimeA integer, " +
                "RemindSportTimeB integer, " +
                "RemindGoToBedTimeAuto integer, " +
                "RemindGoToBedTimeAlarm1 integer, " +
                "RemindGoToBedTimeAlarm2 integer, " +
                "RemindGoToBedTimeAlarm3 integer, " +
                "RemindGoToBedTimeAlarm4 integer, " +
                "ShowTipMessageTime integer, " +
                "ShowTipMessageIndex integer, " +
                "ArchiveSportsCaloriesTime integer, " +
                "ArchiveSportsStepsTime integer, " +
                "ArchiveUVAlertTime integer, " +
                "OneWeekReportTime integer, " +
                "UnableSyncDevTime integer, " +
                "NoSleepDataTime integer, " +
                "SleepQtyFairTotalTime integer, " +
                "LastSyncTime integer, " +
                "ReminderSyncTime integer, " +
                "PalOneWeekReportTime integer, " +
                "RemindMoveReportTime integer default 0, " +
                "BgnCheckTime integer default 0, " +
                "LastCheckTime integer default 0, " +
                "LastCheckTotalStep integer default -1, " +
                "RemindWeightRecordTime integer default 0, " +
                "RemindTrainingTime integer default 0, " +
                "HealthSportReportTime integer default 0, " +
                "HealthSleepTotalTime integer default 0" +
                ");");
    }

    @Override
    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS LoggerServiceInfo");
    }

    /**
     * Creates no index, so the createIndex call in onCreate does nothing for this table.
     */
    @Override
    protected void createIndex(SQLiteDatabase db) {

    }

    @Override
    protected void attachDatabase(SQLiteDatabase db) {
        this.database = db;
    }
}
