/*
 * Builds and replaces the SQLite schema for the nine tables DatabaseEngine uses, reporting each
 * phase to an optional StateListener. SQLiteOpenHelper calls onCreate for a new database and
 * onUpgrade or onDowngrade when the stored version differs from the version given. Both of those
 * drop every table and then call onCreate, so no rows survive a version change.
 */
package com.pelvador.ilib.chart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    private StateListener listener = null;

    DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, StateListener listener) {
        super(context, name, factory, version);
        this.listener = listener;
    }

    /**
     * The table objects are built with a null database because dropTable uses only the db
     * argument; the same holds for createTable and createIndex in onCreate.
     */
    private void dropAllTables(SQLiteDatabase db) {
        DailySummaryTable table1 = new DailySummaryTable(null);
        table1.dropTable(db);
        ChartInfoTable table2 = new ChartInfoTable(null);
        table2.dropTable(db);
        CombinedChartDao table3 = new CombinedChartDao(null);
        table3.dropTable(db);
        ChartExInfoTable table4 = new ChartExInfoTable(null);
        table4.dropTable(db);
        LoggerServiceDao table5 = new LoggerServiceDao(null);
        table5.dropTable(db);
        EventLoggerDao table6 = new EventLoggerDao(null);
        table6.dropTable(db);
        WeightTable table7 = new WeightTable(null);
        table7.dropTable(db);
        WorkoutTable table8 = new WorkoutTable(null);
        table8.dropTable(db);
        BlobTable table9 = new BlobTable(null);
        table9.dropTable(db);
    } // dropAllTables

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Codes 101 and 102 bracket creation of all nine tables and their indexes.
        if(listener != null)
            listener.onStateChanged(101);
        DailySummaryTable table1 = new DailySummaryTable(null);
        table1.createTable(db);
        table1.createIndex(db);
        ChartInfoTable table2 = new ChartInfoTable(null);
        table2.createTable(db);
        table2.createIndex(db);
        CombinedChartDao table3 = new CombinedChartDao(null);
        table3.createTable(db);
        table3.createIndex(db);
        ChartExInfoTable table4 = new ChartExInfoTable(null);
        table4.createTable(db);
        table4.createIndex(db);
        LoggerServiceDao table5 = new LoggerServiceDao(null);
        table5.createTable(db);
        table5.createIndex(db);
        EventLoggerDao table6 = new EventLoggerDao(null);
        table6.createTable(db);
        table6.createIndex(db);
        WorkoutTable table7 = new WorkoutTable(null);
        table7.createTable(db);
        table7.createIndex(db);
        WeightTable table8 = new WeightTable(null);
        table8.createTable(db);
        table8.createIndex(db);
        BlobTable table9 = new BlobTable(null);
        table9.createTable(db);
        table9.createIndex(db);
        if(listener != null)
            listener.onStateChanged(102);
    } // onCreate

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade reports 105, 101, 102, 106 in that order, because onCreate sends its own
        // codes in the middle.
        if(listener != null)
            listener.onStateChanged(105);
        dropAllTables(db);
        onCreate(db);
        if(listener != null)
            listener.onStateChanged(106);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade reports 103, 101, 102, 104, the same shape as a downgrade.
        if(listener != null)
            listener.onStateChanged(103);
        dropAllTables(db);
        onCreate(db);
        if(listener != null)
            listener.onStateChanged(104);
    } // onUpgrade

} // DataBaseHelper
