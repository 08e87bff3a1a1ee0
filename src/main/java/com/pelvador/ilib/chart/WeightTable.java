/*
 * Stores one body weight per user and day in an SQLite table, and moves a user's weights to and
 * from an XML file. The schema pairs a unique index on user and day with a replace-on-conflict
 * insert, so saving a reading for a day that already has one overwrites it. Every read goes
 * through query, which returns rows sorted by day. exportXml writes the rows of a day range as
 * Entry elements, and importXml feeds each Entry back through saveReading.
 */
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
 * Class WeightTable lets table Weight to manage record operations: one weight in grams per user
 * and day, the day counted from 1 Jan 2012.
 */
class WeightTable extends DbTable {

	private final String tableName = "Weight";
	private final String fileName = "Weight.xml";
	private final String entryTag = "Entry";
	private final String targetUserTag = "target_user";
	private final String dayTag = "day";
	private final String weightTag = "weight";

	private SQLiteDatabase database;

	WeightTable(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	protected void createTable(SQLiteDatabase database) {
		database.execSQL("create table " + tableName + "(_id integer primary key autoincrement, TargetUser integer, DayId integer, Weight integer);");
	}

	@Override
	protected void createIndex(SQLiteDatabase database) {
		// The unique index is what makes CONFLICT_REPLACE in saveReading overwrite the old row;
		// without it, a second weight for the same day would be added as another row.
		database.execSQL("CREATE UNIQUE INDEX " + tableName + "_INDEX ON " + tableName + " (TargetUser , DayId);");
	}

	@Override
	protected void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	@Override
	protected void attachDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	private ArrayList<Reading> query(String selection, String[] args) {
		ArrayList<Reading> list = new ArrayList<Reading>();
		Cursor cursor = database.query(tableName, null, selection, args, null, null, "DayId ASC");
		// The column indexes follow the createTable order: 1 is TargetUser, 2 is DayId and 3 is
		// Weight, while _id at 0 is not read.
		while (cursor.moveToNext())
			list.add(new Reading(cursor.getLong(1), cursor.getInt(2), cursor.getInt(3)));
		cursor.close();
		return list;
	}

	/**
	 * Stores the reading, replacing the user's weight of that day.
	 */
	boolean saveReading(long userId, Reading reading) {
		ContentValues cv = new ContentValues();
		// The stored user is the userId argument; the reading's own userId is not used.
		cv.put("TargetUser", userId);
		cv.put("DayId", reading.day);
		cv.put("Weight", reading.weight);
		return database.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	Reading findEntry(long userId, long day) {
		ArrayList<Reading> list = query("TargetUser = ? AND DayId = ?", args(userId, day));
		// The unique index lets at most one row match, so the first row is the only one.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return The first day that has the user's weight, or 0 if none has.
	 */
	long getEarliestTime(long userId) {
		// The result is a day number, not a timestamp.
		return DatabaseUtils.longForQuery(database, "SELECT MIN(DayId) FROM " + tableName + " WHERE TargetUser = ?", args(userId));
	}

	void deleteByUser(long userId) {
		database.delete(tableName, "TargetUser = ?", args(userId));
	}

	/**
	 * Exports the user's weights of the days within the range to Weight.xml.
	 */
	ArrayList<File> exportXml(long userId, long start, long end, File folder, boolean isDowngrade) {
		ArrayList<File> files = new ArrayList<File>();
		File file = new File(folder, fileName);
		try {
			Element root = newXml(tableName);
			// Both range ends are turned into day numbers, and BETWEEN includes both ends.
			for (Reading r : query("TargetUser = ? AND DayId BETWEEN ? AND ?", args(userId, DateUtils.daysSince2012(start), DateUtils.daysSince2012(end)))) {
				Element entry = addChild(root, entryTag, "");
				addChild(entry, targetUserTag, Long.toString(r.userId));
				addChild(entry, dayTag, Integer.toString(r.day));
				addChild(entry, weightTag, Integer.toString(r.weight));
			}
			writeXml(root, file);
			files.add(file);
		} catch (ParserConfigurationException | TransformerException e) {
			e.printStackTrace();
		}
		// If building or writing the XML fails, the list comes back empty rather than throwing.
		return files;
	}

	boolean isWeightFile(File file) {
		// Only the file name is checked, and case is ignored, so "weight.xml" also matches.
		return file.getName().equalsIgnoreCase(fileName);
	}

	boolean importXml(File file) {
		Element root = readXml(file);
		if (root == null)
			return false;
		NodeList nodes = root.getElementsByTagName(entryTag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			// Text that is not a number throws NumberFormatException out of importXml, and the
			// entries before it have already been saved.
			long userId = Long.parseLong(AppUtils.getChildText(node, targetUserTag));
			// An imported entry keeps its own target_user, and replaces any weight that user
			// already has on that day.
			saveReading(userId, new Reading(userId, Integer.parseInt(AppUtils.getChildText(node, dayTag)), Integer.parseInt(AppUtils.getChildText(node, weightTag))));
		}
		return true;
	}
}
