/*
 * Looks up IP address information in three ways: region details for a given address from a remote
 * JSON service, a local IPv4 address from the device's network interfaces, and the public address
 * found by reading a remote web page. All methods are static and share only the log tag.
 * ipGetAreaInfo fills an AreaInfo field by field. getNetWorkIpAddress fetches the page and passes
 * its text to parseIpAddress, which keeps the first dotted-quad match.
 */
package com.velririx.android.util.ip;

import com.velririx.android.util.Log;
import com.velririx.android.util.NetworkUtil;
import com.velririx.android.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来获取IP地址信息的工具类
 * 
 */
public class IPAddressUtils {

	private static final String LOG_TAG = IPAddressUtils.class.getName();

	/**
	 * 获取指定IP的区域信息
	 * <p>
	 * 读取的参数<br>
	 * code 返回码<br>
	 * data 获得的数据<br>
	 * country 国家<br>
	 * area 地区<br>
	 * region 省份<br>
	 * city 城市<br>
	 * county 县<br>
	 * isp 运营商<br>
	 * country_id 代表国家的id<br>
	 * area_id 代表地区的id<br>
	 * region_id 代表省份的id<br>
	 * city_id 代表城市id<br>
	 * county_id 代表县的id<br>
	 * isp_id 代表运营商的id<br>
	 * ip ip地址<br>
	 * </p>
	 * 
	 * @param ipAddress
	 *            指定的ip
	 * @return AreaInfo对象
	 */
	public static AreaInfo ipGetAreaInfo(String ipAddress) {
		// Input that StringUtil.isEmpty rejects returns null at once, with no network request.
		if (!StringUtil.isEmpty(ipAddress)) {
			AreaInfo areaInfo = null;
			String areaInfoJsonStr = NetworkUtil
					.requestURL(new StringBuilder(
							"http://ip.taobao.com/service/getIpInfo.php?ip=")
							.append(StringUtil.toString(ipAddress)).toString());
			// An empty response leaves areaInfo null, so the caller gets null here too.
			if (!StringUtil.isEmpty(areaInfoJsonStr)) {
				areaInfo = new AreaInfo();
				try {
					JSONObject jsonObject = new JSONObject(areaInfoJsonStr);
					// Each key is read in its own try, so a missing or mistyped key only logs and
					// leaves that one field unset. For example, a reply without "isp" still yields
					// the city and the other fields.
					try {
						areaInfo.setCode(jsonObject.getInt("code"));
					} catch (JSONException e) {
						Log.e(LOG_TAG, "解析通过IP地址获取地区信息[code]异常...", e);
					}
					try {
						// getJSONObject throws when "data" is absent or is not an object, which
						// skips every field below but keeps the code already set.
						JSONObject areaInfoJsonObject = jsonObject
								.getJSONObject("data");
						if (areaInfoJsonObject != null) {
							try {
								areaInfo.setIpAddress(areaInfoJsonObject
										.getString("ip"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[ip]异常...",
										e);
							}
							try {
								areaInfo.setCountryName(areaInfoJsonObject
										.getString("country"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[country]异常...",
										e);
							}
							try {
								areaInfo.setAreaName(areaInfoJsonObject
										.getString("area"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[area]异常...", e);
							}
							try {
								areaInfo.setRegionName(areaInfoJsonObject
										.getString("region"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[region]异常...",
										e);
							}
							try {
								areaInfo.setCityName(areaInfoJsonObject
										.getString("city"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[city]异常...", e);
							}
							try {
								areaInfo.setCountyName(areaInfoJsonObject
										.getString("county"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[county]异常...",
										e);
							}
							try {
								areaInfo.setIspName(areaInfoJsonObject
										.getString("isp"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[isp]异常...", e);
							}
							try {
								areaInfo.setCountryId(areaInfoJsonObject
										.getString("country_id"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[country_id]异常...",
										e);
							}
							try {
								areaInfo.setAreaId(areaInfoJsonObject
										.getString("area_id"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[area_id]异常...",
										e);
							}
							try {
								areaInfo.setRegionId(areaInfoJsonObject
										.getString("region_id"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[region_id]异常...",
										e);
							}
							try {
								areaInfo.setCityId(areaInfoJsonObject
										.getString("city_id"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[city_id]异常...",
										e);
							}
							try {
								areaInfo.setCountyId(areaInfoJsonObject
										.getString("county_id"));
							} catch (JSONException e) {
								Log.e(LOG_TAG,
										"解析通过IP地址获取地区信息[county_id]异常...", e);
							}
							try {
								areaInfo.setIspId(areaInfoJsonObject
										.getString("isp_id"));
							} catch (JSONException e) {
								Log.e(LOG_TAG, "解析通过IP地址获取地区信息[isp_id]异常...",
										e);
							}
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, "解析通过IP地址获取地区信息[data]异常...", e);
					}
				} catch (JSONException e) {
					// A body that is not valid JSON gives back an AreaInfo with nothing set, not
					// null.
					Log.e(LOG_TAG, "解析通过IP地址获取地区信息发生异常...", e);
				}
			}
			return areaInfo;
		}
		return null;
	}

	/**
	 * 获取局域网IP地址
	 * 
	 * @return 返回IP地址
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and their addresses are scanned in enumeration order, and the first match
			// is returned.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipAddress = StringUtil.toString(inetAddress
								.getHostAddress());
						if (!StringUtil.isEmpty(ipAddress)
								&& ipAddress.indexOf(".") > 0
								&& ipAddress.split("\\.").length == 4) {
							return ipAddress;
						}
					}
				}
			}
		} catch (SocketException e) {
			// This fallback runs only when listing the interfaces throws. It opens a TCP
			// connection to a fixed host on port 80 and reads the local address the system chose
			// for it.
			try {
				Socket socket = new Socket("www.baidu.com", 80);
				return StringUtil.toString(socket.getLocalAddress()).replace(
						"/", "");
			} catch (Exception e2) {
				Log.e(LOG_TAG, "获取IP地址异常...", e2);
			}
		}
		// Null results when no interface address qualifies or when the fallback fails.
		return null;
	}

	/**
	 * 获取互联网IP地址
	 * 
	 * @return 返回IP地址
	 */
	public static String getNetWorkIpAddress() {
		try {
			URL infoUrl = new URL("http://iframe.ip138.com/ic.asp");
			URLConnection connection = infoUrl.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			// Any status other than 200 skips parsing and ends in the empty-string return.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inStream = httpConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream, "utf-8"));
				StringBuilder page = new StringBuilder();
				String line = null;
				// readLine strips line terminators, so "\n" is appended again to keep the logged
				// page readable.
				while ((line = reader.readLine()) != null) {
					page.append(line + "\n");
				}
				inStream.close();
				String ipAddress = parseIpAddress(page.toString());
				Log.debug(LOG_TAG, "获取的IP地址[" + ipAddress + "," + page
						+ "]");
				return ipAddress;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "获取IP地址异常...", e);
		}
		// Failure here gives "" rather than the null that getLocalIpAddress returns, so callers
		// must check for each value.
		return "";
	}

	/**
	 * 从页面内容中取出第一个IP地址
	 * 
	 * @param htmlStr
	 *            页面内容
	 * @return 第一个IP地址,没有时返回空字符串
	 */
	private static String parseIpAddress(String htmlStr) {
		if (!StringUtil.isEmpty(htmlStr)) {
			Pattern pattern = Pattern
					.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
			Matcher matcher = pattern.matcher(htmlStr);
			List<String> ipAddressList = new ArrayList<String>();
			while (matcher.find()) {
				String srcStr = StringUtil.toString(matcher.group());
				if (!StringUtil.isEmpty(srcStr)) {
					ipAddressList.add(srcStr);
				}
			}
			return ipAddressList.size() > 0 ? ipAddressList.get(0) : "";
		}
		return "";
	}
}
