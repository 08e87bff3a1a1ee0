package com.pelvador.ilib.chart;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.pelvador.utils.AppUtils;

/**
 * Base of the table classes: DatabaseHelper runs their DDL on the database it is given, and
 * DatabaseEngine points them at a new handle with attachDatabase.
 */
abstract class DbTable {

	protected abstract void createTable(SQLiteDatabase database);

	protected abstract void createIndex(SQLiteDatabase database);

	protected abstract void dropTable(SQLiteDatabase database);

	protected abstract void attachDatabase(SQLiteDatabase database);

	/**
	 * Maps a daily summary id as written in an export file to the id of the summary it became on
	 * import.
	 * @param oldId The id in the export file.
	 * @param dss The summaries DailySummaryTable.importXml imported.
	 * @return The new record id, or 0 if no imported summary had that id.
	 */
	long findValueById(long oldId, ArrayList<DailySummary> dss) {
		for (DailySummary ds : dss) {
			if (ds.importedId == oldId)
				return ds.getRecordId();
		}
		// 0 never names a real row, because autoincrement ids start at 1. Each call scans the
		// whole list.
		return 0;
	}

	/**
	 * Converts values to the string arguments of a query.
	 */
	static String[] args(long... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = Long.toString(values[i]);
		return args;
	}

	/**
	 * Reads an export file of version 1.
	 * @param file A File containing the content.
	 * @return The root element, or null if the file cannot be read or has another version.
	 */
	static Element readXml(File file) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			// A file without Version "1" is treated like an unreadable one and gives null.
			return "1".equals(AppUtils.getChildText(root, "Version")) ? root : null;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates the root element of an export file of version 1.
	 * @param rootTag The tag of the root element.
	 * @return The root element.
	 */
	static Element newXml(String rootTag) throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(rootTag);
		document.appendChild(root);
		// The version child is what readXml checks before it accepts a file.
		addChild(root, "Version", "1");
		return root;
	}

	static Element addChild(Element parent, String tag, String text) {
		Element child = parent.getOwnerDocument().createElement(tag);
		// A text node escapes markup, so the summary JSON is stored as plain text.
		child.appendChild(parent.getOwnerDocument().createTextNode(text));
		parent.appendChild(child);
		return child;
	}

	static void writeXml(Element root, File file) throws TransformerException {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()), new StreamResult(file));
	}
}
