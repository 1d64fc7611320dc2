/*
 * Holds shared constants: small integers, text pieces for building date and time strings, storage
 * paths under one root, XML names, shared-preference keys and URL pieces for the software update
 * check. Paths are built by concatenating onto ROOT_PATH, and several names share one string
 * value. Every field is a constant expression, so javac copies its value into each class that uses
 * it. A changed value reaches those classes only after they are recompiled as well.
 */
package com.solderel.nddaily.util;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each line
 * change nothing.
 */
public interface Constants {
	public static final int NUMBER_ZERO = 0;
	public static final int ZERO_SUBTRACT_ONE = -1;
	public static final int NUMBER_ONE = 1;
	public static final int NUMBER_TWO = 2;
	public static final int NUMBER_THREE = 3;
	public static final int NUMBER_FOUR = 4;
	public static final int NUMBER_FIVE = 5;
	public static final int NUMBER_SEVEN = 7;
	public static final int NUMBER_EIGHT = 8;
	public static final int NUMBER_NINE = 9;
	public static final int SCREEN_NUMBER = 3;
	public static final int OFFICIAL_SINA_WEIBO_ID = 1950529642;
	
	/**
	 * Each character carries its own spacing: the year suffix has a trailing space, the month a
	 * leading one and the day both. Joining numbers Y, M and D with them gives "Y年 M 月D 日 " with
	 * no spaces added elsewhere.
	 */
	public static final String CHINESE_YEAR = "年 ";
	public static final String CHINESE_MONTH = " 月";
	public static final String CHINESE_DAY = " 日 ";
	
	public static final String ND_ANALYTICS_CODE = "UA-XXXXXXXX-X";
	public static final String ND_ANALYTICS_URL = "http://stats-host.example/androidua.html?p=";
	
	/**
	 * The leading space separates the date from the time. Appending HOURS_START or HOURS_END to a
	 * date string gives the first or last second of that day, which bounds a whole-day range.
	 */
	public static final String HOURS_START = " 00:00:00";
	public static final String HOURS_END = " 23:59:59";
	public static final String STRING_SPACE = " ";
	public static final String STRING_CHARACTER = "/";
	public static final String STRING_SPLIT = "-";
	/**
	 * Followed by an absolute path such as ROOT_PATH, this prefix yields a URI with three slashes
	 * after the colon.
	 */
	public static final String STRING_FILE = "file://";
	public static final String STRING_ZERO = "0";
	public static final String MONTH_FIRSTDAY = "01";
	public static final String FLAG_YES = "Y";
	public static final String FLAG_NO = "N";
	public static final String EMPTY_STRING = "";
	public static final String FILE_TYPE_ZIP = ".zip";
	public static final String FILE_TYPE_HTML = ".html";
	public static final String FILE_TYPE_XML = ".xml";
	public static final String RESPONSE_HEADER_MD5 = "MD5";
	public static final String ROOT_PATH = "/sdcard/sdcard_ext/data/com.solderel.nddaily/";
	/**
	 * ROOT_PATH already ends with a slash, so RESOURCE_PATH is that directory plus resource/, and
	 * LOADING_BITMAP_PATH below is that directory plus loading.png.
	 */
	public static final String RESOURCE_PATH = ROOT_PATH + "resource/";
	public static final String WEIBO_ACCESS_TOKEN_FILE = ROOT_PATH + "/accessToken";
	public static final String APP_SERVICE_CODE = "NDDAILY_FOR_NDMEDIA";
	public static final String PARAMETER_STRING_FILE_NAME = "fileName";
	
	public static final String ROOT_BOOKPAGE_XML = "XML.xml";
	
	public static final String LOADING_BITMAP_PATH = RESOURCE_PATH + "loading.png";
	/*******************************xml title****************************************/
	public static final String XML_METADATA_TITLE = "_title";
	public static final String XML_METADATA_KEYS = "_keys";
	public static final String XML_BASE_URL = "_baseUrl";
	public static final String XML_SECTIONS = "_sections";
	public static final String XML_SECTIONS2 = "_sections2";
	public static final String XML_MULTIPAGES = "_multipages";
	/**
	 * XML_COUNT, XML_MONTH_COUNT and XML_TOTAL_COUNT are all "_count", as the three item names are
	 * all "item" and both direction names are "_direction". Changing one of these fields leaves
	 * the others as they are.
	 */
	public static final String XML_COUNT = "_count";
	public static final String XML_ISSUEDATE = "_issuedate";
	public static final String XML_IMGURL = "_imgurl";
	public static final String XML_IMGURLX2 = "_imgurl2";
	public static final String XML_VIDEO_SHOWCONTROLLER = "_showcontroller";
	public static final String XML_VIDEO_AUTOPLAY = "_autoplay";
	public static final String XML_VIDEO_X = "_x";
	public static final String XML_VIDEO_Y = "_y";
	public static final String XML_VIDEO_WIDTH = "_width";
	public static final String XML_VIDEO_HEIGHT = "_height";
	public static final String XML_VIDEO_DIRECTION = "_direction";
	public static final String XML_VIDEO_VIDEORES = "_videores";
	public static final String XML_VIDEO_THUMBNAILRES = "_thumbnailres";
	public static final String XML_VIDEO_DOWNLOAD = "_download";
	public static final String XML_VIDEO_ISPUBLIC = "_ispublic";
	public static final String XML_CLASS = "_class";
	public static final String XML_DIRECTION = "_direction";
	public static final String XML_MONTH_SETTINGS = "settings";
	public static final String XML_MONTH_BOOKS = "books";
	public static final String XML_MONTH_COUNT = "_count";
	public static final String XML_MONTH_ISSUEDATE = "_issuedate";
	public static final String XML_MONTH_ITEM = "item";
	public static final String XML_MONTH_TITLE = "_title";
	public static final String XML_MONTH_KEY = "_key";
	public static final String XML_MONTH_COVERSMALL = "_coversmall";
	public static final String XML_MONTH_PACKSIZE = "_packsize";
	public static final String XML_MONTH_BOOK = "book";
	public static final String XML_MONTH_BASEINFO = "baseinfo";
	public static final String XML_MONTH_BASE_URL = "_baseUrl";
	public static final String XML_MONTH_URL = "_url";
	public static final String XML_TOTAL_COUNT = "_count";
	public static final String XML_TOTAL_URL = "_url";
	public static final String XML_TOTAL_ISSUEMONTH = "_issuemonth";
	public static final String XML_TOTAL_ITEM = "item";
	public static final String XML_TOTAL_ITEMS = "items";
	public static final String XML_ITEM = "item";
	public static final String XML_TITLE = "title";
	public static final String XML_PAGE = "page";
	public static final String XML_PAGES = "pages";
	public static final String BASE_URL = "http://news-host.example";
	public static final String BASE_DOWNLOAD_URL = "http://news-host.example/ipad/mainInfo/total.xml";
	/********************************shared preference*******************************/
	public static final String NDDAILY_SHARED_PREFERENCE = "_NDDAILY_SHARED_PREFERENCE";
	/**
	 * Values already stored on a device stay under the old key strings, so renaming any key here
	 * makes them unreachable through the new name.
	 */
	public static final String SHARED_PREFERENCE_CLEAN_CACHED_PERIOD = "_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD";
	public static final String SHARED_PREFERENCE_DEFAULT_CITY_NAME = "_SHARED_PREFERENCE_DEFAULT_CITY_NAME";
	public static final String SHARED_PREFERENCE_INIT_CONTEXT_FLAG = "_SHARED_PREFERENCE_INIT_CONTEXT_FLAG";
	public static final String SHARED_PREFERENCE_CHECKING_DATE = "_SHARED_PREFERENCE_CHECKING_DATE";
	public static final String SHARED_PREFERENCE_LATEST_CHECKING_DATE = "_SHARED_PREFERENCE_LATEST_CHECKING_DATE";
	public static final String SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG = "_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG";
	public static final String SHARED_PREFERENCE_WEIBO_USERNAME = "_SHARED_PREFERENCE_WEIBO_USERNAME";
	public static final String SHARED_PREFERENCE_WEIBO_PASSWD = "_SHARED_PREFERENCE_WEIBO_PASSWD";
	/*******************************软件更新****************************************/
	public static final String DOWNLOAD_POSITION = "&position=";
	/**
	 * This and DOWNLOAD_POSITION start with "&", so they go after an existing query string.
	 * VALIDATE_SOFTWARE_INFO starts with "?", so it goes directly after a URL that has no query.
	 */
	public static final String CURRENTSOFTWAREVERSION = "&currentSoftwareVersion=";
	public static final String SOFTWARE_LOCAL_PATH = ROOT_PATH + "nddaily.apk";
	public static final String SOFTWARE_DOWNLOAD_URL = "http://update-host.example/Engine/client/softwareDownload_download.do";
	public static final String VALIDATE_SOFTWARE_INFO = "?softwareCode=R178&token=YOUR_TOKEN_HERE&t=082417083";
	/**
	 * Ends with a slash, so a file name can be appended directly.
	 */
	public static final String FILE_PATH_APK_CACHEED_DIRECTORY = ROOT_PATH + "app/";
	
}
