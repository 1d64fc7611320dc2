/*
 * Parses an XML file with SAX inside one database transaction, using the handler
 * XMLDataHandlerFactory picks for the file, database and parameter, and returns the result set
 * that handler built.
 */
package com.solderel.nddaily.parse;

import com.solderel.nddaily.db.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class XMLDataParser {
    /**
     * The static synchronized method holds the class lock, so parses run one at a time. Any
     * exception is printed and swallowed, and the caller gets null.
     */
    public static synchronized Object parse(File file, DatabaseHelper db, Object parm) {
        InputStream is = null;
        Object result_set = null;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            db.getWritableDatabase().beginTransaction();
            SAXParser parser = spf.newSAXParser();
            DefaultHandler handler = XMLDataHandlerFactory.getHandler(file, db, parm);
            // With no handler, nothing is parsed, but the transaction is still marked successful
            // and null is returned.
            if (handler != null) {
                is = new FileInputStream(file);
                parser.parse(is, handler);
                // The handler must also implement IResultSetHandler, or this cast throws and the
                // transaction rolls back.
                result_set = ((IResultSetHandler) handler).getResultSet();
            }
            db.getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failed parse rolls back what it stored
            db.getWritableDatabase().endTransaction();
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (Exception e) {
                }
            }
        }
        return result_set;
    }
}
