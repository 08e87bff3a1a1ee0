/*
 * Stores chart points (target user, chart type, x value, y value) in an SQLite table and reads
 * them back for charts, sums and XML export. Query methods filter on TargetUser, ChartType and
 * XValue, and readPoint turns each result row into a ChartPoint. exportDays splits a range into
 * windows of 86400 x units and passes each window to writeXmlFile, which queries its points and
 * writes them as one XML document. The constructor sets the database reference and attachDatabase
 * replaces it. queryMinXValue keeps its last answer in two fields.
 */
package com.pelvador.ilib.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

class CombinedChartDao extends DbTable {
    private SQLiteDatabase database;
    
    private final String tableName = "CombinedChartInfo";
    private final String rootTag = "CombinedChartInfo";
    private final String versionTag = "Version";
    private final String pointTag = "Point";
    private final String versionValue = "1";
    private final String targetUserTag = "target_user";
    private final String chartTypeTag = "chart_type";
    private final String xTag = "x";
    private final String yTag = "y";

    // Cached after the first query, for the user it was queried for
    private long minXValue = -1;
    /**
     * A cached minimum of -1 counts as nothing cached, so a user whose real minimum is -1 is
     * queried again on every call.
     */
    private long minXUserID = -1;

    private final String TAG = CombinedChartDao.class.getSimpleName();
    
    
    
    CombinedChartDao(SQLiteDatabase database) {
        this.database = database;
    }
    
    /**
     * Reads the cursor's current row by column position without moving the cursor. Index 0 is _id
     * and is skipped, which relies on the full-row column order that createTable defines.
     */
    private ChartPoint readPoint(Cursor cursor) {
        ChartPoint chartPoint = new ChartPoint();
        
        chartPoint.targetUser = cursor.getLong(1);
        chartPoint.chartType = cursor.getLong(2);
        chartPoint.xValue = cursor.getLong(3);
        chartPoint.yValue = cursor.getLong(4);

        return chartPoint;
    }
    
    private File writeXmlFile(long userID, long start, long end, File directory, 
            int index) {
        ArrayList<ChartPoint> points;
        
        // Only the query runs under the lock; the file writing that follows does not.
        synchronized (this) {
            points = queryPoints(userID, start, end);
        }
        
        // An empty window returns null, so exportDays skips it and does not use up a file index.
        if (points == null || points.size() == 0) {
            return null;
        }
        
        // For example, index 0 gives the name "CombinedChartInfo(0).xml" inside the given
        // directory.
        String fileName = String.format("%s(%d).xml", 
                rootTag, index);
        
        File file = new File(directory, fileName);
        
        try {
            // The writer below opens the file in append mode, so deleting an existing file first
            // keeps old content out of the new document.
            if (file.exists()) {
                file.delete();
            }
            
            file.createNewFile();
            
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            
            writer.append(String.format("<%s>", rootTag));
            
            writer.append(String.format("<%s>%s</%s>", versionTag, versionValue, versionTag));
            
            // Point ids start at 0 in each file and follow the row order of queryPoints, which has
            // no ORDER BY.
            long pointID = 0;
            
            for (ChartPoint point : points) {
                writer.append(String.format("<%s id=\"%s\">", pointTag, pointID));
                writer.append(String.format("<%s>%s</%s>", targetUserTag, point.targetUser, targetUserTag));
                writer.append(String.format("<%s>%s</%s>", chartTypeTag, point.chartType, chartTypeTag));
                writer.append(String.format("<%s>%s</%s>", xTag, point.xValue, xTag));
                writer.append(String.format("<%s>%s</%s>", yTag, point.yValue, yTag));
                writer.append(String.format("</%s>", pointTag));
                
                ++pointID;
            }

            writer.append(String.format("</%s>", rootTag));
            
            writer.flush();
            writer.close();
            
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            
            // After an I/O failure no file is returned, since it may hold only part of the XML.
            return null;
        }
    }
    
    private ArrayList<ChartPoint> queryPoints(long userID, long start, long end) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        
        builder.setTables(tableName);
        // BETWEEN includes both ends, which is why exportDays passes currentEnd - 1 as the end of
        // each window.
        builder.appendWhere("(XValue BETWEEN " + start + " AND " + end + ") AND TargetUser = " + userID);
        
        ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
        
        // Any exception, including one thrown by the query, is swallowed, and the points read up
        // to that moment are returned.
        try {
            Cursor cursor = builder.query(database, null, null, null, null, null, null);
            
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            
            while (!cursor.isAfterLast()) {
                ChartPoint point = readPoint(cursor);
                points.add(point);
                cursor.moveToNext();
            }
            
            cursor.close();
        } catch (Exception e) {
            
        }
        
        return points;
    }
    
    /**
     * Unlike queryPoints, results are sorted by XValue ascending, and exceptions reach the caller.
     */
    ArrayList<ChartPoint> queryPointsByChart(long userID, int chartType, long start, long end) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        
        builder.setTables(tableName);
        builder.appendWhere("TargetUser = " + userID + " AND ChartType = " + chartType + " AND XValue BETWEEN " + start + " AND " + end);
        
        ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
        
        Cursor cursor = builder.query(database, null, null, null, null, null, "XValue ASC");
        
        cursor.moveToFirst();
        
        while (!cursor.isAfterLast()) {
            points.add(readPoint(cursor));
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return points;
    }
    
    // Writes one XML file per day that has points
    ArrayList<File> exportDays(long userID, long start, long end, 
            File targetFolder) {
        ArrayList<File> files = new ArrayList<File>();
        
        long currentStart = start;
        int fileIndex = 0;
        
        // With start = 0 and end = 172800, the windows are [0, 86399] and [86400, 172799]. With
        // end = 100000, the second window still runs to 172799, past end.
        while (currentStart < end) {
            long currentEnd = currentStart + 60 * 60 * 24;
            
            File file = writeXmlFile(userID, currentStart, currentEnd - 1, targetFolder, fileIndex);
            
            if (file != null) {
                files.add(file);
                // The index advances only when a file was written, so file names stay consecutive
                // even when days are skipped.
                ++fileIndex;
            }
            
            currentStart = currentEnd;
        }
        
        return files;
    }
    
    void deleteByUser(long userID) {
        database.delete(tableName, "TargetUser = " + userID, null);
    }
    
    long sumYValue(long userID, int chartType, long start, long end) {
        long result = 0;
        
        String[] bindValues = new String[] {
                Long.toString(userID),
                Integer.toString(chartType),
                Long.toString(start),
                Long.toString(end)
        };
        
        // Rows whose YValue equals -10000 are left out of the sum. The other four conditions use
        // the bound values in the order of bindValues.
        String sql = "SELECT SUM (" + "YValue" +
                ") FROM " +
                tableName +
                " WHERE " +   "TargetUser" + " = ?" +
                " AND " +     "ChartType"  + " = ?" +
                " AND (" +      "XValue"     + " BETWEEN ? AND ?)" +
                " AND (" +      "YValue"     + " != '-10000'); ";
        try {
            Cursor cursor = database.rawQuery(sql, bindValues);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    long queryMinXValue(long userID) {
        // Only one user's minimum is held at a time; a call for a different user queries the
        // database and replaces the cache.
        if (minXValue != -1 && minXUserID == userID) {
            return minXValue;
        }
        
        String sql = "SELECT MIN(XValue) FROM CombinedChartInfo WHERE TargetUser = " + userID;
        
        minXValue = database.compileStatement(sql).simpleQueryForLong();
        minXUserID = userID;
        
        return minXValue;
    }

    @Override
    protected void createTable(SQLiteDatabase database) {
        // Because _id comes first, the other columns sit at indices 1 to 4, which readPoint
        // depends on.
        String sql = "create table " + tableName + 
                "(_id integer primary key autoincrement, " +
                "TargetUser integer, " +
                "ChartType integer, " +
                "XValue integer, " +
                "YValue integer);";

        database.execSQL(sql);
    }

    @Override
    protected void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    @Override
    protected void createIndex(SQLiteDatabase database) {
        // The column order matches the filters in queryPointsByChart and sumYValue: equality on
        // TargetUser and ChartType, then a range on XValue.
        database.execSQL("CREATE INDEX CombinedChartInfo_INDEX ON CombinedChartInfo (" +
                "TargetUser , " + 
                "ChartType , " +
                "XValue" +
                ");");
    }
    
    @Override
    protected void attachDatabase(SQLiteDatabase database) {
        // All later queries use the new database. The cached minimum fields are left as they are.
        this.database = database;
    }
}
