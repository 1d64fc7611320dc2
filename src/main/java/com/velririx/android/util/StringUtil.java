/*
 * Static helpers for turning objects into numbers and text, testing for null or blank values,
 * trimming, building day and month range strings, reshaping paths and URLs, and dumping fields by
 * reflection. Many methods build on one another: toInteger checks with isInt, parseCategoryId
 * feeds toInteger, isEmpty(Object) goes through nvl, trim(String, char) runs trimLeft and then
 * trimRight, and convertSeparator and startWithHTTPProtocol gate on isNull(String). The class
 * holds no mutable state; the only fields are string constants.
 */
package com.velririx.android.util;

import android.widget.EditText;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {
	public static final String STRING_ZERO ="0";
	/**
	 * Used by getCurrentMonth(String, int) as the first day, so the range always starts on day 01.
	 */
	public static final String MONTH_FIRSTDAY = "01";
	/**
	 * The leading space separates the appended time from the date text, so "YYYY-MM-DD" becomes
	 * "YYYY-MM-DD 00:00:00"; HOURS_END does the same for the end of the day.
	 */
	public static final String HOURS_START = " 00:00:00";
	public static final String HOURS_END = " 23:59:59";
    
	/**
     * Integer 类型
     * <br/>字符串转成Int
     * @param srcStr 字符串
     * @param defaultValue 当字符串为null和"" 值
     * @return
     */
    public static Integer toInteger(Object srcStr, Integer defaultValue) {
        // Whitespace anywhere is stripped first, so " 1 2" gives 12; "+5" fails isInt and yields
        // the default, and a too-large value such as "99999999999" throws in Integer.valueOf,
        // which is caught and also yields the default.
        try {
            if(srcStr != null) {
            	if(isInt(srcStr)){
            		String str = srcStr.toString().replaceAll("(\\s)", "") ;
                	if (str.length()>0) {
                		defaultValue = Integer.valueOf(str);
                	}
            	}
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }
    
    public static Integer parseCategoryId(Object srcStr, Integer defaultValue) {
        try {
        	// A null srcStr throws here and the catch returns the default.
        	char[] ca = srcStr.toString().toCharArray();
        	StringBuilder sb = new StringBuilder();
        	for (char c : ca) {
        		// Only ASCII digits are kept, so "cat-12a3" becomes "123" and a minus sign is
        		// dropped; with no digits the empty string fails isInt and the default comes back.
        		if(c>=0x30&&c<=0x39){
        			sb.append(c);
        		}
			}
        	defaultValue = StringUtil.toInteger(sb.toString(), defaultValue);
        } catch (Exception ex) {
        }
        return defaultValue;
    }
    
    public static boolean isInt(Object srcStr){
    	if(srcStr == null){
    		return false;
    	}
    	String str = srcStr.toString().replaceAll("(\\s)", "") ;
    	// One optional leading minus followed by one or more digits, with nothing else after
    	// whitespace removal; no range check is done here.
    	Pattern p = Pattern.compile("([-]?[\\d]+)");
    	Matcher m = p.matcher(str);
    	return m.matches();
    }
    
    public static boolean isEmpty(Object srcStr){
    	String strVal =  nvl(srcStr, "");
    	// nvl already maps null, blank and "null" in any case (after trimming) to "", so " NULL "
    	// counts as empty.
    	if ( strVal.trim().length()==0 || strVal.equals("null")){
    		return true;
    	}
    	else{
    		return false;
    	}
    }

    /**
     * Collection类型 判空 (a list is tested by its size, not by its text)
     * @param coll
     * @return boolean
     */
    public static boolean isEmpty(Collection<?> coll){
    	return isNull(coll);
    }
	
	/**
     * String类型
     * <br/>对象转成字符串
     * @param src 要字符串类型的对象
     * @param alt 当对象为 null 默认值
     * @return
     */
    public static String nvl(Object src, String alt) {
        return ((src != null) ? nvl(src.toString(), alt) : alt);
    }

    
    /**
     * String 类型
     * <br/>字符串为 null 和 "" 默认值
     * @param srcStr 字符串
     * @param objStr 默认值
     * @return
     */
    public static String nvl(String srcStr, String objStr) {
        // The "null" test is case-insensitive and trimmed, unlike isNull(String), which only
        // matches the exact lowercase text.
        if (srcStr == null || srcStr.trim().length()==0 || "null".equalsIgnoreCase(srcStr.trim())) {
            return objStr;
        } else {
            return srcStr;
        }
    }
    
    public static boolean isIn(String str, String [] strs){
    	// Both sides are trimmed and compared ignoring case, so " Ab" matches "aB "; null entries
    	// in the array are skipped.
    	if(str == null || str.trim().equals("") || strs == null){
    		return false;
    	}
    	boolean found = false;
    	for(int i = 0; i < strs.length;i++){
    		if(strs[i] == null){
    			continue;
    		}
    		if(str.trim().equalsIgnoreCase(strs[i].trim())){
    			found = true;
    			break;
    		}
    	}
    	return found;
    }
    
    /**
     * 格式化日期
     * @param date 日期
     * @param pattren 格式
     * @return
     */
    public static String formatDate(Date date, String pattren){
    	if(date == null){
    		return null;
    	}else{
    		// A new formatter is built on each call; an invalid pattern makes SimpleDateFormat
    		// throw IllegalArgumentException.
    		SimpleDateFormat sdf = new SimpleDateFormat(pattren);
    		return sdf.format(date);
    	}
    }
    
    /**
     * 根据当前时间返本月一号和最后一号
     * @param currDate
     * @return 数组(0:月的第一天，1:月的最后一天)
     */
    public static Date[] getCurrentMonth(Date currDate){
    	// Uses the default time zone and locale, and keeps the hours, minutes and seconds of
    	// currDate in both returned dates.
    	Calendar cal=Calendar.getInstance();
        cal.setTime(currDate);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date fromDate = cal.getTime();
        // Moving to day 1 of the next month and then back one day lands on the last day of this
        // month, whatever its length: in a 30-day month the second date falls on day 30.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date toDate = cal.getTime();
        return new Date[]{fromDate, toDate};
    }
    
    /**
     *根据当前天数获取本天开始和结束
     * @param currDate
     * @return
     */
    public static String[] getCurrentDay(String currDate) {
    	return new String[]{currDate+HOURS_START, currDate+HOURS_END};
    }
    
    /**
     * @param currDate
     * @param daysOfMonth
     * @return  数组(0:当月的一号开始，1:当月第daysOfMonth天结束)
     */
    public static String[] getCurrentMonth(String currDate, int daysOfMonth) {
        // Keeps everything up to and including the last '-', so "YYYY-MM-DD" gives "YYYY-MM-";
        // with no '-' the prefix is empty.
        String yearAndMonth = currDate.substring(0, currDate.lastIndexOf("-")+1);
    	// daysOfMonth is not zero-padded, so 9 produces "...-9 23:59:59" while 30 produces "...-30
    	// 23:59:59".
    	return new String[]{yearAndMonth+MONTH_FIRSTDAY+HOURS_START, yearAndMonth+daysOfMonth + HOURS_END};
    }
    
    /**
     * 对象转字符串并去前后空格
     * @param objStr
     * @return
     */
    public static String trim(Object objStr){
    	return objStr != null ? objStr.toString().trim() : null;
    }
    
    public static String replaceString(String s, String oldsub, String newsub) {
        final StringBuffer tmpbuf = new StringBuffer();
        int spos = 0, epos = 0;
        // A null source gives "" rather than null. A null or empty oldsub or a null newsub returns
        // the source unchanged.
        if (s == null)s = "";
        if (oldsub == null || oldsub.length() == 0 || newsub == null) return s;
        // Matches are found left to right without overlap: replacing "aa" with "b" in "aaa" gives
        // "ba".
        while ((epos = s.indexOf(oldsub, spos)) != -1) {
            tmpbuf.append(s.substring(spos, epos));
            tmpbuf.append(newsub);
            spos = epos + oldsub.length();
        }
        if (spos < s.length()) {
            tmpbuf.append(s.substring(spos));
        }
        s = new String(tmpbuf);
        return s;
    }

    
    /**
     * 比较两个编号最后六位的数值
     * @param code
     * @param dbCode
     * @return code 是否比 dbCode 大
     */
    public static boolean isLatestCode( String code, String dbCode){
    	// Both codes must be at least six characters long and end in six decimal digits; otherwise
    	// substring or parseInt throws. Example: "AB000123" against "XY000100" compares 123 > 100
    	// and returns true.
    	int codeLast = Integer.parseInt(code.substring(code.length()-6,code.length()),10);
    	int dbCodeLast = Integer.parseInt(dbCode.substring(dbCode.length()-6,dbCode.length()),10);
    	return codeLast>dbCodeLast;
    }
    
    /**
     * Byte 判空 
     * @param array
     * @return boolean
     */
    public static boolean isNull(byte[] array){
        return array == null || array.length == 0;
    }
    
    
    /**
     * Object 类型 判空 
     * @param array
     * @return boolean
     */
    public static boolean isNull(Object[] array){
        return array == null || array.length == 0;
    }
    
    /**
     * 字符串 类型 判空
     * @param str
     * @return boolean
     */
    public  static boolean isNull(String str){
    	// Only the exact lowercase "null" is treated as empty here; " null" with a space is not.
    	if(str == null || str.trim().length()==0||"null".equals(str)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Collection类型 判空
     * @param coll
     * @return boolean
     */
    public static boolean isNull(Collection<?> coll){
    	return coll == null || coll.isEmpty();
    }
    
    /**
     * 去掉字符串左边的空格、回车、Tab
     * @param src 源字符串
     * @return 字符串
     */
    public static String trimLeft(String src) {
		if (src == null || src.length() <= 0) {
			return src;
		}
		int i = 0;
		for (; i < src.length(); i++) {
			char c = src.charAt(i);
			// Newlines are not removed, only spaces, carriage returns and tabs.
			if (c != ' ' && c != '\r' && c != '\t') {
				break;
			}
		}
		if (i > 0) {
			src = src.substring(i, src.length());
		}
		return src;
	}

	/**
	 * 去掉字符串左边的空白及特殊字符，保留其中的换行符和全角空格
	 * @param src 源字符串
	 * @return 字符串
	 */
	public static String trimLeftExceptLine(String src) {
		if (src == null || src.length() <= 0) {
			return src;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c != ' ' && c != '\r' && c != '\t') {
				// Newlines and BCConvert.SBC_SPACE are collected in sb, the listed code points are
				// skipped without being kept, and any other character ends the scan. Example: " \n
				// abc" keeps "\n" and returns "\nabc".
				if (c == '\n' || c == BCConvert.SBC_SPACE) {
					sb.append(c);
				} else if (c != 57529 && c != 57537 && c != 57531
	                    && c != 57532 && c != 9633
	                    && c != 38472 && c != 57534) {
					break;
				}
			}
		}
		if (i > 0) {
			// If every character was scanned past, the substring is empty and only the collected
			// characters remain.
			src = sb.append(src.substring(i, src.length())).toString();
		}
		return src;
	}
	
    /**
     * 去掉字符串左边的Char
     * @param value
     * @param trim
     * @return
     */
    public static String trimLeft(String value, char trim) {  
        if (value == null) return null;  
        // For a space this delegates to String.trim, which strips characters up to U+0020 from
        // both ends, not only the left.
        if (trim == ' ') return value.trim();  
      
        int length = value.length();  
        int index = 0;  
        int offset = 0;  
        char val[] = value.toCharArray();
        while ((index < length) && (val[offset + index] == trim))  index++;  
        if ((index > 0) || (length < value.length())) {  
            value = value.substring(index, length);  
        }  
        return value;  
    }  
      
    /**
     * 去掉字符串右边的Char
     * @param value
     * @param trim
     * @return
     */
    public static String trimRight(String value, char trim) {  
        if (value == null) return null;  
        if (trim == ' ') return value.trim();  
      
        int index = 0;  
        int length = value.length();  
        int offset = 0;  
        char val[] = value.toCharArray();
        while ((index < length) && (val[offset + length - 1] == trim))  length--;  
        if ((index > 0) || (length < value.length())) {  
            value = value.substring(index, length);  
        }  
        return value;  
    }  
      
    /**
     * 去掉字符串前后的指定字符
     * @param value 字符串
     * @param trim 要去掉的字符
     * @return
     */
    public static String trim(String value, char trim) {  
        return trimRight(trimLeft(value, trim), trim);  
    }  
      
    /**
     * 路径分隔符转换
     * @param path 路径字符
     * @return 转换后的内容
     */
    public static String convertSeparator(String path){  
        String conv = path;  
        if( !isNull(path) ){
        	conv = path.replace('\\', '/');
        	conv = conv.replaceAll("//", "/");
        }
        return conv;  
    }
    
    /**
     * 判断字符串是否是以HTTP协议名称开头的
     * @param src
     * @return
     */
    public static boolean startWithHTTPProtocol(String src){
    	if(isNull(src)){
    		return false;
    	}
    	return src.startsWith(PROTOCOL_TYPE_HTTP) || src.startsWith(PROTOCOL_TYPE_HTTPS);
    }
    
    /**
     * 从地址取文件名: the text after the last '/', so a URL or path gives its last segment
     * @param url
     * @return 文件名
     */
    public static String formatFileName(String url){
    	// With no '/' the index is -1 and the whole string is returned.
    	return url.substring(url.lastIndexOf('/') + 1);
    }

    public static final String PROTOCOL_TYPE_HTTP = "http://";
    public static final String PROTOCOL_TYPE_HTTPS = "https://";

    /**
     * 判断字符串是否不含中文、数字、字母、下划线、横线和空白（即只由特殊字符组成）
     * @param string
     * @return
     */
	public static boolean isConSpeCharacters(String string) {
		// Returns true only when replaceAll removes nothing, so "#!" gives true while "a#" gives
		// false.
		return string.replaceAll("[\u4e00-\u9fa5]*\\d*-*_*\\s*\\w*", "").length() == string.length();
	}
    
    public static String toString(Object object){
    	if(object==null){
    		object = "";
    	}
    	return object.toString().trim();
    }

	public static String stringFormat(Object object) {
		Class<?> clasz = object.getClass();
		// getDeclaredFields covers only this class, not fields inherited from superclasses; a null
		// object throws on getClass.
		Field fields[] = clasz.getDeclaredFields();
		StringBuffer sb = new StringBuffer();
		sb.append(clasz.getName() + "\n");
		AccessibleObject.setAccessible(fields, true);
		try {
			for (Field field : fields) {
				if (!Modifier.isStatic(field.getModifiers())) {
					String fieldName = field.getName();
					String fieldType = field.getType().getName();
					if (fieldType.equals("int") || fieldType.equals("java.lang.Integer") || fieldType.equals("float")
							|| fieldType.equals("java.lang.Float") || fieldType.equals("double")
							|| fieldType.equals("java.lang.Double") || fieldType.equals("boolean")
							|| fieldType.equals("java.lang.Boolean") || fieldType.equals("java.lang.String")) {
						if (fieldType.equals("java.lang.String")) {
							fieldType = "string";
						}
						// Each line reads like "-count:int,5", with String shown as "string" and a
						// null value printed as "null".
						sb.append("-" + fieldName + ":" + fieldType + "," + field.get(object) + "\n");
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	
	public static String getName(Class<?>clas){
		StringBuffer sBuffer=new StringBuffer(clas.getName());
	    // Text after the last '.', so a nested class keeps its "Outer$Inner" form.
	    String subString= sBuffer.substring(sBuffer.lastIndexOf(".")+1);
	    return subString;
	}
	
	public static String upFirstChar(String in){
		StringBuffer sBuffer=new StringBuffer(in);
		// The input must be non-empty; charAt(0) throws on "".
		sBuffer.replace(0, 1, String.valueOf(Character.toUpperCase(sBuffer.charAt(0))));
		return sBuffer.toString();
	}
	
	public static String lowFirstChar(String in){
		StringBuffer sBuffer=new StringBuffer(in);
		sBuffer.replace(0, 1, String.valueOf(Character.toLowerCase(sBuffer.charAt(0))));
		return sBuffer.toString();
	}
	
	public static String toUpperCase(Object obj){
		return toString(obj).toUpperCase();
	}
	
	public static String toLowerCase(Object obj){
		return toString(obj).toLowerCase();
	}
	
	public static String replaceAll(String src, String regex,String replacement){
		String result = "";
		try {
			// A bad regex or a null src is caught, its stack trace printed, and "" returned.
			result = src.replaceAll(regex, replacement);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  result;
	}
	
	public static boolean isNumber(String src){
		// Accepts "12", "-3.5" and ".5"; because the second branch is optional, "" and a lone "+"
		// or "-" also match.
		return src.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
	}
	
	public static boolean charIsNumber(char src){
		return Character.isDigit(src);
	}
	
	public static String getEditTextStr(EditText edit){
		// A null EditText gives "" rather than null.
		return edit != null ? edit.getText().toString().trim() : "";
	}
}
