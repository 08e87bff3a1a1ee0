package com.pelvador.ilib.chart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelvador.utils.AppUtils;
import com.pelvador.utils.DateUtils;

/**
 * Class DailySummaryTable lets table DailySummary to manage record operations. A row holds the
 * user, the record type, the date (the beginning of the day), the time the row was last written
 * and the summary as DailySummary.toJson writes it; the row id is the summary's record id.
 */
class DailySummaryTable extends DbTable {

	private final String tableName = "DailySummary";
	private final String fileName = "DailySummary.xml";
	private final String summaryTag = "Summary";
	private final String idAttribute = "id";
	private final String targetUserTag = "target_user";
	private final String startTag = "start_time";
	private final String endTag = "end_time";

	private SQLiteDatabase database;

	DailySummaryTable(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	protected void createTable(SQLiteDatabase database) {
		// query reads columns by position: 0 is _id, 1 is TargetUser and 5 is Summary. A change to
		// the column order must follow those indexes.
		database.execSQL("create table " + tableName + "(_id integer primary key autoincrement, TargetUser integer, RecordType integer, Date integer, SyncTime integer, Summary text);");
	}

	@Override
	protected void createIndex(SQLiteDatabase database) {
		// Serves the lookups by user and date range.
		database.execSQL("CREATE INDEX " + tableName + "_INDEX ON " + tableName + " (TargetUser , Date);");
	}

	@Override
	protected void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	@Override
	protected void attachDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	private ArrayList<DailySummary> query(String selection, String[] args, String orderBy, String limit) {
		ArrayList<DailySummary> list = new ArrayList<DailySummary>();
		// Null columns select every column in table order, which the indexes below rely on.
		Cursor cursor = database.query(tableName, null, selection, args, null, null, orderBy, limit);
		while (cursor.moveToNext()) {
			DailySummary ds = new DailySummary();
			// The record id and user come from the row, overriding anything the JSON held.
			DailySummary.fromJson(ds, cursor.getString(5));
			ds.setRecordId(cursor.getLong(0));
			ds.userId = cursor.getLong(1);
			list.add(ds);
		}
		cursor.close();
		return list;
	}

	private DailySummary first(ArrayList<DailySummary> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private ContentValues toValues(long userId, DailySummary summary) {
		ContentValues cv = new ContentValues();
		cv.put("TargetUser", userId);
		cv.put("Date", summary.getDate());
		// In seconds, like Date.
		cv.put("SyncTime", System.currentTimeMillis() / 1000);
		cv.put("Summary", DailySummary.toJson(null, summary));
		return cv;
	}

	private long insert(long userId, DailySummary summary) {
		ContentValues cv = toValues(userId, summary);
		// New rows always get type 1. toValues leaves RecordType out, so an update keeps the row's
		// type.
		cv.put("RecordType", 1);
		return database.insert(tableName, null, cv);
	}

	/**
	 * Returns the id of the user's summary of the day that holds the timestamp, adding an empty
	 * one when there is none.
	 */
	long getValue(long userId, long timestamp) {
		DailySummary ds = findByTime(userId, timestamp);
		if (ds != null)
			return ds.getRecordId();
		// No row for that day yet: an empty summary dated at the start of the day.
		ds = new DailySummary();
		ds.setDate(DateUtils.startOfDaySeconds(timestamp));
		ds.setRecordTime(ds.getDate());
		// SQLiteDatabase.insert returns -1 when the row cannot be added.
		return insert(userId, ds);
	}

	/**
	 * The user's latest summary of the type dated at or before the given time, or null.
	 */
	DailySummary findSummary(long userId, long type, long seconds) {
		// Date DESC with limit 1 picks the latest day not after the time.
		return first(query("TargetUser = ? AND RecordType = ? AND Date <= ?", args(userId, type, seconds), "Date DESC", "1"));
	}

	/**
	 * The user's summaries of the type dated within the range, in date order.
	 */
	ArrayList<DailySummary> querySummariesByRecord(long userId, long type, long start, long end) {
		// BETWEEN includes both ends. _id breaks ties within a day in insert order.
		return query("TargetUser = ? AND RecordType = ? AND Date BETWEEN ? AND ?", args(userId, type, start, end), "Date ASC, _id ASC", null);
	}

	ArrayList<DailySummary> querySummariesByTime(long userId, long start, long end) {
		return query("TargetUser = ? AND Date BETWEEN ? AND ?", args(userId, start, end), "Date ASC, _id ASC", null);
	}

	DailySummary findById(long id) {
		return first(query("_id = ?", args(id), null, null));
	}

	DailySummary findByTime(long userId, long timestamp) {
		long day = DateUtils.startOfDaySeconds(timestamp);
		// 86399 is the last second of the day, so the range covers one full day. _id DESC picks
		// the newest row when a day holds several.
		return first(query("TargetUser = ? AND Date BETWEEN ? AND ?", args(userId, day, day + 86399), "_id DESC", "1"));
	}

	/**
	 * Writes the summary into its row; a summary without a row (record id 0) is not stored.
	 */
	boolean saveSummary(long userId, long recordId, DailySummary summary) {
		// Matches by id only. It returns true only when exactly one row changed, and id 0 matches
		// none, since autoincrement ids start at 1.
		return database.update(tableName, toValues(userId, summary), "_id = ?", args(recordId)) == 1;
	}

	void deleteByUser(long userId) {
		database.delete(tableName, "TargetUser = ?", args(userId));
	}

	/**
	 * Deletes the summaries of all users dated within the range.
	 */
	boolean deleteRange(long start, long end) {
		// True when at least one row was removed.
		return database.delete(tableName, "Date BETWEEN ? AND ?", args(start, end)) != 0;
	}

	long getLastSyncTime() {
		return DatabaseUtils.longForQuery(database, "SELECT MAX(SyncTime) FROM " + tableName, null);
	}

	long getLatestTime() {
		return DatabaseUtils.longForQuery(database, "SELECT MAX(Date) FROM " + tableName, null);
	}

	/**
	 * Exports the user's summaries dated within the range to DailySummary.xml, each under its
	 * record id.
	 */
	ArrayList<File> exportXml(long userId, long start, long end, File folder, String os, String libVersion, String appVersion) {
		ArrayList<File> files = new ArrayList<File>();
		File file = new File(folder, fileName);
		try {
			Element root = newXml(tableName);
			addChild(root, "OS", os);
			addChild(root, "lib_version", libVersion);
			addChild(root, "app_version", appVersion);
			addChild(root, targetUserTag, Long.toString(userId));
			addChild(root, startTag, Long.toString(start));
			addChild(root, endTag, Long.toString(end));
			// Takes rows of every record type in the range, not only type 1.
			for (DailySummary ds : querySummariesByTime(userId, start, end))
				addChild(root, summaryTag, DailySummary.toJson(null, ds)).setAttribute(idAttribute, Long.toString(ds.getRecordId()));
			writeXml(root, file);
			files.add(file);
		} catch (ParserConfigurationException | TransformerException e) {
			// On failure the list comes back empty, with no file in it.
			e.printStackTrace();
		}
		return files;
	}

	protected boolean isTargetFile(File file) {
		return file.getName().equalsIgnoreCase(fileName);
	}

	DatabaseEngine.Snapshot readSnapshot(File file) {
		DatabaseEngine.Snapshot snapshot = new DatabaseEngine.Snapshot();
		Element root = readXml(file);
		// The snapshot stays invalid unless the file carries both a start and an end time.
		if (root != null && AppUtils.getChildText(root, startTag) != null && AppUtils.getChildText(root, endTag) != null) {
			snapshot.startTime = Long.parseLong(AppUtils.getChildText(root, startTag));
			snapshot.endTime = Long.parseLong(AppUtils.getChildText(root, endTag));
			snapshot.valid = true;
		}
		return snapshot;
	}

	long readUserId(File file) {
		Element root = readXml(file);
		// -1 when the file cannot be read or has another version.
		return root == null ? -1 : Long.parseLong(AppUtils.getChildText(root, targetUserTag));
	}

	/**
	 * Imports the summaries of an export file as new rows, and adds them, with the ids they had in
	 * the file, to referenced.
	 */
	boolean importXml(File file, ArrayList<DailySummary> referenced) {
		Element root = readXml(file);
		if (root == null)
			return false;
		long userId = Long.parseLong(AppUtils.getChildText(root, targetUserTag));
		NodeList nodes = root.getElementsByTagName(summaryTag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			DailySummary ds = new DailySummary();
			// Entries that fromJson rejects are skipped, and the rest still import.
			if (!DailySummary.fromJson(ds, node.getTextContent()))
				continue;
			ds.userId = userId;
			// Keeps the file's id so findValueById can map references to it. The new row gets a
			// fresh id.
			ds.importedId = Long.parseLong(node.getAttribute(idAttribute));
			// Inserted as type 1, whatever type the exported row had.
			ds.setRecordId(insert(userId, ds));
			referenced.add(ds);
		}
		return true;
	}
}
