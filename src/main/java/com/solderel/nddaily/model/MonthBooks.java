/*
 * One stored issue of a month: ORMLite keeps each field marked @DatabaseField as a column of the
 * row, beside the id that DBObject generates on create, and the getters and setters only carry the
 * values.
 */
package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 期刊: one issue of a month list
 */
public class MonthBooks extends DBObject {

	private static final long serialVersionUID = 1L;

	/** 期刊目录名 */
	@DatabaseField
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** 发行日期 yyyy-MM-dd */
	@DatabaseField
	private String issue_date;

	/**
	 * Held as text; the fixed yyyy-MM-dd width makes a text order of this column the same as date
	 * order.
	 */
	public String getIssue_date() {
		return issue_date;
	}

	public void setIssue_date(String issue_date) {
		this.issue_date = issue_date;
	}

	/** 下载状态: -1 deleted, <=1 not downloaded, 2 covers and thumbnails done, 3 complete */
	@DatabaseField
	private int downLoadStatus;

	/**
	 * A new object holds 0, which already falls in the not-downloaded range, until a setter moves
	 * it on to 2 or 3.
	 */
	public int getDownLoadStatus() {
		return downLoadStatus;
	}

	public void setDownLoadStatus(int downLoadStatus) {
		this.downLoadStatus = downLoadStatus;
	}

	/** 小封面文件名 */
	@DatabaseField
	private String cover_small;

	public String getCover_small() {
		return cover_small;
	}

	public void setCover_small(String cover_small) {
		this.cover_small = cover_small;
	}

	@DatabaseField
	private String title;

	public void setTitle(String title) {
		this.title = title;
	}

	/** 大小 MB */
	@DatabaseField
	private String pack_size;

	/**
	 * The size in MB stays a string, so it must be parsed before any sum or comparison.
	 */
	public String getPack_size() {
		return pack_size;
	}

	public void setPack_size(String pack_size) {
		this.pack_size = pack_size;
	}

	/** 期刊地址 */
	@DatabaseField
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** 小封面本地路径 */
	@DatabaseField
	private String local_path;

	public String getLocal_path() {
		return local_path;
	}

	public void setLocal_path(String local_path) {
		this.local_path = local_path;
	}

	/** 栏目 KEY:VALUE|... */
	@DatabaseField
	private String sections;

	public String getSections() {
		return sections;
	}

	public void setSections(String sections) {
		this.sections = sections;
	}

	@DatabaseField
	private int page_count;

	public void setPage_count(int page_count) {
		this.page_count = page_count;
	}
}
