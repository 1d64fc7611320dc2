package com.velririx.android.util;

import android.text.TextUtils;

/**
 * html工具類
 */
public class HtmlUtil {
    /**
     * 判斷html是否有內容
     *
     * @return true:無內容 false:有內容
     */
    public static boolean isEmptyHTML(String htmlStr) {
        boolean empty = true;
        if (!TextUtils.isEmpty(htmlStr)) {
            String noHtmlStr = wipeOffHTMLTag(htmlStr);
            // Returns false only when stripping every run of CJK, digits, hyphens, underscores,
            // whitespace and word characters shortens the trimmed text, so other characters alone
            // leave it counted as empty.
            if (!TextUtils.isEmpty(noHtmlStr) && noHtmlStr.trim().replaceAll("[\u4e00-\u9fa5]*\\d*-*_*\\s*\\w*", "").length() != noHtmlStr.trim().length()) {
                empty = false;
            }
        }

        return empty;
    }

    /**
     * 去除多余的換行
     */
    public static String wipeOffLineBreaker(String htmlStr) {
        if (!TextUtils.isEmpty(htmlStr)) {
            // Loops because one replaceAll pass of "\n\n\n" yields "\n\n"; repeating until no pair
            // remains collapses any run to a single break.
            while (htmlStr.indexOf("\n\n") >= 0 || htmlStr.indexOf("<br/><br/>") >= 0) {
                htmlStr = htmlStr.replaceAll("\n\n", "\n");
                htmlStr = htmlStr.replaceAll("<br/><br/>", "<br/>");
            }
            return htmlStr;
        }
        // Null or empty input returns null, not the empty string.
        return null;
    }

    /**
     * 去除所有html 标签
     */
    public static String wipeOffHTMLTag(String htmlStr) {
        if (TextUtils.isEmpty(htmlStr)) {
            return null;
        }
        // Entities are decoded first, so escaped markup such as "&lt;b&gt;" becomes a real tag and
        // is stripped as well.
        String clearHTMLStr = convertToHTMLTag(htmlStr).replaceAll("&nbsp;", " ");
        // Keeps only "<tag" and drops attributes, so a '>' inside an attribute value cannot end
        // the tag early in the next step.
        clearHTMLStr = clearHTMLStr.replaceAll("(\\<\\w+\\s*)[^\\>]*", "$1");// 去除标签中的属性
        clearHTMLStr = clearHTMLStr.replaceAll("<[^>]*>", "");// 去除所有标签
        return clearHTMLStr;
    }

    /**
     * 转化为可以显示的html标签
     */
    public static String convertToHTMLTag(String htmlStr) {
        if (TextUtils.isEmpty(htmlStr)) {
            return null;
        }
        htmlStr = htmlStr.replaceAll("&lt;", "<");
        htmlStr = htmlStr.replaceAll("&gt;", ">");
        htmlStr = htmlStr.replaceAll("&copy;", "©");
        htmlStr = htmlStr.replaceAll("&reg;", "®");
        htmlStr = htmlStr.replaceAll("&ldquo;", "“");
        htmlStr = htmlStr.replaceAll("&rdquo;", "”");
        htmlStr = htmlStr.replaceAll("&lsquo;", "\"");
        htmlStr = htmlStr.replaceAll("&rsquo;", "\"");
        htmlStr = htmlStr.replaceAll("&mdash;", "-");
        // Must run after the named entities above, otherwise "&amp;lt;" would decode twice into
        // "<".
        htmlStr = htmlStr.replaceAll("&amp;", "&");
        htmlStr = htmlStr.replaceAll("&middot;", "·");
        htmlStr = htmlStr.replaceAll("\\n", "<br/>");// 换行符
        htmlStr = htmlStr.replaceAll("\\t", "      ");// 缩进符
        htmlStr = htmlStr.replaceAll("<strong>", "<h5>");// 加粗
        htmlStr = htmlStr.replaceAll("</strong>", "</h5>");
        htmlStr = htmlStr.replaceAll("<ul>", "<p>");
        // Emits "&nbsp;" and "&middot;" after their own decoding steps, so list bullets leave this
        // method still encoded.
        htmlStr = htmlStr.replaceAll("<li>", "&nbsp;&nbsp;&middot;");
        htmlStr = htmlStr.replaceAll("</li>", "<br/>");
        htmlStr = htmlStr.replaceAll("</ul>", "</p>");
        htmlStr = htmlStr.replaceAll("<wbr>", "");
        return htmlStr;
    }

}
