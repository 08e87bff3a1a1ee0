package com.pelvador.ilib.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.pelvador.utils.AppUtils;

/**
 * Class ChartInfoTable lets table ChartInfo to manage record operations.
 */
class ChartInfoTable extends DbTable {

	// Xml tags and values.
	private final String tableName = "ChartInfo";
	private final String xmlRootTag = "ChartInfo";
	private final String versionTag = "Version";
	private final String pointTag = "Point";
	private final String versionValue = "1";
	private final String targetUserTag = "target_user";
	private final String chartTypeTag = "chart_type";
	private final String xTag = "x";
	private final String yTag = "y";
	private final String logTag = ChartInfoTable.class.getSimpleName();

	private SQLiteDatabase database;

	/**
	 * Constructor of ChartInfoTable.
	 * @param database A instance of SQLiteDatabase.
	 */
	public ChartInfoTable(SQLiteDatabase database)
	{
		this.database = database;
	}

	/**
	 * Reads and returns a ChartPoint instance from a cursor queried from the database.
	 * @param cursor A cursor queried from database.
	 * @return A ChartPoint instance.
	 */
	private ChartPoint readPoint(Cursor cursor) {
		ChartPoint point = new ChartPoint();
		point.targetUser = cursor.getLong(1);
		point.chartType = cursor.getLong(2);
		point.xValue = cursor.getLong(3);
		point.yValue = cursor.getLong(4);
		return point;
	}

	/**
	 * Writes chart points to an xml file with a specific serial.
	 * @param ownerId The userId of the points.
	 * @param begin The starting x value of the points.
	 * @param end The ending x value of the points.
	 * @param folder The source folder to store files.
	 * @param serial The serial to append to the file name.
	 * @return The file, or null if there are no points in the range or writing failed.
	 */
	private File writeChartFile(long ownerId, long begin, long end, File folder, int serial) {
		// Returns null when the range has no points. The caller then skips the serial, so no empty
		// file is ever written.
		ArrayList<ChartPoint> list;
		FileWriter fw = null;
		BufferedWriter bw = null;
		// Only the query runs under the instance lock. The file is written outside it.
		synchronized (this) {
			list = queryPoints(ownerId, begin, end);
		}
		if (list == null || list.size() == 0)
			return null;
		// For example, serial 2 gives "ChartInfo(2).xml", which isTargetFile recognises by its
		// prefix.
		final String fileName = String.format("%s(%d).xml", tableName, serial);
		File file = new File(folder, fileName);
		try {
			// Any existing file with this name is removed first, so the append-mode writer below
			// starts from an empty file.
			if (file.exists())
				file.delete();
			file.createNewFile();
			fw = new FileWriter(file, true);
			bw = new BufferedWriter(fw);
			bw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			bw.append("<ChartInfo>");
			bw.append("<Version>1</Version>");
			long count = 0;
			for (ChartPoint cp : list) {
				// Every value is a long, so the hand-built XML needs no escaping.
				bw.append("<Point id=\"" + (count++) + "\">");
				bw.append("<target_user>" + cp.targetUser + "</target_user>");
				bw.append("<chart_type>" + cp.chartType + "</chart_type>");
				bw.append("<x>" + cp.xValue + "</x>");
				bw.append("<y>" + cp.yValue + "</y>");
				bw.append("</Point>");
			}
			bw.append("</ChartInfo>");
			bw.flush();
			bw.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Queries a series of records at the table with given owner id and a specific range of the x value.
	 * @param ownerId The userId of the record.
	 * @param begin The starting x value of the records.
	 * @param end The ending x value of the records.
	 * @return An ArrayList of ChartPoint instances.
	 */
	private ArrayList<ChartPoint> queryPoints(long ownerId, long begin, long end) {
		Cursor cursor;
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables(tableName);
		// BETWEEN includes both ends. No ORDER BY is given, so the row order is whatever SQLite
		// returns.
		sqb.appendWhere("(XValue BETWEEN " + begin + " AND " + end + ") AND TargetUser = " + ownerId);
		ArrayList<ChartPoint> list = new ArrayList<ChartPoint>();
		cursor = sqb.query(this.database, null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChartPoint cp = readPoint(cursor);
			list.add(cp);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Inserts chart points thru a transaction.
	 * @param list A list of chart points.
	 * @return True if the chart points are successfully inserted.
	 */
	private boolean insertPoints(ArrayList<ChartPoint> list) {
		if (list.size() == 0)
			return false;
		SQLiteStatement insert = this.database.compileStatement(
				"INSERT INTO " + tableName + " (TargetUser, ChartType, XValue, YValue) " +
				"VALUES (?, ?, ?, ?);");
		this.database.beginTransaction();
		for (ChartPoint cp: list) {
			insert.clearBindings();
			// Each point keeps its own TargetUser, unlike replaceSeries, which uses the owner ID
			// passed to it.
			insert.bindLong(1, cp.targetUser);
			insert.bindLong(2, cp.chartType);
			insert.bindLong(3, cp.xValue);
			insert.bindLong(4, cp.yValue);
			insert.execute();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
		return true;
	}

	/**
	 * Queries a series records at the table with given owner id and a specific chart type and a range of the x value.
	 * @param ownerId The userId of the record.
	 * @param chartType The type of the chart.
	 * @param begin The starting x value of the records.
	 * @param end The ending x value of the records.
	 * @return An ArrayList of ChartPoint instances.
	 */
	ArrayList<ChartPoint> queryPointsByType(long ownerId, int chartType, long begin, long end) {
		Cursor cursor;
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables(tableName);
		sqb.appendWhere("TargetUser = " + ownerId +
						" AND ChartType = " + chartType +
						" AND XValue BETWEEN " + begin + " AND " + end);
		ArrayList<ChartPoint> list = new ArrayList<ChartPoint>();
		// Sorted by x, ascending, so callers get points in plot order.
		cursor = sqb.query(this.database, null, null, null, null, null, "XValue ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChartPoint cp = readPoint(cursor);
			list.add(cp);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Exports chart files into a specific folder, one file per day that has points.
	 * @param ownerId The userId of the record.
	 * @param begin The starting x value of the records.
	 * @param end The ending x value of the records.
	 * @param folder The source folder to store files.
	 * @return An ArrayList of files.
	 */
	ArrayList<File> exportChartFiles(long ownerId, long begin, long end, File folder) {
		ArrayList<File> files = new ArrayList<File>();
		File file;
		long upperBound;
		int serial = 0;
		// Splits [begin, end) into 86400-second windows, each queried as the inclusive range
		// [begin, begin + 86399]. This keeps a point on a day boundary from landing in two files.
		// For example, begin = 0 gives [0, 86399] and then [86400, 172799]. The last window can
		// reach past end.
		while (begin < end) {
			upperBound = begin + 24 * 3600;
			file = writeChartFile(ownerId, begin, upperBound - 1, folder, serial);
			if (file != null) {
				files.add(file);
				// The serial only advances when a file is written, so the file names stay
				// contiguous from 0.
				serial++;
			}
			begin = upperBound;
		}
		return files;
	}

	/**
	 * Delete associated records of this table by a specific user id.
	 * @param targetUser user id.
	 */
	void deleteByUser(long targetUser) {
		this.database.delete(tableName, "TargetUser = " + targetUser, null);
	}

	/* Virtual */

	/**
	 * Creates the table for operations.
	 * @param database A SQLiteDatabase instance.
	 */
	@Override
	protected void createTable(SQLiteDatabase database) {
		database.execSQL("create table " + tableName + "(_id integer primary key autoincrement, TargetUser integer, ChartType integer, XValue integer, YValue integer);");
	}

	/**
	 * Creates indices of the table for operations.
	 * @param database A SQLiteDatabase instance.
	 */
	@Override
	protected void createIndex(SQLiteDatabase database) {
		database.execSQL("CREATE INDEX " + tableName + "_INDEX ON " + tableName + " (TargetUser , ChartType , XValue);");
	}

	/**
	 * Drops the table.
	 * @param database A SQLiteDatabase instance.
	 */
	@Override
	protected void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	/**
	 * Attach another database for operations.
	 * @param database A SQLiteDatabase instance.
	 */
	@Override
	protected void attachDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Replaces a series of points of a chart type: deletes the stored points within the x range
	 * of the list, then inserts the list thru a transaction.
	 * @param ownerId The userId of the points.
	 * @param chartType The type of the chart.
	 * @param list A list of chart points ordered by x value.
	 * @return True if the chart points are successfully inserted.
	 */
	protected boolean replaceSeries(long ownerId, int chartType, ArrayList<ChartPoint> list) {
		if (list.size() == 0)
			return false;
		// Deletes every stored point of this owner and type from the first x to the last x,
		// inclusive. The list must be ordered by x. Stored points inside that range are removed
		// even when the list has no point at their x.
		deleteSeries(ownerId, chartType, list.get(0).xValue, list.get(list.size() - 1).xValue);
		SQLiteStatement insert = this.database.compileStatement(
				"INSERT INTO " + tableName + " (TargetUser, ChartType, XValue, YValue) " +
				"VALUES (?, ?, ?, ?);");
		this.database.beginTransaction();
		for (ChartPoint cp: list) {
			insert.clearBindings();
			// The owner and chart type come from the arguments, not from the points, so every
			// inserted row gets the same pair.
			insert.bindLong(1, ownerId);
			insert.bindLong(2, chartType);
			insert.bindLong(3, cp.xValue);
			insert.bindLong(4, cp.yValue);
			insert.execute();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
		return true;
	}

	/**
	 * Deletes a series of records on the DB.
	 * @param ownerId The userId of the record.
	 * @param chartType The type of the chart.
	 * @param begin The starting x value of the records.
	 * @param end The ending x value of the records.
	 * @return true if the records are successfully deleted.
	 */
	boolean deleteSeries(long ownerId, int chartType, long begin, long end) {
		// Returns false when nothing matched, not only when the delete fails.
		return (this.database.delete(tableName,
				"TargetUser = " + ownerId +
						" AND ChartType = " + chartType +
						" AND XValue BETWEEN " + begin + " AND " + end, null) != 0);
	}

	/**
	 * Deletes a series records on the DB with two specified range.
	 * @param begin The starting x value of the records.
	 * @param end The ending x value of the records.
	 * @return true if the records are successfully deleted.
	 */
	boolean deleteRange(long begin, long end) {
		// Applies to all users and chart types.
		return (this.database.delete(tableName,
				"XValue BETWEEN " + begin + " AND " + end, null) != 0);
	}

	/**
	 * Checks whether the instance recognize a specific file.
	 * @param file A specific File.
	 * @return True if the instance recognize the file.
	 */
	protected boolean isTargetFile(File file) {
		// The length check stops substring from throwing on names shorter than the prefix. Any
		// name starting with "ChartInfo", ignoring case, is accepted.
		if (file.getName().length() < tableName.length())
			return false;
		return file.getName().substring(0, tableName.length()).equalsIgnoreCase(tableName);
	}

	/**
	 * Imports associated content of the table from an xml file.
	 * @param file A File containing the content.
	 * @param dss A list of DailySummary instances that provide information for importing.
	 * @return True if the import operation is successful.
	 */
	protected boolean importXml(File file, ArrayList<DailySummary> dss) {
		ArrayList<ChartPoint> list = new ArrayList<ChartPoint>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(file);
			Element root = document.getDocumentElement();
			String version = AppUtils.getChildText(root, versionTag);
			if (version == null)
				return false;
			if (!version.equals(this.versionValue))
				return false;
			// Point elements are searched anywhere below the root, not only as direct children.
			NodeList rootNodes = root.getElementsByTagName(pointTag);
			if (rootNodes != null && rootNodes.getLength() > 0) {
				for (int i = 0; i < rootNodes.getLength(); i++) {
					Element node = (Element)rootNodes.item(i);
					final String targetUserString = AppUtils.getChildText(node, targetUserTag);
					final String chartTypeString = AppUtils.getChildText(node, chartTypeTag);
					final String xString = AppUtils.getChildText(node, xTag);
					final String yString = AppUtils.getChildText(node, yTag);
					ChartPoint cp = new ChartPoint();
					if (targetUserString != null)
						cp.targetUser = Long.parseLong(targetUserString, 10);
					if (chartTypeString != null)
						cp.chartType = Long.parseLong(chartTypeString, 10);
					if (xString != null)
						cp.xValue = Long.parseLong(xString, 10);
					if (yString != null)
						cp.yValue = Long.parseLong(yString, 10);
					list.add(cp);
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
		// No points, whether from an empty file or a parse failure, reports failure and changes
		// nothing.
		if (list.size() == 0)
			return false;
		// Points keep the owner and chart type stored in the file. They are added to existing rows
		// without deleting any first.
		insertPoints(list);
		return true;
	}

	/**
	 * Queries the sum of the valid y values with given owner id, a specific chart type and a range of the x value.
	 * @param ownerId The userId of the record.
	 * @param chartType The type of the chart.
	 * @param begin The starting x value of the records.
	 * @param end The ending x value of the records.
	 * @return Sum of Y values
	 */
	protected long sumYValues(long ownerId,int chartType,long begin,long end)
	{
		int nValue = 0;

		String sOwnerId = Long.toString(ownerId);
		String sChartType = Integer.toString(chartType);
		String sBegin = Long.toString(begin);
		String sEnd = Long.toString(end);

		try{
			// Rows whose y equals -10000 are left out of the sum. The values are bound as
			// arguments, not concatenated into the SQL.
			Cursor c = this.database.rawQuery("SELECT SUM (YValue) FROM " + tableName +
					" WHERE TargetUser = ?" +
					" AND ChartType = ?" +
					" AND (XValue BETWEEN ? AND ?)" +
					" AND (YValue != '-10000'); ",new String[]{sOwnerId,sChartType,sBegin,sEnd});

			if (c.moveToFirst()){
				// With no matching rows, SUM yields NULL, which getInt reads as 0. The result is
				// read as an int.
				nValue = c.getInt(0);
			}
			c.close();
		}catch (Exception e){
		}

		// Any query error is swallowed, and the method returns 0 instead.
		return nValue;
	}

}
