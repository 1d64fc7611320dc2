package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 天气城市: the last weather fetched for a city, one row per city.
 */
public class WeatherCity extends DBObject {

	private static final long serialVersionUID = 1L;

	/** 城市名 */
	@DatabaseField(unique = true)
	private String city;

	/** 天气种类 (pinyin, e.g. qing): picks the drawables tq_<kind> and main_bg_<kind> */
	@DatabaseField
	private String kind;

	/** 天气描述 */
	@DatabaseField
	private String weather;

	/** 气温 */
	@DatabaseField
	private String temp;

	/** 日期 yyyy-MM-dd */
	@DatabaseField
	private String date;

	public String getCity() {
		return city;
	}

	/**
	 * city is unique in the table, so a second create with the same name fails; WeatherManager
	 * updates the existing row instead.
	 */
	public void setCity(String city) {
		this.city = city;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Kept as the service's text and never parsed here.
	 */
	public void setDate(String date) {
		this.date = date;
	}
}
