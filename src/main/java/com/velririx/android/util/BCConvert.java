/*
 * Converts between half-width ASCII and full-width forms by shifting each printable character by a
 * fixed offset. DBC2SBCCase moves 0x21–0x7E up into 0xFF01–0xFF5E and maps the space to U+3000.
 * SBC2DBCCase reverses both and also folds the curly double quotes U+201C and U+201D to '"'. Both
 * methods keep no state and return null for null input.
 */
package com.velririx.android.util;

/**
 * 
 * 半角全角<br/>
 * <pre>
 * ！""         0x21-0x22
 * #$%&'()      0x23-0x29
 * *+,-./       0X2A-0x2F
 * 0～９       0x30-0x39
 * :;<=>?@      0x3a-0x40
 * A-Z          0x41-0x5a
 * [\]^_`       0x5b-0x5e-0x5f-0x60
 * a-z          0x61-0x7a
 * |~           0x7c-0x7e
 * "            0x201c-0x201d
 *</pre>
 *
 */
public class BCConvert {
	
	/**
	 * 半角空格
	 */
	final static char DBC_SPACE = (char)0x20; 
	/**
	 * 全角空格
	 */
	final static char SBC_SPACE = (char)0x3000;
	
	/**
	 * 半角！
	 */
	final static char DBC_CHAR_START = (char)0x21; 
	/**
	 * 半角～
	 */
	final static char DBC_CHAR_END = (char)0x7e;
	
	/**
	 * 全角！
	 */
	final static char SBC_CHAR_START = (char)0xFF01; 
	/**
	 * 全角～
	 */
	final static char SBC_CHAR_END = (char)0xFF5E;
	
	/**
	 * 半角"
	 */
	final static char DBC_MARKS = (char)0x22;  

	/**
	 * 全角"
	 */
	final static char SBC_MARKS_START = (char)0x201c;
	/**
	 * The opening and closing curly quotes are matched only in SBC2DBCCase; DBC2SBCCase turns '"'
	 * into U+FF02, not into either of these.
	 */
	final static char SBC_MARKS_END = (char)0x201d;
	/**
	 * 全半角去转换常量
	 */
	final static int CONVERT_STEP = 65248;
	
	/**
	 * 半角转全角<br>
	 * 大小写都转换
	 * @param changeBeforeString 转换前字符串
	 * @return 转换后的字符串
	 */
	public static String DBC2SBCCase(String changeBeforeString) {
		if(changeBeforeString == null){
			return changeBeforeString;
		}
		StringBuilder stringBuilder = new StringBuilder(changeBeforeString.length());
		char[] tempCharList = changeBeforeString.toCharArray();
		for (int i = 0; i < tempCharList.length; i++) {
			if(tempCharList[i] >= DBC_CHAR_START  && tempCharList[i] <= DBC_CHAR_END){
				// CONVERT_STEP is 0xFEE0, the gap between SBC_CHAR_START and DBC_CHAR_START, so
				// 'A' (0x41) becomes 0xFF21 and '~' (0x7E) becomes 0xFF5E.
				stringBuilder.append((char)(tempCharList[i]+CONVERT_STEP));
			}
			else if(tempCharList[i] == DBC_SPACE){
				stringBuilder.append(SBC_SPACE);
			}
			else {
				// Characters outside the shifted range, such as CJK text, newlines or tabs, pass
				// through unchanged.
				stringBuilder.append(tempCharList[i]);
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * 全角转半角<br>
	 * 大小写都转换
	 * @param changeBeforeString 转换前字符串
	 * @return 转换后的字符串
	 * 
	 */
	public static String SBC2DBCCase(String changeBeforeString) {
		if(changeBeforeString == null){
			return changeBeforeString;
		}
		StringBuilder stringBuilder = new StringBuilder(changeBeforeString.length());
		char[] tempCharList = changeBeforeString.toCharArray();
		for (int i = 0; i < changeBeforeString.length(); i++)
		{
			if(tempCharList[i] >= SBC_CHAR_START &&tempCharList[i] <= SBC_CHAR_END)
			{
			    // The subtraction is the exact inverse of the shift in DBC2SBCCase, e.g. U+FF41
			    // becomes 'a' (0x61).
			    stringBuilder.append((char) (tempCharList[i] - CONVERT_STEP));
			}
			else if (tempCharList[i] == SBC_SPACE)
			{
			   stringBuilder.append(DBC_SPACE);
			}
			else if (tempCharList[i] == SBC_MARKS_START || tempCharList[i] == SBC_MARKS_END)
			{
			   stringBuilder.append(DBC_MARKS);
			}
			else
			{
				stringBuilder.append(tempCharList[i]);
			}
		}
		return stringBuilder.toString();
	}
}
