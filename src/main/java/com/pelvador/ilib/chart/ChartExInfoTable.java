package com.pelvador.ilib.chart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.pelvador.utils.AppUtils;

/**
 * Class ChartExInfoTable lets table ChartExInfo to manage record operations.
 */
class ChartExInfoTable extends DbTable
{
	// Xml tags and values.
	private final String versionValue = "1";
	/**
	 * isTargetFile matches this exact name, ignoring case.
	 */
	private final String fileName = "ChartExInfo.xml";
	private final String tableName = "ChartExInfo";
	private final String versionTag = "Version";
	private final String extraInfoTag = "ExtraInfo";
	private final String idAttribute = "id";
	private final String targetUserTag = "target_user";
	private final String diaryIdTag = "dirary_id";
	private final String maxHistCountTag = "max_hist_data_count";
	private final String histCountTimeTag = "hist_count_time";
	private final String intervalTimeTag = "interval_time";
	private final String rawTimeBoundTag = "raw_time_bound";
	private final String logTag = ChartInfoTable.class.getSimpleName();

	private SQLiteDatabase database;

	/**
	 * Constructor of ChartExInfoTable.
	 * @param database A instance of SQLiteDatabase.
	 */
	ChartExInfoTable(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Reads and returns a CountLimit instance from a cursor queried from the database.
	 * @param cursor A cursor queried from database.
	 * @return A CountLimit instance.
	 */
	private CountLimit readRow(Cursor cursor) {
		// Column indices follow the order in createTable: 0 is _id, then TargetUser, DiaryID,
		// HistDataCount, HistCountT, IntervalT, RawTBound. Reordering the columns breaks this
		// mapping.
		CountLimit CLimit = new CountLimit();
		CLimit.ownerId = cursor.getLong(1);
		CLimit.profileId = cursor.getLong(2);
		CLimit.maxCount = cursor.getInt(3);
		CLimit.count = cursor.getShort(4);
		CLimit.intervalTime = cursor.getShort(5);
		CLimit.bound = cursor.getLong(6);
		return CLimit;
	}

	/**
	 * Queries a record at the DB with given owner and profile ID.
	 * @param ownerId The userId of the record.
	 * @param profileId The profileId of the record.
	 * @return True if the row exists.
	 */
	private boolean existsRow(long ownerId, long profileId) {
		// Both IDs are longs, so the concatenated selection contains only digits and the minus
		// sign.
		String selection = "TargetUser = " + ownerId + " AND DiaryID=" + profileId;
		return DatabaseUtils.queryNumEntries(this.database, tableName, selection) != 0;
	}

	/**
	 * Deletes a specific record on the DB.
	 * @param ownerId The userId of the record.
	 * @param profileId The profileId of the record.
	 */
	private void deleteRow(long ownerId, long profileId) {
		database.delete(tableName, "TargetUser = " + ownerId + " AND DiaryID=" + profileId, null);
	}

	/* virtual */

	/**
	 * Creates the table for operations.
	 * @param database A SQLiteDatabase instance.
	 */
	@Override
	protected void createTable(SQLiteDatabase database) {
		database.execSQL("create table " + tableName + "(_id integer primary key autoincrement, TargetUser integer, DiaryID integer, HistDataCount integer, HistCountT integer, IntervalT integer, RawTBound integer);");
	}

	/**
	 * Creates indices of the table for operations.
	 * @param database A SQLiteDatabase instance.
	 */
	@Override
	protected void createIndex(SQLiteDatabase database) {
		database.execSQL("CREATE INDEX " + tableName + "_INDEX ON " + tableName + " (TargetUser , DiaryID);");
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
	 * Deletes a specific record on the DB.
	 * @param ownerId The userId of the record.
	 * @param profileId The profileId of the record.
	 * @return true if exactly one record is deleted.
	 */
	boolean deleteRecord(long ownerId, long profileId) {
		// Returns false when no row matched, and also when more than one row matched.
		return (this.database.delete(tableName, "TargetUser = " + ownerId + " AND DiaryID=" + profileId, null) == 1);
	}

	/**
	 * Inserts a specific record to the DB with given parameters, replacing an existing one.
	 * @param ownerId The userId of the record.
	 * @param profileId The profileId of the record.
	 * @param CLimit the count limit instance.
	 * @return true if the record is successfully inserted.
	 */
	boolean insertRecord(long ownerId, long profileId, CountLimit CLimit) {
		// Deleting first keeps at most one row per (TargetUser, DiaryID) pair, so findRecord can
		// read only the first row.
		if (existsRow(ownerId, profileId))
			deleteRow(ownerId, profileId);
		ContentValues cv = new ContentValues();
		cv.put("TargetUser", ownerId);
		cv.put("DiaryID", profileId);
		cv.put("HistDataCount", CLimit.maxCount);
		cv.put("HistCountT", CLimit.count);
		cv.put("IntervalT", CLimit.intervalTime);
		cv.put("RawTBound", CLimit.bound);
		// SQLiteDatabase.insert returns -1 on failure. Any other value is the new row ID.
		return ((this.database.insert(tableName, null, cv)) != -1);
	}

	/**
	 * Searches and returns the record with given user and profile ID.
	 * @param ownerId The userId of the record.
	 * @param profileId The profileId of the record.
	 * @return A CountLimit instance containing the record, or null if there is none.
	 */
	CountLimit findRecord(long ownerId, long profileId) {
		// Returns null when there is no row. Only the first matching row is read. The cursor is
		// closed on both paths.
		Cursor cursor;
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables(tableName);
		sqb.appendWhere("TargetUser = " + ownerId + " AND DiaryID=" + profileId);
		cursor = sqb.query(this.database, null, null, null, null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		} else {
			CountLimit CLimit = readRow(cursor);
			cursor.close();
			return CLimit;
		}
	}

	/**
	 * Exports associated content of the table to xml files.
	 * @param dss A list of DailySummary instances that provide information for exporting.
	 * @param folder The source folder to store files.
	 * @return An ArrayList of files.
	 */
	ArrayList<File> exportXml(ArrayList<DailySummary> dss, File folder) {
		ArrayList<File> list = new ArrayList<File>();
		ArrayList<CountLimit> CLimitList = new ArrayList<CountLimit>();
		CountLimit CLimit;
		Element root, nodeVersion, nodeExtraInfo, subNode;
		long count = 0;
		// Collect the CountLimit records.
		for (DailySummary ds : dss) {
			CLimit = findRecord(ds.userId, ds.getRecordId());
			if (CLimit == null)
				continue;
			CLimitList.add(CLimit);
		}
		// Write the CountLimit records to the xml file.
		File file = new File(folder, fileName);
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.newDocument();
			root = document.createElement(tableName);
			document.appendChild(root);
			nodeVersion = document.createElement(versionTag);
			nodeVersion.appendChild(document.createTextNode(versionValue));
			root.appendChild(nodeVersion);
			// The id attribute numbers the entries 0, 1, 2 and so on, in the order of dss.
			// importXml does not read it.
			for (CountLimit CL : CLimitList) {
				nodeExtraInfo = document.createElement(extraInfoTag);
				Attr attr = document.createAttribute(idAttribute);
				attr.setValue(String.valueOf(count++));
				nodeExtraInfo.setAttributeNode(attr);
				subNode = document.createElement(targetUserTag);
				subNode.appendChild(document.createTextNode(Long.toString(CL.ownerId)));
				nodeExtraInfo.appendChild(subNode);
				subNode = document.createElement(diaryIdTag);
				subNode.appendChild(document.createTextNode(Long.toString(CL.profileId)));
				nodeExtraInfo.appendChild(subNode);
				subNode = document.createElement(maxHistCountTag);
				subNode.appendChild(document.createTextNode(Integer.toString(CL.maxCount)));
				nodeExtraInfo.appendChild(subNode);
				subNode = document.createElement(histCountTimeTag);
				subNode.appendChild(document.createTextNode(Short.toString(CL.count)));
				nodeExtraInfo.appendChild(subNode);
				subNode = document.createElement(intervalTimeTag);
				subNode.appendChild(document.createTextNode(Short.toString(CL.intervalTime)));
				nodeExtraInfo.appendChild(subNode);
				subNode = document.createElement(rawTimeBoundTag);
				subNode.appendChild(document.createTextNode(Long.toString(CL.bound)));
				nodeExtraInfo.appendChild(subNode);
				root.appendChild(nodeExtraInfo);
			}
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			DOMSource s = new DOMSource(document);
			StreamResult r = new StreamResult(new FileOutputStream(file));
			t.transform(s, r);
		} catch (ParserConfigurationException | FileNotFoundException | TransformerException e) {
			e.printStackTrace();
		}
		// The file is always added to the list, whatever happened while writing it. When no
		// summary had a record, it holds only the Version element.
		list.add(file);
		return list;
	}

	/**
	 * Checks whether the instance recognize a specific file.
	 * @param file A specific File.
	 * @return True if the instance recognize the file.
	 */
	protected boolean isTargetFile(File file) {
		return file.getName().equalsIgnoreCase(fileName);
	}

	/**
	 * Imports associated content of the table from an xml file.
	 * @param file A File containing the content.
	 * @param dss A list of DailySummary instances that provide information for importing.
	 * @return True if the import operation is successful.
	 */
	boolean importXml(File file, ArrayList<DailySummary> dss) {
		ArrayList<CountLimit> list = new ArrayList<CountLimit>();
		long profileId;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(file);
			Element root = document.getDocumentElement();
			String version = AppUtils.getChildText(root, versionTag);
			// A missing Version element or a different version rejects the whole file before any
			// row is touched.
			if (version == null)
				return false;
			if (!version.equals(this.versionValue))
				return false;
			NodeList rootNodes = root.getElementsByTagName(extraInfoTag);
			if (rootNodes != null && rootNodes.getLength() > 0) {
				for (int i = 0; i < rootNodes.getLength(); i++) {
					Element node = (Element)rootNodes.item(i);
					final String targetUserString = AppUtils.getChildText(node, targetUserTag);
					final String diaryIdString = AppUtils.getChildText(node, diaryIdTag);
					final String maxHistCountString = AppUtils.getChildText(node, maxHistCountTag);
					final String histCountString = AppUtils.getChildText(node, histCountTimeTag);
					final String intervalTimeString = AppUtils.getChildText(node, intervalTimeTag);
					final String rawTimeBoundString = AppUtils.getChildText(node, rawTimeBoundTag);
					// A missing child element leaves that field at its default of 0.
					CountLimit CLimit = new CountLimit();
					if (targetUserString != null)
						CLimit.ownerId = Long.parseLong(targetUserString, 10);
					if (diaryIdString != null)
						CLimit.profileId = Long.parseLong(diaryIdString, 10);
					if (maxHistCountString != null)
						CLimit.maxCount = Integer.parseInt(maxHistCountString, 10);
					if (histCountString != null)
						CLimit.count = Short.parseShort(histCountString, 10);
					if (intervalTimeString != null)
						CLimit.intervalTime = Short.parseShort(intervalTimeString, 10);
					if (rawTimeBoundString != null)
						CLimit.bound = Long.parseLong(rawTimeBoundString, 10);
					list.add(CLimit);
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
		// A file with no ExtraInfo entries, or one that failed to parse, reports failure and
		// changes nothing.
		if (list.size() == 0)
			return false;
		// Import and update relational IDs.
		for (CountLimit CL : list) {
			// The diary ID in the file is mapped to the matching ID among dss. A result of 0 means
			// no summary matched, and that entry is dropped.
			profileId = findValueById(CL.profileId, dss);
			if (profileId == 0)
				continue;
			CL.profileId = profileId;
			// Replaces any existing record for the same owner and mapped profile. The owner ID is
			// taken from the file unchanged.
			insertRecord(CL.ownerId, CL.profileId, CL);
		}
		// Returns true even if every entry was dropped because no ID matched.
		return true;
	}

	/**
	 * Delete associated records of this table by a specific user id.
	 * @param targetUser user id.
	 */
	void deleteByUser(long targetUser) {
		// Removes this user's rows for every profile.
		this.database.delete(tableName, "TargetUser = " + targetUser, null);
	}
}
