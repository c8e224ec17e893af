package com.mitedor.gazovikandroid;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML replies of the RunQuery web service: each row of the result is a "Table"
 * element whose children hold the column values.
 */
public class XMLfunctions {
	private static final String TAG = "Gazovik XMLfunctions";

	/**
	 * Returns null, after logging, when xml is not well-formed (an empty reply included); the
	 * callers do not check for that.
	 */
	public static Document XMLfromString(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(TAG, "XML parse error: " + e.toString());
			return null;
		}
	}

	/**
	 * Text of the first element called name inside item, or "" when item has none.
	 */
	public static String getValue(Element item, String name) {
		NodeList nodes = item.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return "";
		return nodes.item(0).getTextContent();
	}
}
