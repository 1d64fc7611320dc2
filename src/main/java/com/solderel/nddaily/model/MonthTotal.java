/*
 * One month of the catalogue: ORMLite stores issue_month, count and url as columns beside the id
 * that DBObject generates.
 */
package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 总版: one month entry of total.xml
 */
public class MonthTotal extends DBObject {

	private static final long serialVersionUID = 1L;

	/** 月份 yyyy-MM */
	@DatabaseField
	private String issue_month;

	public String getIssue_month() {
		return issue_month;
	}

	public void setIssue_month(String issue_month) {
		this.issue_month = issue_month;
	}

	/** 期数 */
	@DatabaseField
	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** 月刊列表地址 */
	@DatabaseField
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** 月刊列表本地路径 (not stored) */
	private String month_xml_path;

	public String getMonth_xml_path() {
		return month_xml_path;
	}

	public void setMonth_xml_path(String month_xml_path) {
		this.month_xml_path = month_xml_path;
	}
}
