package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 版面大图 (table created by DatabaseHelper; no caller reads or writes it)
 */
public class MonthCovers extends DBObject {

	private static final long serialVersionUID = 1L;

	/** 所属期刊; ORMLite 4.18 creates no table whose only column is the generated id */
	@DatabaseField
	private int month_book_id;
}
