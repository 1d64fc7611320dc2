/*
 * Maps one book page to the ORMLite table named by TABLE_NAME, with column-name constants and a
 * content URI for reaching the same rows through a provider. Fields tagged @DatabaseField are
 * stored as columns, while direction, small_flag and mediaList carry no annotation, so they exist
 * only in memory and must be filled in by the caller after a query. PageMedia rows point back to a
 * page through their own book_page_id, and the page itself stores an int month_book_id.
 */
package com.solderel.nddaily.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public class BookPage extends DBObject {

	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "bookpage";
	static final String AUTHORITY = "com.solderel.nddaily.plugin.NDDailyContentProvider";
	/**
	 * Column-name strings that match field names in this class: SID gives "id" for the inherited
	 * id, and PUBLISHE_TIME gives "publish_time". They let queries name columns without
	 * hard-coding text.
	 */
	public static final String SID = "id";
	public static final String MONTH_BOOK_ID = "month_book_id";
	public static final String HORI_COVER_TITLE = "hori_cover_title";
	public static final String HORI_COVER_LOCAL_PATH = "hori_cover_local_path";
	public static final String PUBLISHE_TIME = "publish_time";
	
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * Plain int codes; nothing in this class reads them.
	 */
	public static final int ITEM = 1;
	public static final int ITEM_ID = 2;

	/**
	 * id is inherited from DBObject; this override and the setter below only read and write that
	 * field.
	 */
	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@DatabaseField
	private String hori_content_url;

	public String getHori_content_url() {
		return hori_content_url;
	}

	public void setHori_content_url(String hori_content_url) {
		this.hori_content_url = hori_content_url;
	}

	@DatabaseField
	private String hori_content_local_path;

	public String getHori_content_local_path() {
		return hori_content_local_path;
	}

	public void setHori_content_local_path(String hori_content_local_path) {
		this.hori_content_local_path = hori_content_local_path;
	}

	@DatabaseField
	private String hori_content_multi;

	public String getHori_content_multi() {
		return hori_content_multi;
	}

	public void setHori_content_multi(String hori_content_multi) {
		this.hori_content_multi = hori_content_multi;
	}

	@DatabaseField
	private String hori_small_url;

	public String getHori_small_url() {
		return hori_small_url;
	}

	public void setHori_small_url(String hori_small_url) {
		this.hori_small_url = hori_small_url;
	}

	@DatabaseField
	private String hori_small_local_path;

	public String getHori_small_local_path() {
		return hori_small_local_path;
	}

	public void setHori_small_local_path(String hori_small_local_path) {
		this.hori_small_local_path = hori_small_local_path;
	}

	@DatabaseField
	private String hori_cover_title;

	public String getHori_cover_title() {
		return hori_cover_title;
	}

	public void setHori_cover_title(String hori_cover_title) {
		this.hori_cover_title = hori_cover_title;
	}

	@DatabaseField
	private String hori_cover_url;

	public String getHori_cover_url() {
		return hori_cover_url;
	}

	public void setHori_cover_url(String hori_cover_url) {
		this.hori_cover_url = hori_cover_url;
	}

	@DatabaseField
	private String hori_cover_local_path;

	public String getHori_cover_local_path() {
		return hori_cover_local_path;
	}

	public void setHori_cover_local_path(String hori_cover_local_path) {
		this.hori_cover_local_path = hori_cover_local_path;
	}

	@DatabaseField
	private String meta_title;

	public String getMeta_title() {
		return meta_title;
	}

	public void setMeta_title(String meta_title) {
		this.meta_title = meta_title;
	}

	@DatabaseField
	private String meta_keys;

	public String getMeta_keys() {
		return meta_keys;
	}

	public void setMeta_keys(String meta_keys) {
		this.meta_keys = meta_keys;
	}

	@DatabaseField
	private String vert_content_url;

	public String getVert_content_url() {
		return vert_content_url;
	}

	public void setVert_content_url(String vert_content_url) {
		this.vert_content_url = vert_content_url;
	}

	@DatabaseField
	private String category;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Kept as text; this class never parses it, so any date handling is left to callers.
	 */
	@DatabaseField
	private String publish_time;

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

	/**
	 * Not a database column, so a page loaded from the database has null here until a caller sets
	 * it.
	 */
	private String direction;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Stored int that defaults to 0 when never set.
	 */
	@DatabaseField
	private int month_book_id;

	public int getMonth_book_id() {
		return month_book_id;
	}

	public void setMonth_book_id(int month_book_id) {
		this.month_book_id = month_book_id;
	}


	/**
	 * Not persisted. Media rows reference this page by their book_page_id, so a caller must query
	 * them and set this list; until then it is null.
	 */
	private List<PageMedia> mediaList;

	public List<PageMedia> getMediaList() {
		return mediaList;
	}

	public void setMediaList(List<PageMedia> mediaList) {
		this.mediaList = mediaList;
	}

	/**
	 * Persisted, and false for newly built objects.
	 */
	@DatabaseField
	private boolean collection_flag = false;

	public void setCollection_flag(boolean collection_flag) {
		this.collection_flag = collection_flag;
	}

	public boolean isCollection_flag() {
		return collection_flag;
	}

	/**
	 * Memory-only flag, so it is false again after a reload.
	 */
	private boolean small_flag = false;

	public void setSmall_flag(boolean small_flag) {
		this.small_flag = small_flag;
	}

	public boolean isSmall_flag() {
		return small_flag;
	}

	

	/**
	 * Lists id, month_book_id, every stored string field and direction. It leaves out mediaList
	 * and both flags, and the text ends with ", " after direction.
	 */
	@Override
	public String toString() {
		return "id[" + id + "], month_book_id[" + month_book_id + "], hori_content_url[" + hori_content_url
				+ "], hori_content_local_path[" + hori_content_local_path + "], hori_content_multi["
				+ hori_content_multi + "], hori_small_url[" + hori_small_url + "], hori_small_local_path["
				+ hori_small_local_path + "], hori_cover_title[" + hori_cover_title + "], hori_cover_url["
				+ hori_cover_url + "], hori_cover_local_path[" + hori_cover_local_path + "], meta_title[" + meta_title
				+ "], meta_keys[" + meta_keys + "], vert_content_url[" + vert_content_url + "], category[" + category
				+ "], publish_time[" + publish_time + "], direction[" + direction + "], ";
	}

}
