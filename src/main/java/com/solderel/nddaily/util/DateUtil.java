/*
 * Converts between Date values and a fixed set of string patterns, and derives calendar facts such
 * as month length, weekday, week number and the bounds of a day or month. Parsing goes through
 * parse(String, String), which builds a strict formatter on each call. parse(String) tries the
 * date-time pattern, then the date-only one, and rejects years outside 1753 to 3000. Formatting
 * methods also build a new SimpleDateFormat on each call, so no formatter instance is shared
 * between threads. Field getters read a fresh Calendar in the default time zone.
 */
package com.solderel.nddaily.util;

import com.velririx.android.util.StringUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期操作工具类.
 */
public class DateUtil {
	/**
	 * 默认格式的日期格式功能.
	 */

	public static String DEFAULT_DATE_PARSE = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 特殊用途的日期格式
	 */

	public static String SPECIAL_TIME_PARSE = "yyyyMMddHHmmss";

	/**
	 * 短日期的日期格式
	 */

	public static String SHORT_DATE_PARSE = "yyyyMMdd";

	/**
	 * 短格式的日期格式功能.
	 */

	public static String DEFAULT_SIMPLE_DATE_PARSE = "yyyy-MM-dd";

	/**
	 * 短格式的日期格式功能.
	 */

	public static String DEFAULT_SIMPLE_DATE_FORMATER = "yyyy_MM_dd";

	/**
	 * 短格式的日期格式中文.
	 */

	public static String SIMPLE_ZH_CN_DATE_FORMATER = "yyyy年MM月dd日";

	// 每个月的天数map
	private static int MONTHDAYS[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	/**
	 * 获取标准日期时间格式.
	 * 
	 * @param dateStr
	 *            日期时间字符串
	 * @return 标准日期时间格式
	 */
	public static Date parse(String dateStr) {
		// Empty input yields null before any parsing.
		if (StringUtil.isEmpty(dateStr)) {
			return null;
		}

		// The date-time pattern is tried first because the date-only pattern would also match the
		// start of "2024-03-05 14:07:09" and drop the time; "2024-03-05" fails this pattern and
		// falls through to the next.
		Date ret = parse(dateStr, DEFAULT_DATE_PARSE);

		if (ret == null) {
			ret = parse(dateStr, DEFAULT_SIMPLE_DATE_PARSE);
		}

		// The year is read from the parsed result, so "0099-01-01" gives year 99 and null, while
		// "2024-03-05" passes the 1753 to 3000 check.
		if (ret != null
				&& (getDateFieldValue(ret, Calendar.YEAR) < 1753 || getDateFieldValue(
						ret, Calendar.YEAR) > 3000)) {// 如果年份不合法
			ret = null;
		}

		return ret;
	}

	/**
	 * Splits the string by hand on '-', ':' and the first space. For "2024-03-05 14:07:09" the
	 * year is "2024" and the month "03". The day is the text between the last '-' and the first
	 * space, "05", and the hour is the two characters before the first ':', "14", giving minute
	 * "07" and second "09". Without ':' the day is everything after the last '-'. The input must
	 * contain a '-', or substring throws.
	 */
	public static Date dateParse(String dateStr) {

		String year = dateStr.substring(0, dateStr.indexOf("-"));
		String month = dateStr.substring(dateStr.indexOf("-") + 1,
				dateStr.lastIndexOf("-"));
		String day;
		Calendar calendar = Calendar.getInstance();
		String hour = "";
		String min = "";
		String sec = "";
		if (dateStr.indexOf(":") > -1) {
			day = dateStr.substring(dateStr.lastIndexOf("-") + 1,
					dateStr.indexOf(" "));
			int indexOfHour = dateStr.indexOf(":");
			int indexOfMinute = dateStr.lastIndexOf(":");
			hour = dateStr.substring(indexOfHour - 2, indexOfHour);
			min = dateStr.substring(indexOfHour + 1, indexOfMinute);
			sec = dateStr.substring(indexOfMinute + 1);
			calendar.set(StringUtil.toInteger(
					new StringBuilder(String.valueOf(1900)).append(year).toString(), 1900),
					StringUtil.toInteger(month, 1),
					StringUtil.toInteger(day, 1),
					StringUtil.toInteger(hour, 0), StringUtil.toInteger(min, 0),
					StringUtil.toInteger(sec, 0));
		} else {
			day = dateStr.substring(dateStr.lastIndexOf("-") + 1);
		}

		// This call sets all six fields, so it alone fixes the result in both branches. The month
		// is reduced by one because Calendar months start at 0, and milliseconds keep the value
		// from the current time.
		calendar.set(StringUtil.toInteger(year, 1900),
				StringUtil.toInteger(month, 1) - 1,
				StringUtil.toInteger(day, 1), StringUtil.toInteger(hour, 0),
				StringUtil.toInteger(min, 0), StringUtil.toInteger(sec, 0));

		return calendar.getTime();
	}

	/**
	 * 对日期进行格式化,格式化之前先判断日期是否为Null.
	 * 
	 * @param date
	 *            日期信息
	 * @return 日期格式化成的字符串
	 */
	public static String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		// Gives strings such as "2024-03-05 14:07:09".
		SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_PARSE);

		return dateFormat.format(date);
	}

	/**
	 * 对日期进行格式化,格式化之前先判断日期是否为Null.
	 * 
	 * @param date
	 *            日期信息
	 * @param format
	 *            格式化格式
	 * @return 日期格式化成的字符串
	 */
	public static String formatDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }
	/**
	 * 对日期进行格式化,格式化之前先判断日期是否为Null.
	 * 
	 * @param date
	 *            日期信息
	 * @return 日期格式化成的字符串
	 */
	public static String formatShort(Date date) {
		if (date == null) {
			return null;
		}
		// Uses underscores, e.g. "2024_03_05".
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				DEFAULT_SIMPLE_DATE_FORMATER);

		return dateFormat.format(date);
	}

	/**
	 * Returns the first and last day of the month containing currDate, keeping its time of day.
	 * For 2024-02-15 the day is set to 1, giving 2024-02-01; adding a month gives 2024-03-01, and
	 * stepping back one day gives 2024-02-29.
	 */
	public static Date[] getCurrentMonth(Date currDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(currDate);
		cal.set(Calendar.DATE, 1);
		Date fromDate = cal.getTime();
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DATE, -1);
		Date toDate = cal.getTime();
		return new Date[] { fromDate, toDate };
	}

	/**
	 * Reads one Calendar field, such as Calendar.YEAR, in the default time zone.
	 */
	public static int getDateFieldValue(Date date, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}

	/**
	 * 直接根据format格式转换日期时间字符串为java.util.Date类型的数据 .
	 * 
	 * @param dateStr
	 *            java.lang.String
	 * @param format
	 * @return java.util.Date
	 */
	public static Date parse(String dateStr, String format) {
		if (StringUtil.isEmpty(dateStr)) {
			return null;
		}

		// The pattern given here is replaced by applyPattern below; Locale.US fixes the month and
		// weekday names used by text patterns.
		SimpleDateFormat simpleDateParser = new SimpleDateFormat(
				DEFAULT_SIMPLE_DATE_PARSE, Locale.US);

		// Affects only two-letter year fields, which are then placed in the hundred years starting
		// at 2000, so "24" reads as 2024.
		simpleDateParser
				.set2DigitYearStart(Timestamp.valueOf("2000-01-01 00:00:00.000000000"));

		// Strict mode rejects out-of-range fields, such as month 13 or February 30, instead of
		// rolling them over.
		simpleDateParser.setLenient(false);

		simpleDateParser.applyPattern(format);

		// This ParsePosition overload returns null instead of throwing when parsing fails;
		// characters after a successful match are not checked.
		return simpleDateParser.parse(dateStr, new ParsePosition(0));
	}

	public static Date parseShort(String dateStr) {
		if (StringUtil.isEmpty(dateStr)) {
			return null;
		}
		Date date = null;
		try {
			SimpleDateFormat simpleDateParser = new SimpleDateFormat(
					DEFAULT_SIMPLE_DATE_PARSE);
			// This formatter keeps the default lenient mode, so out-of-range fields roll over
			// here. A ParseException is printed and null is returned.
			date = simpleDateParser.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * 功能描述: 得到一个月中的天数
	 * 
	 * @param date
	 *            日期
	 * @return 天数
	 */
	public static int getDayCountOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);

		int dayCount = 0;
		// Calendar months start at 0, so 1 is February: 2024 and 2000 give 29, while 1900 and 2023
		// give 28.
		if (month == 1) {
			int year = cal.get(Calendar.YEAR);
			dayCount = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
		} else {
			// Other months come from the fixed table, indexed by the same zero-based month.
			dayCount = MONTHDAYS[month];
		}

		return dayCount;
	}

	/**
	 * getWeekDay:(获取周几)
	 * 
	 * @param date
	 * @return
	 */
	public static int getWeekDay(Date date) {
		int week = -1;
		if (date == null) {
			return week;
		}
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		// Maps Calendar's 1 (Sunday) to 7 (Saturday) onto 0 to 6; a null date gives -1.
		week = DateUtil.getWeekDay(calendar.get(java.util.Calendar.DAY_OF_WEEK)); 
		return week;
	}

	/**
	 * getWeek:(获取 当前是第几周)
	 * 
	 * @param date
	 * @return
	 */
	public static int getWeek(Date date) {
		int week = -1;
		if (date == null) {
			return week;
		}
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		// The week number follows the default locale's first day of the week and its minimal days
		// in the first week.
		week = calendar.get(java.util.Calendar.WEEK_OF_YEAR); // 得到当前是第几周
		return week;
	}

	/**
	 * getFirstDay:(固定返回 0)
	 * 
	 * @param date
	 * @return
	 */
	public static int getFirstDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		return 0;
	}

	/**
	 * 获取当前 是星期几.
	 * 
	 * @param weekNumber
	 * @return
	 */
	public static int getWeekDay(int weekNumber) {
		int weekDay = -1;
		// Values outside Calendar.SUNDAY to Calendar.SATURDAY leave the result at -1.
		switch (weekNumber) {
		case java.util.Calendar.SUNDAY:
			weekDay = 0;
			break;
		case java.util.Calendar.MONDAY:
			weekDay = 1;
			break;
		case java.util.Calendar.TUESDAY:
			weekDay = 2;
			break;
		case java.util.Calendar.WEDNESDAY:
			weekDay = 3;
			break;
		case java.util.Calendar.THURSDAY:
			weekDay = 4;
			break;
		case java.util.Calendar.FRIDAY:
			weekDay = 5;
			break;
		case java.util.Calendar.SATURDAY:
			weekDay = 6;
			break;
		}
		return weekDay;
	}

	/**
	 * 获取date 是 本月的第n天
	 * 
	 * @param date
	 * @return
	 */
	public static int getDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DATE);
	}

	/**
	 * 获取年月日
	 * 
	 * @param date
	 * @return
	 */
	public static String getCurrentYearMonthDay(Date date) {
		SimpleDateFormat smf = new SimpleDateFormat(DEFAULT_SIMPLE_DATE_PARSE);
		String currentStr = smf.format(date);
		int index = currentStr.indexOf("-");
		// For 2024-03-05 the result is "2024 年 03 月 05 日 ", with spaces around each unit and a
		// trailing space.
		currentStr = currentStr.substring(0, index) + " " + "年 "
				+ currentStr.substring(index + 1).replace("-", " 月 ") + " 日 ";
		return currentStr;
	}

	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * isCurrentYearMonth:(根据日期判断是否是当前日期)
	 * 
	 * @return
	 */
	public static boolean isCurrentYearMonth(String date) {
		Date currentDate = new Date();
		// True only when the argument equals today's date in exactly that spaced form.
		return getCurrentYearMonthDay(currentDate).equals(date);
	}

	/**
	 * getDate:(根据年月日生成日期)
	 * 
	 * @param yyyy
	 * @param mm
	 * @param dd
	 * @return
	 */
	public static Date getDate(int yyyy, int mm, int dd) {
		Calendar cal = Calendar.getInstance();
		// mm goes straight into Calendar, so it is zero-based: getDate(2024, 0, 5) is 5 January
		// 2024 at midnight. Milliseconds keep the value from the current time.
		cal.set(yyyy, mm, dd, 0, 0, 0);
		return cal.getTime();
	}
	
	/**
	 * 生成天的开始结束.
	 * 
	 * @param currDate
	 * @return
	 */
	public static String[] getCurrentDay(String currDate) {
		// Appends fixed times to a date string: "2024-03-05" gives "2024-03-05 00:00:00" and
		// "2024-03-05 23:59:59".
		return new String[] { currDate + " 00:00:00", currDate + " 23:59:59" };
	}

	/**
	 * 生成月的开始结束.
	 * 
	 * @param currDate
	 * @param daysOfMonth
	 * @return
	 */
	public static String[] getCurrentMonth(String currDate, int daysOfMonth) {
		// Keeps everything up to and including the last '-', so "2024-02-15" with 29 gives
		// "2024-02-01 00:00:00" and "2024-02-29 23:59:59"; daysOfMonth is appended as given.
		String yearAndMonth = currDate.substring(0,
				currDate.lastIndexOf("-") + 1);
		return new String[] { yearAndMonth + "01" + " 00:00:00",
				yearAndMonth + daysOfMonth + " 23:59:59" };
	}
	
	/**
	 * 日期比较大小.
	 * 
	 * @param originalDate
	 * @param compareDate
	 * @return
	 */
	public static  boolean compareDate(Date originalDate,Date compareDate){
		 // True when originalDate is before or equal to compareDate.
		 return originalDate.compareTo(compareDate)<=0;
	}

	public static String parseTimestamp(String time) {
		if (StringUtil.isNull(time)) {
			return null;
		}
		// Converts "2024-03-05 14:07:09" to "20240305140709". An unparsable string gives a null
		// date, which formatDate turns into a null result.
		Date date = parse(time, DEFAULT_DATE_PARSE);
		return formatDate(date, SPECIAL_TIME_PARSE);
	}

}
