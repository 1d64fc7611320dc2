/*
 * Picks a SAX handler by file name, for an existing .xml file that is not a directory. Names
 * ending in "XML.xml" get BookPageParseHandler, with obj cast to MonthBooks. Names ending in
 * "total.xml" get MonthTotalParseHandler, and obj is unused. Any other .xml name gets
 * MonthBooksParseHandler, with obj cast to String.
 */
package com.solderel.nddaily.parse;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthBooks;

import java.io.File;

import org.xml.sax.helpers.DefaultHandler;

public class XMLDataHandlerFactory {
	public static DefaultHandler getHandler(File file, DatabaseHelper helper,
			Object obj) {
		DefaultHandler handler = null;
		System.out.println("file:" + file);
		if (file != null) {
			if (file.getName().endsWith(".xml") && file.exists()
					&& !file.isDirectory()) {
				if (file.getName().endsWith("XML.xml")) {
					handler = new BookPageParseHandler(helper,
							(MonthBooks) obj);
				} else if (file.getName().endsWith("total.xml")) {
					handler = new MonthTotalParseHandler(helper);
				} else {
					System.out
							.println("MonthBooksParseHandler is running :");
					handler = new MonthBooksParseHandler(helper,
							(String) obj);
				}
			}
		}

		// Null when the file is null, missing, a directory or not named .xml.
		return handler;
	}
}
