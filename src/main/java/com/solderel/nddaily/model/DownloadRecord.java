/*
 * Stores one download entry in which down_type picks a kind from the DOWNLOAD_TYPE_ constants,
 * type_id names the item of that kind, and download_date is kept as text. currPosition and
 * stopDownload are not database columns, so a freshly loaded record starts with -1 and false.
 */
package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

public class DownloadRecord extends DBObject {
	/**
	 * Values stored in down_type: 0 for cover, 1 for content, 2 for video.
	 */
	public static final int DOWNLOAD_TYPE_COVER = 0;
	public static final int DOWNLOAD_TYPE_CONTENT = 1; 
	public static final int DOWNLOAD_TYPE_VIDEO = 2; 
	
	private static final long serialVersionUID = 1L;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@DatabaseField
	private int down_type;
	public int getDown_type() {
		return down_type;
	}

	public void setDown_type(int down_type) {
		this.down_type = down_type;
	}

	@DatabaseField
	private int type_id;
	public int getType_id() {
		return type_id;
	}

	public void setType_id(int type_id) {
		this.type_id = type_id;
	}

	@DatabaseField
	private String download_date;
	public String getDownload_date() {
		return download_date;
	}

	public void setDownload_date(String download_date) {
		this.download_date = download_date;
	}

	/**
	 * Boxed Integer that starts at -1; callers may also set it to null.
	 */
	private Integer currPosition = -1;
	public Integer getCurrPosition() {
		return currPosition;
	}

	public void setCurrPosition(Integer currPosition) {
		this.currPosition = currPosition;
	}

	@Override
	public String toString() {
		return "id[" + id + "], down_type[" + down_type + "], type_id[" + type_id + "], download_date[" + download_date
				+ "], currPosition[" + currPosition + "]";
	}
	/**
	 * Only a flag: nothing in this class reacts when it changes.
	 */
	private boolean stopDownload = false;

	public void setStopDownload(boolean stopDownload) {
		this.stopDownload = stopDownload;
	}

	public boolean isStopDownload() {
		return stopDownload;
	}
	
}
