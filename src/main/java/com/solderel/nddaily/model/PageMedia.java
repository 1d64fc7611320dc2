/*
 * Holds one media item placed on a book page, stored through ORMLite with book_page_id linking it
 * to its page. Remote URLs and local paths come in pairs, one pair for the media and one for its
 * thumbnail. Option fields such as download, auto_play, show_controller and is_public are strings,
 * so callers compare text values rather than booleans.
 */
package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 媒体信息 相对应数据库中 外链为同一个page
 *
 */
public class PageMedia extends DBObject {

	private static final long serialVersionUID = 1L;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	
	/** 类型      String*/
	@DatabaseField
	private String media_type;

	/**
	 * Free text; no set of allowed values is defined in this class.
	 */
	public String getMedia_type() {
		return media_type;
	}

	public void setMedia_type(String media_type) {
		this.media_type = media_type;
	}

	/** URL地址 */
	@DatabaseField
	private String media_url;

	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	/** 本地路径 */
	@DatabaseField
	private String media_local_path;

	public String getMedia_local_path() {
		return media_local_path;
	}

	public void setMedia_local_path(String media_local_path) {
		this.media_local_path = media_local_path;
	}

	/** 图片地址 */
	@DatabaseField
	private String media_thumb_url;

	public String getMedia_thumb_url() {
		return media_thumb_url;
	}

	public void setMedia_thumb_url(String media_thumb_url) {
		this.media_thumb_url = media_thumb_url;
	}

	/** 图片本地路径 */
	@DatabaseField
	private String media_thumb_local_path;

	public String getMedia_thumb_local_path() {
		return media_thumb_local_path;
	}

	public void setMedia_thumb_local_path(String media_thumb_local_path) {
		this.media_thumb_local_path = media_thumb_local_path;
	}

	/** horizontal(横向)  vertical(纵向)  */
	@DatabaseField
	private String direction;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/** 是否点击下载 no, yes true */
	@DatabaseField
	private String download;

	/**
	 * Returns the raw stored string without interpreting it, so each caller decides which
	 * spellings count as affirmative.
	 */
	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	/** 是否自动播放  yes ，no */
	@DatabaseField
	private String auto_play;

	public String getAuto_play() {
		return auto_play;
	}

	public void setAuto_play(String auto_play) {
		this.auto_play = auto_play;
	}

	/**
	 * 是否显示播放控制条(仅针对视频） show,no
	 */
	@DatabaseField
	private String show_controller;

	public String getShow_controller() {
		return show_controller;
	}

	public void setShow_controller(String show_controller) {
		this.show_controller = show_controller;
	}

	/**
	 * 是否公开: yes,wifi  公开, wifi下公开
	 */
	@DatabaseField
	private String is_public;

	/**
	 * Can hold a third state beyond yes or no ("wifi"), so it cannot be reduced to a boolean.
	 */
	public String getIs_public() {
		return is_public;
	}

	public void setIs_public(String is_public) {
		this.is_public = is_public;
	}

	/** 视频、音频的宽 */
	@DatabaseField
	private Integer width;

	/**
	 * Boxed Integer, so an empty column reads back as null. By contrast, x and y below are
	 * primitive floats and default to 0.
	 */
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	/** 视频、音频的高 */
	@DatabaseField
	private Integer height;

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	/** 视频、音频的X 坐标 */
	@DatabaseField
	private float x;

	/**
	 * Primitive float, so it is 0 when never set.
	 */
	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	/** 视频、音频的Y 坐标 */
	@DatabaseField
	private float y;

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	/** 视频发布时间 */
	@DatabaseField
	private String publish_time;

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}
	
	
	/** 页面图片 id */
	@DatabaseField
	private int book_page_id;

	/**
	 * Primitive int, 0 until set; it holds the id of the owning BookPage row.
	 */
	public int getBook_page_id() {
		return book_page_id;
	}

	public void setBook_page_id(int book_page_id) {
		this.book_page_id = book_page_id;
	}
	
	


}
