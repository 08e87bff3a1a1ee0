/*
 * Keeps event and sync records in the EventLoggerInfo table and turns rows back into SyncRecord
 * objects. Every query lists rows newest first by DateTime, and all readers share readRecord,
 * which depends on the column order set in createTable. The connection comes from the constructor
 * and is swapped by attachDatabase when the database is reopened. The schema methods use only the
 * db they are given, which is why DatabaseHelper builds this class with null.
 */
package com.pelvador.ilib.chart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

class EventLoggerDao extends DbTable {

    private final String tag = EventLoggerDao.class.getSimpleName();
    private SQLiteDatabase database = null;

    EventLoggerDao(SQLiteDatabase resource) {
        database = resource;
    }

    private SyncRecord readRecord(Cursor cursor) {
        SyncRecord item = new SyncRecord();
        // Indices 0 to 5 follow the column order in createTable, because every query passes a null
        // projection and so returns all columns in declared order.
        item.setDbKey(cursor.getLong(0));
        item.setTime(cursor.getLong(1));
        item.setType(cursor.getLong(2));
        item.setDataLong(cursor.getLong(3));
        item.setDataString(cursor.getString(4));
        item.setSequence(cursor.getLong(5));
        return item;
    }

    long insert(SyncRecord source) {
        ContentValues row = new ContentValues();
        row.put("DateTime", source.getTime());
        row.put("EventType", source.getType());
        row.put("LongValue", source.getDataLong());
        row.put("TextValue", source.getDataString());
        // The record's sequence is stored in ReadFlag, and readRecord reads it back into sequence;
        // getByReadFlag and setReadFlag filter and change this same column.
        row.put("ReadFlag", source.getSequence());
        long id = database.insert("EventLoggerInfo", null, row);
        // SQLiteDatabase.insert returns -1 on failure, and that is turned into 0 for callers.
        return id == -1 ? 0 : id;
    }

    protected ArrayList<SyncRecord> loadAll() {
        SQLiteQueryBuilder restriction = new SQLiteQueryBuilder();
        restriction.setTables("EventLoggerInfo");
        ArrayList<SyncRecord> items = new ArrayList<>();
        Cursor cursor = restriction.query(database, null, null, null, null, null, "DateTime DESC");
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table EventLoggerInfo(" +
                "_id integer primary key autoincrement, " +
                "DateTime integer, " +
                "EventType integer, " +
                "LongValue integer, " +
                "TextValue text, " +
                "ReadFlag integer default 0" +
                ");");
    }

    protected boolean deleteById(long id) {
        int affected = database.delete("EventLoggerInfo",
                "_id=" + id, null);
        // True only when exactly one row matched the id.
        return affected == 1;
    }

    boolean deleteByTimeRange(long startTime, long endTime) {
        int affected = database.delete("EventLoggerInfo",
                "DateTime BETWEEN " + startTime + " AND " + endTime, null);
        return affected >= 1;
    }

    ArrayList<SyncRecord> getByReadFlag(long sequence) {
        SQLiteQueryBuilder restriction = new SQLiteQueryBuilder();
        restriction.setTables("EventLoggerInfo");
        restriction.appendWhere("ReadFlag = " + sequence);
        ArrayList<SyncRecord> items = new ArrayList<>();
        Cursor cursor = restriction.query(database, null, null, null, null, null, "DateTime DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    ArrayList<SyncRecord> getByTimeRange(long startTime, long endTime) {
        SQLiteQueryBuilder restriction = new SQLiteQueryBuilder();
        restriction.setTables("EventLoggerInfo");
        restriction.appendWhere("DateTime BETWEEN " + startTime + " AND " + endTime);
        ArrayList<SyncRecord> items = new ArrayList<>();
        Cursor cursor = restriction.query(database, null, null, null, null, null, "DateTime DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    @Override
    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS EventLoggerInfo");
    }

    @Override
    protected void createIndex(SQLiteDatabase db) {
        // The index on DateTime serves the DESC ordering and the BETWEEN filters used by the
        // queries above.
        db.execSQL("CREATE INDEX EventLoggerInfo_INDEX ON EventLoggerInfo (DateTime);");
    }

    boolean setReadFlag(long id, long sequence) {
        ContentValues row = new ContentValues();
        row.put("ReadFlag", sequence);
        int affected = database.update("EventLoggerInfo", row, "_id=" + id, null);
        // True when at least one row was updated; an unknown id gives false.
        return affected != 0;
    }

    @Override
    protected void attachDatabase(SQLiteDatabase db) {
        this.database = db;
    }
}
