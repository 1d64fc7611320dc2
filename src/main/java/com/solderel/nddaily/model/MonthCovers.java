/*
 * A stored page image row; month_book_id holds its issue's id.
 */
package com.solderel.nddaily.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 版面大图
 */
public class MonthCovers extends DBObject {

	private static final long serialVersionUID = 1L;

	/** 所属期刊 */
	@DatabaseField
	private int month_book_id;
}
