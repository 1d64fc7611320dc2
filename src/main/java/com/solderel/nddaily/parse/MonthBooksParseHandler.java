/*
 * Reads a books listing with SAX. Each book element becomes a MonthBooks filled from its item
 * child, and on the book end tag it is saved unless a stored book has the same issue date. The
 * stored books are read once in the constructor for the given month. Saved books that have a small
 * cover are collected in resultSet.
 */
package com.solderel.nddaily.parse;

import com.j256.ormlite.stmt.QueryBuilder;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthBooks;
import com.velririx.android.util.StringUtil;
import com.solderel.ormlite.NDJHBaseDao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MonthBooksParseHandler extends DefaultHandler implements
		IResultSetHandler {
	private DatabaseHelper helper = null;
	private MonthBooks monthBooks;
	private String _count;
	private String _baseUrl;

	private ArrayList<Object> resultSet = new ArrayList<Object>();

	private StringBuilder builder;

	private List<MonthBooks> existMonthBookList = null;

	private String basePath = "/sdcard/sdcard_ext/data/com.solderel.nddaily/";

	/**
	 * The existing list is read only here; books created during this parse are not added to it.
	 */
	public MonthBooksParseHandler(DatabaseHelper helper, String _issuemonth) {
		this.helper = helper;
		existMonthBookList = this.queryAllMonthBooks(_issuemonth);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// The books and settings container elements carry nothing used here.
		if (!localName.equalsIgnoreCase("books")
				&& !localName.equalsIgnoreCase("settings")) {
			if (localName.equalsIgnoreCase("baseinfo")) {
				_baseUrl = attributes.getValue("_baseUrl");
				_count = attributes.getValue("_count");
			} else if (localName.equalsIgnoreCase("book")) {
				monthBooks = new MonthBooks();
			} else if (localName.equalsIgnoreCase("item")) {
				String _coversmall = attributes.getValue("_coversmall");
				String _issuedate = attributes.getValue("_issuedate");
				String _title = attributes.getValue("_title");
				String _packsize = attributes.getValue("_packsize");
				String _url = attributes.getValue("_url");
				String _key = attributes.getValue("_key");

				// Item attributes go into the book opened by the preceding book element.
				monthBooks.setCover_small(_coversmall);
				monthBooks.setIssue_date(_issuedate);
				monthBooks.setTitle(_title);
				monthBooks.setPack_size(_packsize);
				monthBooks.setUrl(_url);
				monthBooks.setKey(_key);
				// For example, key "k1" and cover "c.jpg" give basePath + "k1/c.jpg"; basePath
				// already ends with "/".
				monthBooks.setLocal_path(localPath(_key + File.separator
						+ _coversmall));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("book")) {
			try {
				// 已存在同一发行日期的月刊时不再保存
				boolean exists = false;
				// A null list, returned when the query failed, makes every book count as new.
				if (!StringUtil.isNull(existMonthBookList)) {
					for (MonthBooks existBook : existMonthBookList) {
						if (monthBooks.getIssue_date().equals(
								existBook.getIssue_date())) {
							exists = true;
							break;
						}
					}
				}
				if (!exists) {
					helper.getMonthBooksDao().create(monthBooks);
					// Books without a small cover are saved but not returned.
					if (!StringUtil.isEmpty(monthBooks.getCover_small())) {
						resultSet.add(monthBooks);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<Object> getResultSet() {
		return resultSet;
	}

	private String localPath(String name) throws SAXException {
		String path = basePath + name;
		try {
			String root = new File(basePath).getCanonicalPath() + File.separator;
			if (new File(path).getCanonicalPath().startsWith(root)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new SAXException("Local path outside data folder: " + name);
	}

	private List<MonthBooks> queryAllMonthBooks(String _issuemonth) {
		try {
			NDJHBaseDao<MonthBooks, Integer> dao = helper.getMonthBooksDao();
			QueryBuilder<MonthBooks, Integer> queryBuilder = dao.queryBuilder();

			// The LIKE pattern matches any issue_date that contains the month string.
			queryBuilder.where().like("issue_date", "%" + _issuemonth + "%");
			return dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
