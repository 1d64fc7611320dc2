/*
 * Holds the area an IP address lookup resolved to: the queried address, an int code, and, for each
 * level of country, area, region, city, county and isp, both a name and an id as strings. The
 * values are filled one by one through setters.
 */
package com.velririx.android.util.ip;

/**
 * 通过IP地址查询到的地区信息
 */
public class AreaInfo {
	private int code;
	private String ipAddress;
	private String countryName;
	private String areaName;
	private String regionName;
	private String cityName;
	private String countyName;
	private String ispName;
	private String countryId;
	private String areaId;
	private String regionId;
	private String cityId;
	private String countyId;
	private String ispId;

	/**
	 * Setters store values as given, with no null or format check, so any level left unset stays
	 * null and code stays 0.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setCountyName(String countyName) {
		this.countyName = countyName;
	}

	public void setIspName(String ispName) {
		this.ispName = ispName;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setCountyId(String countyId) {
		this.countyId = countyId;
	}

	public void setIspId(String ispId) {
		this.ispId = ispId;
	}
}
