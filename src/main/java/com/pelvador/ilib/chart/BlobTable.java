/*
 * Stores binary payloads in a SQLite table, keyed by target user, a time in seconds and a numeric
 * type, with an extra user parameter. The DbTable hooks create the table and its composite index
 * and drop it. The package-private methods insert, delete and query rows, building every WHERE
 * clause from numeric arguments. readBlob turns query rows into BlobRecord objects and relies on
 * the column order fixed in createTable. exportBlobs and importXml move rows through a versioned
 * XML file with Base64 data, so the tag constants and the version must match on both sides.
 */
package com.pelvador.ilib.chart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Base64;

import com.pelvador.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class BlobTable extends DbTable
{
	/**
	 * One table row without _id; the fields follow columns 1 to 5 in the order createTable
	 * declares them.
	 */
	public class BlobRecord
	{
		public long targetUser;
		public long dateTime;
		public long type;
		public byte []data;
		/**
		 * The schema defaults this column to -1, but insertBlob always writes an explicit value.
		 */
		public long userParam;
	}
	
	/**
	 * Handle used by every data method; the constructor sets it and attachDatabase replaces it.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Fixed export file name: isBlobFile compares against it ignoring case, and exportBlobs
	 * overwrites it on each call.
	 */
	private final String FILE_NAME = "BlobInfo.xml";
	private final String TAG_VERSION = "Version";
	private final String TAG_BLOB = "blob";
	/**
	 * importXml rejects any file whose Version text is not exactly this string.
	 */
	private final String VERSION_VALUE = "1";
	private final String ATTR_ID = "id";
	private final String TAG_TARGET_USER = "target_user";
	private final String TAG_DATE_TIME = "date_time";
	private final String TAG_TYPE = "type";
	private final String TAG_DATA = "data";
	private final String TAG_USER_PARAM = "user_param";
	
	private final String TAG = BlobTable.class.getSimpleName();
	
	BlobTable(SQLiteDatabase db)
	{
		this.db = db;
	}
	
	/**
	 * Reads by column index, so it assumes every column is selected in schema order, as the null
	 * projections in the queries below do; index 0 is _id and is skipped.
	 */
	private BlobRecord readBlob(Cursor cursor)
	{
		BlobRecord record = new BlobRecord();
		record.targetUser = cursor.getLong(1);
		record.dateTime = cursor.getLong(2);
		record.type = cursor.getLong(3);
		record.data = cursor.getBlob(4);
		record.userParam = cursor.getLong(5);
		return record;
	}
	
	@Override
	protected void attachDatabase(SQLiteDatabase db)
	{
		this.db = db;
	}

	@Override
	protected void createIndex(SQLiteDatabase db)
	{
		// The key columns come in the same order as the user, time and type filters used by the
		// query and delete methods.
		db.execSQL("CREATE INDEX BlobInfo_INDEX ON BlobInfo (_target_user , _datetime , _type);");
	}
	
	@Override
	protected void createTable(SQLiteDatabase db)
	{
		db.execSQL(
					"create table BlobInfo" +
					"(_id integer primary key autoincrement, _target_user integer, _datetime integer, _type integer, _blob blob, _user_param integer default -1);"
				  );
	}
	
	/**
	 * Deletes rows of one user of any type whose _datetime is in the inclusive range (begin 100,
	 * end 200 removes rows at 100 and at 200). Returns true only when at least one row was
	 * removed.
	 */
	boolean deleteRange(long targetUser,long beginSeconds,long endSeconds)
	{
		return db.delete("BlobInfo", "_target_user = " + targetUser + " AND _datetime BETWEEN " + beginSeconds + " AND " + endSeconds,null) != 0;
	}

	/**
	 * When delete is true, rows with the same user, time and type are removed first, so the new
	 * row replaces them; when false, rows with the same key pile up. Returns true when insert
	 * gives a row id rather than -1.
	 */
	boolean insertBlob(long targetUser,long seconds,long type,long userParam,byte []content,boolean delete)
	{
		if(delete)
		{
			deleteBlob(targetUser,seconds,type);
		}
		ContentValues cv = new ContentValues();
		cv.put("_target_user", targetUser);
		cv.put("_datetime",seconds);
		cv.put("_type", type);
		cv.put("_blob", content);
		cv.put("_user_param", userParam);
		return db.insert("BlobInfo", null, cv) != -1;
	}

	/**
	 * Matches all three key columns exactly; insertBlob ignores the result.
	 */
	private boolean deleteBlob(long targetUser,long dateTime,long type)
	{
		String whereClause = "_target_user = " + targetUser + " AND _datetime = " + dateTime + " AND _type = " + type;
		return db.delete("BlobInfo", whereClause, null) != 0;
	}
	
	/**
	 * Parses the file, checks the root's Version child, then inserts one row per blob element
	 * without removing existing rows. Returns false only when Version is missing or differs;
	 * caught parser and I/O exceptions are printed and the method goes on to return true.
	 */
	boolean importXml(File file)
	{
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(file);
			Element root = document.getDocumentElement();
			
			String version = AppUtils.getChildText(root, TAG_VERSION);
			if(version == null)
			{
				return false;
			}
			
			if(!version.equals(VERSION_VALUE))
			{
				return false;
			}
			
			// getElementsByTagName matches blob elements at any depth below the root, not only
			// direct children.
			NodeList nodeList = root.getElementsByTagName(TAG_BLOB);
			if(nodeList != null && nodeList.getLength() > 0)
			{
				for(int i = 0;i < nodeList.getLength();i++)
				{
					Element el = (Element)nodeList.item(i);
					String targetUser = AppUtils.getChildText(el, TAG_TARGET_USER);
					String dataTime = AppUtils.getChildText(el, TAG_DATE_TIME);
					String type = AppUtils.getChildText(el, TAG_TYPE);
					String data = AppUtils.getChildText(el, TAG_DATA);
					String userParam = AppUtils.getChildText(el, TAG_USER_PARAM);
					
					// Decodes with the same Base64.DEFAULT flag that exportBlobs uses to encode.
					byte []decoded = Base64.decode(data, Base64.DEFAULT);
					insertBlob(Long.parseLong(targetUser),Long.parseLong(dataTime),Long.parseLong(type),Long.parseLong(userParam),decoded,false);
				}
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		catch (SAXException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Compares only the file name, ignoring case; the directory and contents are not checked.
	 */
	boolean isBlobFile(File file)
	{
		String fileName = file.getName();
		return fileName.equalsIgnoreCase(FILE_NAME);
	}
	
	/**
	 * Returns one user's rows of one type with _datetime in the inclusive range, oldest first, or
	 * an empty list when none match.
	 */
	ArrayList<BlobRecord> queryBlobsByType(long targetUser,long beginSeconds,long endSeconds,long type)
	{
		SQLiteQueryBuilder sqQueryBuilder = new SQLiteQueryBuilder();
		sqQueryBuilder.setTables("BlobInfo");
		String where = "_target_user = " + targetUser + " AND _type = " + type + " AND (_datetime BETWEEN " + beginSeconds + " AND " + endSeconds + " )";
		sqQueryBuilder.appendWhere(where);
		Cursor cursor = sqQueryBuilder.query(db, null,null, null, null, null, "_datetime ASC");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
		// nothing.
		cursor.moveToFirst();
		ArrayList<BlobRecord> ret = new ArrayList<BlobRecord>();
		while(!cursor.isAfterLast())
		{
			ret.add(readBlob(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Writes all of the user's blobs in the inclusive range, of any type, to FILE_NAME inside
	 * debugAppDir: a BlobInfo root, a Version element, then one blob element per record with an id
	 * attribute counting from 0 in query order. Returns a one-element list holding that file.
	 */
	ArrayList<File> exportBlobs(long targetUser,long beginSeconds,long endSeconds,File debugAppDir)
	{
		ArrayList<BlobRecord> records = queryBlobs(targetUser,beginSeconds,endSeconds);
		ArrayList<File> fileArray = new ArrayList<File>();
		
		File file = new File(debugAppDir,FILE_NAME);
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("BlobInfo");
			doc.appendChild(rootElement);
			Element versionEl = doc.createElement(TAG_VERSION);
			Text versionTextEl = doc.createTextNode(VERSION_VALUE);
			versionEl.appendChild(versionTextEl);
			rootElement.appendChild(versionEl);
			Iterator<BlobRecord> iter = records.iterator();
			int index = 0;
			while(iter.hasNext())
			{
				BlobRecord record = iter.next();
				Element blobEl = doc.createElement(TAG_BLOB);
				Attr attr = doc.createAttribute(ATTR_ID);
				attr.setValue(String.valueOf(index++));
				blobEl.setAttributeNode(attr);
				
				Element targetUserEl = doc.createElement(TAG_TARGET_USER);
				Text targetUserTextEl = doc.createTextNode(Long.toString(record.targetUser));
				targetUserEl.appendChild(targetUserTextEl);
				blobEl.appendChild(targetUserEl);
				
				Element dateTimeEl = doc.createElement(TAG_DATE_TIME);
				Text dateTimeTextEl = doc.createTextNode(Long.toString(record.dateTime));
				dateTimeEl.appendChild(dateTimeTextEl);
				blobEl.appendChild(dateTimeEl);
				
				Element typeEl = doc.createElement(TAG_TYPE);
				Text typeTextEl = doc.createTextNode(Long.toString(record.type));
				typeEl.appendChild(typeTextEl);
				blobEl.appendChild(typeEl);
				
				// Base64.DEFAULT breaks long output into lines; importXml decodes with the same
				// flag.
				String encoded = Base64.encodeToString(record.data, Base64.DEFAULT);
				Element dataEl = doc.createElement(TAG_DATA);
				Text dataTextEl = doc.createTextNode(encoded);
				dataEl.appendChild(dataTextEl);
				blobEl.appendChild(dataEl);
				
				Element userParamEl = doc.createElement(TAG_USER_PARAM);
				Text userParamTextEl = doc.createTextNode(Long.toString(record.userParam));
				userParamEl.appendChild(userParamTextEl);
				blobEl.appendChild(userParamEl);
				rootElement.appendChild(blobEl);
			}
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result =  new StreamResult(new FileOutputStream(file));
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		// Added after the try block, so the file is in the list whether or not the write
		// succeeded.
		fileArray.add(file);
		
		return fileArray;
	}
	
	/**
	 * Removes every row of the user; the deleted row count is discarded.
	 */
	void deleteByUser(long targetUser)
	{
		db.delete("BlobInfo","_target_user = " + targetUser, null);
	}
	
	/**
	 * Applies to all users and types, range inclusive; true when any row was deleted.
	 */
	boolean deleteByTime(long beginSeconds,long endSeconds)
	{
		return db.delete("BlobInfo", "_datetime BETWEEN " + beginSeconds + " AND " + endSeconds, null) != 0;
	}
	
	/**
	 * Uses the same filter as queryBlobsByType, so it removes exactly the rows that query would
	 * return.
	 */
	boolean deleteByTypeAndTime(long targetUser,long beginSeconds,long endSeconds,long type)
	{
		return db.delete("BlobInfo", "_target_user = " + targetUser + " AND _type = " + type + " AND (_datetime BETWEEN " + beginSeconds + " AND " + endSeconds + ") ", null) != 0;
	}
	
	
	@Override
	protected void dropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS BlobInfo");
	}
	/**
	 * Gets the newest row of a user and type at any time by sorting _datetime descending and
	 * reading only the first row; returns null when there is none.
	 */
	BlobRecord findBlob(long targetUser,long type)
	{
		SQLiteQueryBuilder sqQueryBuilder = new SQLiteQueryBuilder();
		sqQueryBuilder.setTables("BlobInfo");
		String where = "_target_user = " + targetUser + " AND _type = " + type;
		sqQueryBuilder.appendWhere(where);
		Cursor cursor = sqQueryBuilder.query(db,null,null, null, null, null, "_datetime DESC");
		cursor.moveToFirst();
		BlobRecord ret = null;
		if(!cursor.isAfterLast())
		{
			BlobRecord record = readBlob(cursor);
			ret = record;
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Same as queryBlobsByType without the type filter; exportBlobs uses it.
	 */
	private ArrayList<BlobRecord> queryBlobs(long targetUser,long beginSeconds,long endSeconds)
	{
		SQLiteQueryBuilder sqQueryBuilder = new SQLiteQueryBuilder();
		sqQueryBuilder.setTables("BlobInfo");
		String where = "(_datetime BETWEEN " + beginSeconds + " AND " + endSeconds + ") AND _target_user = " + targetUser;
		sqQueryBuilder.appendWhere(where);
		Cursor cursor = sqQueryBuilder.query(db, null,null, null, null, null, "_datetime ASC");
		cursor.moveToFirst();
		ArrayList<BlobRecord> ret = new ArrayList<BlobRecord>();
		while(!cursor.isAfterLast())
		{
			ret.add(readBlob(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}
}
