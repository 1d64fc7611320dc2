/*
 * Reads month totals with SAX. Each item element becomes a MonthTotal that is created when its
 * month is new, or updated in place when its count differs from the stored one; an unchanged month
 * is skipped. Created and updated totals are collected in resultSet. Stored totals are loaded once
 * in the constructor and compared by issue month.
 */
package com.solderel.nddaily.parse;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthTotal;
import com.velririx.android.util.StringUtil;
import com.solderel.ormlite.NDJHBaseDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MonthTotalParseHandler extends DefaultHandler implements
		IResultSetHandler {
	private DatabaseHelper helper = null;
	private MonthTotal monthTotal;
	private List<MonthTotal> monthTotalList = null;
	private List<Object> resultSet = new ArrayList<Object>();

	public MonthTotalParseHandler(DatabaseHelper helper) {
		super();
		this.helper = helper;
		monthTotalList = queryAllMonthTotal();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (!localName.equalsIgnoreCase("items")) {
			if (localName.equalsIgnoreCase("item")) {
				if (attributes != null) {
					monthTotal = new MonthTotal();
					// The count comes from _count, with 0 as the fallback value.
					int count = StringUtil.toInteger(
							attributes.getValue("_count"), 0);
					String _issuemonth = attributes.getValue("_issuemonth");
					String url = attributes.getValue("_url");
					monthTotal.setCount(count);
					monthTotal.setIssue_month(_issuemonth);
					// 只接受指定服务器上的地址
					if (url.startsWith("http://media.example")) {
						monthTotal.setUrl(url);
					} else {
						// A null monthTotal makes endElement skip the item.
						monthTotal = null;
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("item")) {
			try {
				if (monthTotal != null) {
					boolean exists = false;
					// A null list, returned when the query failed, makes every item count as new.
					if (!StringUtil.isNull(monthTotalList)) {
						for (MonthTotal existTotal : monthTotalList) {
							if (monthTotal.getIssue_month().equals(
									existTotal.getIssue_month())) {
								exists = true;
								// For example, stored 10 and parsed 12 cause an update; equal
								// counts change nothing.
								if (monthTotal.getCount() != existTotal
										.getCount()) {
									// Reusing the stored id makes the update target the existing
									// row.
									monthTotal.setId(existTotal.getId());
									helper.getMonthTotalDao().update(monthTotal);
									resultSet.add(monthTotal);
								}
								break;
							}
						}
					}
					if (!exists) {
						helper.getMonthTotalDao().create(monthTotal);
						resultSet.add(monthTotal);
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

	private List<MonthTotal> queryAllMonthTotal() {
		try {
			NDJHBaseDao<MonthTotal, Integer> dao = helper.getMonthTotalDao();
			return dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
