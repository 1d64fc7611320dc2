/*
 * Reads the pages document of one monthly issue with SAX and builds one BookPage per page element
 * from its item children. Each page is saved through the DAO on its end tag, together with at most
 * one video PageMedia, and saved pages are collected in resultSet. The pages element must come
 * first: it sets the base URL, the issue date and the local folder, and copies the section list
 * and page count into the MonthBooks passed in. Every local path is built under basePath and
 * rejected with a SAXException if its canonical form leaves rootPath.
 */
package com.solderel.nddaily.parse;

import android.util.Log;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.PageMedia;
import com.solderel.nddaily.util.FileUtil;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookPageParseHandler extends DefaultHandler implements IResultSetHandler {
	/**
	 * The issue date is appended when the pages element is read. rootPath keeps the starting value
	 * to serve as the bound in localPath.
	 */
	private String basePath = "/sdcard/sdcard_ext/data/com.solderel.nddaily/";
	private final String rootPath = basePath;
	
	private DatabaseHelper helper = null;
	private BookPage bookPage;
	/**
	 * Holds the saved pages in document order.
	 */
	private ArrayList<Object> resultSet = new ArrayList<Object>();

	private MonthBooks monthBooks;
	private String _count;
	private String _sections;
	private String _sections2;
	private String _baseUrl;
	private String _issuedate;

	private StringBuilder builder;
	private Map<Long, String> map;
	/**
	 * Holds the current page's video item until the page end tag; a later video item on the same
	 * page replaces it.
	 */
	private PageMedia pageMedia;

	public BookPageParseHandler(DatabaseHelper helper,
			MonthBooks monthBooks) {
		this.helper = helper;
		this.monthBooks = monthBooks;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("pages")) {
			if (attributes != null) {
				_baseUrl = attributes.getValue("_baseUrl");
				_issuedate = attributes.getValue("_issuedate");
				// basePath already ends with "/", so the issue date becomes a subfolder with no
				// extra separator.
				basePath += _issuedate; // 按发行日期区分保存目录
				_count = attributes.getValue("_count");
				_sections = attributes.getValue("_sections");
				_sections2 = attributes.getValue("_sections2");
				try {
					// 记录月刊总目录
					if (monthBooks != null) {
						System.out.println(">>>save MonthBooks: " + _sections2);
						// Only the in-memory MonthBooks is changed here; this handler never saves
						// it.
						monthBooks.setSections(_sections2);
						monthBooks.setPage_count(StringUtil.toInteger(_count, 0));
					} else {
						Log.e("BookpageParseHandler", "save  sections failed");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (localName.equalsIgnoreCase("page")) {
			// Page elements need a non-null monthBooks, because its id links the page to the
			// issue.
			bookPage = new BookPage();
			bookPage.setMonth_book_id(monthBooks.getId());
			bookPage.setPublish_time(_issuedate);
		} else if (localName.equalsIgnoreCase("item")) {
			String classType = attributes.getValue("_class");
			String _direction = attributes.getValue("_direction");
			String _multipages = attributes.getValue("_multipages");
			String _imgurl = attributes.getValue("_imgurl");
			String _imgurl2 = attributes.getValue("_imgurl2");
			if ("content".equals(classType)) {
				// Only "hori" content items are recorded. The URL comes from _imgurl, but the
				// local path comes from _imgurl2.
				if ("hori".equals(_direction)) {
					bookPage.setHori_content_multi(_multipages);
					bookPage.setHori_content_url(_baseUrl + _imgurl);
					bookPage.setHori_content_local_path(localPath(_imgurl2));
					bookPage.setDirection(_direction);

				}
			} else if ("small".equals(classType)) {
				bookPage.setHori_small_local_path(localPath(_imgurl));
				bookPage.setHori_small_url(_baseUrl + _imgurl);
			} else if ("cover".equals(classType)) {
				String title = attributes.getValue("title");
				bookPage.setHori_cover_local_path(localPath(_imgurl));
				bookPage.setHori_cover_url(_baseUrl + _imgurl);
				bookPage.setHori_cover_title(title);
			} else if ("metadata".equals(classType)) {
				bookPage.setMeta_title(attributes.getValue("_title"));
				bookPage.setMeta_keys(attributes.getValue("_keys"));
			} else if ("video".equals(classType)) {
				createPageMedia(attributes);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("page")) {
			try {
				// The page is created first, so the id read below is available to link the media
				// row.
				helper.getBookPageDao().create(bookPage);
				if (pageMedia != null) {
					int book_page_id = bookPage.getId();
					pageMedia.setBook_page_id(book_page_id);
					helper.getPageMediaDao().create(pageMedia);
					// Cleared so the media cannot be attached to the next page.
					pageMedia = null;
				}
				
					// Reached only when the inserts succeed; a page whose save throws SQLException
					// is left out of resultSet.
					resultSet.add(bookPage);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<Object> getResultSet() {
		return resultSet;
	}

	/**
	 * Builds basePath + separator + name and accepts it only if the canonical path begins with the
	 * canonical root plus a separator. For example, a name like "../../x" resolves outside the
	 * root. The trailing separator also stops a sibling folder whose name merely starts with the
	 * root name from matching. An IOException also ends in the SAXException, which aborts the
	 * parse.
	 */
	private String localPath(String name) throws SAXException {
		String path = basePath + File.separator + name;
		try {
			String root = new File(rootPath).getCanonicalPath() + File.separator;
			if (new File(path).getCanonicalPath().startsWith(root)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new SAXException("Local path outside data folder: " + name);
	}

	/**
	 * Missing coordinates and sizes become 0. Sizes are parsed as floats and truncated, e.g.
	 * "120.7" becomes 120. If a local path is rejected, pageMedia is set to null and the page is
	 * saved without media. Any other exception leaves the partly filled pageMedia, and it is still
	 * saved.
	 */
	private void createPageMedia(Attributes attributes) {
		pageMedia = new PageMedia();
		try {
			String _x = attributes.getValue("_x");
			String _y = attributes.getValue("_y");
			String _width = attributes.getValue("_width");
			String _height = attributes.getValue("_height");
			String _videores = attributes.getValue("_videores");
			String _thumbnailres = attributes.getValue("_thumbnailres");
			String _direct = attributes.getValue("_direction");
			String _download = attributes.getValue("_download");
			String _autoplay = attributes.getValue("_autoplay");
			String _showcontroller = attributes.getValue("_showcontroller");
			String _ispublic = attributes.getValue("_ispublic");
			
			pageMedia.setX(StringUtil.isNull(_x) ? 0f:Float.parseFloat(_x));
			pageMedia.setY(StringUtil.isNull(_y) ? 0f:Float.parseFloat(_y));
			pageMedia.setWidth((int)(StringUtil.isNull(_width) ? 0f:Float.parseFloat(_width)));
			pageMedia.setHeight((int)(StringUtil.isNull(_height) ? 0f:Float.parseFloat(_height)));
			pageMedia.setMedia_url(_videores);
			// The media URL is stored as given, unlike the thumbnail, which is prefixed with
			// _baseUrl.
			pageMedia.setMedia_local_path(localPath(FileUtil.formatFileName(_videores)));
			pageMedia.setMedia_thumb_url(_baseUrl + _thumbnailres);
			pageMedia.setMedia_thumb_local_path(localPath(_thumbnailres));
			pageMedia.setDirection(_direct);
			pageMedia.setDownload(_download);
			pageMedia.setAuto_play(_autoplay);
			pageMedia.setShow_controller(_showcontroller);
			pageMedia.setIs_public(_ispublic);

			pageMedia.setPublish_time(_issuedate);

		} catch (SAXException e) {
			e.printStackTrace();
			pageMedia = null;
		} catch (Exception e) {
			// 属性格式错误时忽略
		}
	}
}
