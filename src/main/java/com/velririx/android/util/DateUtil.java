/*
 * Parses, formats and compares dates, creating a new SimpleDateFormat on each call rather than
 * sharing one. The parse methods return null instead of throwing on empty or unmatched text, and
 * parse(String) tries a date-time pattern before a date-only one. Other helpers derive today's
 * midnight, Chinese relative-time phrases, day offsets and weekday names.
 */
package com.velririx.android.util;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	/** 无分隔符的日期时间格式 */
	public static final String DATE_FORMAT_EMPTY_02 = "yyyyMMddHHmmss";
	/** 不带中间‘-’的日期型字符串校验规则 */
	public static final String DATE_PATTERN_NOSPLIT = "((((19|20)\\d{2})(0?[13578]|1[02])(0?[1-9]|[12]\\d|3[01]))" 
		+ "|(((19|20)\\d{2})(0?[469]|11)(0?[1-9]|[12]\\d|30))" 
		+ "|(((19|20)\\d{2})0?2(0?[1-9]|1\\d|2[0-8]))" 
		+ "|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))0?2(0?[1-9]|[12]\\d)))";
	/** 带中间‘-’的日期型字符串校验规则 */
	public static final String DATE_PATTERN_SINGLE_SPLIT = "((((19|20)\\d{2})-(0?[13578]|1[02])-(0?[1-9]|[12]\\d|3[01]))" 
		+ "|(((19|20)\\d{2})-(0?[469]|11)-(0?[1-9]|[12]\\d|30))" 
		+ "|(((19|20)\\d{2})-0?2-(0?[1-9]|1\\d|2[0-8]))" 
		+ "|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))-0?2-(0?[1-9]|[12]\\d)))";
	public static final String SIMPLE_FORMAT_PATTERN_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String SIMPLE_FORMAT_PATTERN_DATE = "yyyy-MM-dd";
	public static final String SIMPLE_FULL_FORMAT_DATE = "yyyyMMddHHmmss";
	
	public static String DATE_FORMAT_EMPTY = "yyyyMMdd"; 
	
	public static String DATE_FORMAT_SLASH = "yyyy/MM/dd";
	
	public static String DEFAULT_SIMPLE_DATE_PARSE = "yyyy-MM-dd";
	public static String DEFAULT_SIMPLE_DATE_PARSE_ZH = "yyyy年MM月dd日";
	public static String DEFAULT_SIMPLE_DATE_PARSE_ZH_02 = "MM月dd日";

	// 获取当天零点，再减去 distance 毫秒
	public static Date getDayChangePoint(long distance) {
		
		// Midnight comes from formatting now as yyyy-MM-dd and reparsing it with a zero time; on
		// failure the stack trace is printed and null is returned. Example: distance 3600000 gives
		// 23:00 the day before.
		Date newDate = null;
		try {
			SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dayChange = sFormat.format(new Date(System.currentTimeMillis()));

			SimpleDateFormat sFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			newDate = sFormat1.parse(dayChange + " 00:00:00");
			if(distance != 0)
				newDate = new Date(newDate.getTime() - distance);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newDate;
	}
	
	
	public static String getCurrentTimestamp() {
		return getCurrentTimestamp(SIMPLE_FORMAT_PATTERN_TIME);
	}
	
	public static String getCurrentTimestamp(String pattern) {
		SimpleDateFormat sFormat = new SimpleDateFormat(pattern);
		return sFormat.format(new Date());
	}
	
	/**
	 * 解析动态时间
	 */
	public static Date parseDynamicTime(String time_str) {
		Date last_date;
		try {
			// The deprecated Date(String) parser is tried first; text it rejects with
			// IllegalArgumentException falls back to parse(String), which may return null.
			last_date = new Date(time_str);
			
		} catch(IllegalArgumentException e) {
			last_date = parse(time_str);
			
		} catch(NullPointerException ne) {
			throw ne;
		}
		
		return last_date;
	}

	public static Date parse(String dateStr) {
		Date ret;
		if(TextUtils.isEmpty(dateStr)){
			ret = null;
		}else{
		
			// Parsing with a ParsePosition returns null instead of throwing, so date-only text
			// fails here and falls to the second pattern; trailing text after a match is ignored.
			ret = parse(dateStr, SIMPLE_FORMAT_PATTERN_TIME);
			if(ret == null){
				ret = parse(dateStr, SIMPLE_FORMAT_PATTERN_DATE);
			}
			if(ret != null){
				// A parsed year below 1753 or above 3000 counts as a failure and yields null.
				if(getDateFieldValue(ret, Calendar.YEAR) < 1753 || getDateFieldValue(ret, Calendar.YEAR) > 3000){
					ret = null;
				}
			}
		}
		return ret;
	}
	
	
	public static Date parse(String dateStr, String format) {
		Date date;
		if(TextUtils.isEmpty(dateStr)){
			date = null;
		}else{
			SimpleDateFormat simpleDateParser = new SimpleDateFormat(format, Locale.CHINA);
			// Two-digit years resolve into the century starting at 2000, so with a yy pattern "15"
			// reads as 2015.
			simpleDateParser.set2DigitYearStart(Timestamp.valueOf("2000-01-01 00:00:00.000000000"));
			simpleDateParser.applyPattern(format); 
			date = simpleDateParser.parse(dateStr,new ParsePosition(0));
		}
		return date;
	}
	
	public static int getDateFieldValue(Date date, int field){
		Calendar cl = Calendar.getInstance();
		cl.setTime(date);
		return cl.get(field);
	}
	
	/**
	 * 按指定格式格式化日期，date为null时返回null
	 * 
	 * @param date
	 * @param format
	 *            : 字符串格式
	 * @return: String 日期型字符串
	 */
	public static String formatDate(Date date, String format){
		String s;
		if (date == null) {
			s = null;
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			s = dateFormat.format(date);
		}
		return s;
	}
	
	
	/**
	 * 显示时间差
	 * @param curr_date
	 * @param comparer_date
	 * @return
	 */
	public static String getDifftimeDesc(Date curr_date, Date comparer_date) {
		String s;
		if (curr_date == null || comparer_date == null) {
			s = "未知";
		} else {
			long d_value = curr_date.getTime() - comparer_date.getTime();
			// A negative difference means comparer_date is later, so it is shown as an absolute
			// date and time instead of a relative phrase.
			if (d_value < 0) {
				s = DateUtil.formatDate(comparer_date, "yyyy年MM月dd日  HH时mm分");
			} else {
				// Each step truncates into the next unit, so later thresholds are in minutes,
				// hours, days and 30-day months. Example: 7500 seconds is 125 minutes, then 2
				// hours, giving 2小时前; 100 to 119 seconds truncate to 1 minute and give 1分钟前.
				d_value /= 1000L;
				if (d_value < 100L)
					s = "刚刚";
				else {
					d_value /= 60L;
					if (d_value < 30L)
						s = (new StringBuilder()).append(d_value).append("分钟前").toString();
					else if (d_value < 60L)
						s = "半小时前";
					else {
						d_value /= 60L;
						if (d_value < 24L)
							s = (new StringBuilder()).append(d_value).append("小时前").toString();
						else {
						d_value /= 24L;
						if (d_value < 15)
							s = (new StringBuilder()).append(d_value).append("天前").toString();
						else if (d_value < 30L)
							s = "半个月前";
						else {
							d_value /= 30L;
							if (d_value < 6L)
								s = (new StringBuilder()).append(d_value).append("个月前").toString();
							else
								s = "很久以前";
							}
						}
					}
				}
			}
		}
		
		return s;
	}
	
	public static String getCurrentDate(String dateFormat)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String strDate=sdf.format(new java.util.Date());
		return StringUtil.trim(strDate);
	}
	
	/**
	 * 毫秒转换成时间
	 * @param millisecondStr
	 * @param dateFormat
	 * @return
	 */
	public static String getDateTimeByMillisecond(String millisecondStr, String dateFormat)
	{
		Date date = new Date(Long.valueOf(millisecondStr));
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);   
		String time = format.format(date);
		return time;
	}
	
	public static String getSpecifiedDay(String specifiedDay, String dateFormat, int dayDifference)
	{   
		// An empty format falls back to DEFAULT_SIMPLE_DATE_PARSE, which is used both to parse the
		// input and to format the result; unparseable input returns null.
		if(StringUtil.isEmpty(dateFormat)){
			dateFormat = DEFAULT_SIMPLE_DATE_PARSE;
		} 
	       Calendar calendar = Calendar.getInstance();  
	       Date date = null;
		try {
			date = new SimpleDateFormat(dateFormat).parse(specifiedDay);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	       // Setting DATE past the month's range relies on Calendar's default leniency to roll
	       // over: day 30 plus 5 in a 31-day month lands on the 4th of the next month, and
	       // negative offsets roll back.
	       calendar.setTime(date);   
	       //取得指定日期所在月的第几天 
	       int day=calendar.get(Calendar.DATE);  
	       //在日历的天上加上相差的天数 
	       calendar.set(Calendar.DATE,day + dayDifference);    
	       //按指定格式格式化日期      
	       String dayBefore=new SimpleDateFormat(dateFormat).format(calendar.getTime());  
	       return dayBefore;
	}
	
	public static String getWeekByYMD(String dateStr, String regix)
	{
		// regix is applied as a regular expression, and the split must yield year, month and day
		// as decimal integers or parsing throws.
		String[] arr = dateStr.split(regix);
		int y,m,w,a,uYear,uMonth,uDay;
		uYear = Integer.parseInt(arr[0],10);
		uMonth = Integer.parseInt(arr[1],10);
		uDay = Integer.parseInt(arr[2],10);
		
		// The division truncates before Math.floor, so a is 1 only for January and February, which
		// become months 11 and 12 of the previous year (January: m = 1 + 12 - 2 = 11); March maps
		// to m = 1.
		a = (int) Math.floor((14-uMonth) / 12);
		y = uYear - a;
		m = uMonth + 12*a - 2;
		
		// The sum applies Gregorian leap corrections and gives 0 for Sunday through 6 for
		// Saturday, the same order as the week array.
		w = (int) ((uDay + y + (y / 4) - (y / 100) + (y / 400) +  Math.floor(31 * m / 12)) % 7); //--推到式
		
		String[] week = new String[]{
				"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"
		};
		
		return week[w];
	}
	
	public static String getCurrentWeekZH()
	{
		String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};  
	    Calendar cal = Calendar.getInstance();  
	    cal.setTime(new Date());  
	    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weekDays
	    // directly.
	    int weekValue = cal.get(Calendar.DAY_OF_WEEK) - 1;  
	     
	    if (weekValue < 0){  
	        weekValue = 0;  
	    }  
	     
	    return weekDays[weekValue];  
	}
	
}
