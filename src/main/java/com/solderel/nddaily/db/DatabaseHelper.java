/*
 * Opens the app's SQLite database through ORMLite. On first creation it creates seven entity
 * tables and loads seed rows from a bundled SQL script. An upgrade drops and recreates every
 * table, so stored rows are discarded and the seed script runs again. Each DAO getter builds its
 * DAO on first use and caches it in a field of this helper instance.
 */
package com.solderel.nddaily.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velririx.android.util.SystemUtil;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.DownloadRecord;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthCovers;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.model.PageMedia;
import com.solderel.nddaily.model.WeatherCity;
import com.solderel.nddaily.util.IOUtils;
import com.velririx.android.util.StringUtil;
import com.solderel.ormlite.NDJHBaseDao;
import com.solderel.ormlite.NDJHBaseDaoImpl;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "nddaily.db";

	/** 加载初始化sql文件 */
	private static final String INIT_DATA_FILE_PATH = "/assets/init_data.sql";

	/** 总版 */
	private NDJHBaseDao<MonthTotal, Integer> monthTotalDao;
	
	/** 版面列表 */
	private NDJHBaseDao<MonthBooks, Integer> monthBooksDao;
	
	/** 版面大图列表 */
	private NDJHBaseDao<MonthCovers, Integer> monthCoversDao;
	
	/** 版面 */
	private NDJHBaseDao<BookPage, Integer> bookPageDao;
	
	/** 版面相关图片 */
	private NDJHBaseDao<PageMedia, Integer> pageMediaDao;
	
	/** 下载记录 */
	private NDJHBaseDao<DownloadRecord, Integer> downloadRecordDao;
	
	/** 天气城市 */
	private NDJHBaseDao<WeatherCity, Integer> weatherCityDao;

	/**
	 * The version comes from SystemUtil.getAppVersionCode; when it is higher than the version
	 * stored in the database, the open helper calls onUpgrade on the next open.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, SystemUtil
				.getAppVersionCode(context));
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// Tables are created before init_data so the seed statements find them; if any
			// createTable throws, the remaining tables and all seed data are skipped and the error
			// is only logged.
			TableUtils.createTable(connectionSource, MonthTotal.class);
			TableUtils.createTable(connectionSource, MonthBooks.class);
			TableUtils.createTable(connectionSource, MonthCovers.class);
			TableUtils.createTable(connectionSource, BookPage.class);
			TableUtils.createTable(connectionSource, PageMedia.class);
			TableUtils.createTable(connectionSource, DownloadRecord.class);
			TableUtils.createTable(connectionSource, WeatherCity.class);
			
			init_data(db);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Unable to create datbases",
					e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, so a table that does not exist does not stop the
			// remaining drops.
			TableUtils.dropTable(connectionSource, MonthTotal.class, true);
			TableUtils.dropTable(connectionSource, MonthBooks.class, true);
			TableUtils.dropTable(connectionSource, MonthCovers.class, true);
			TableUtils.dropTable(connectionSource, BookPage.class, true);
			TableUtils.dropTable(connectionSource, PageMedia.class, true);
			TableUtils.dropTable(connectionSource, DownloadRecord.class, true);
			TableUtils.dropTable(connectionSource, WeatherCity.class, true);
			
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(),
					"Unable to upgrade database from version " + oldVersion
							+ " to new " + newVersion, e);
		}
	}

	private void init_data(SQLiteDatabase db) {
		try {
			// All seed statements share one transaction: setTransactionSuccessful is reached only
			// when every line ran, otherwise endTransaction rolls them all back and the exception
			// is only printed.
			db.beginTransaction();
			// The script is read from the classpath with getResourceAsStream, decoded as UTF-8,
			// and handled one line at a time.
			List<String> init_data_sql = IOUtils.readLines(getClass()
					.getResourceAsStream(INIT_DATA_FILE_PATH), "utf-8");
			if (!StringUtil.isNull(init_data_sql)) {
				int sql_count = init_data_sql.size();
				for (int i = 0; i < sql_count; i++) {
					String sql = StringUtil.trim(init_data_sql.get(i));
					System.out.println("init_data_sql: " + sql);
					if (!StringUtil.isNull(sql)) {
						if (!sql.startsWith("#") && !sql.startsWith("//")
								&& !sql.startsWith("/*")) {
							db.execSQL(sql);
						}
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			System.gc();
			System.gc();
		}
	}

	/**
	 * 总版
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<MonthTotal, Integer> getMonthTotalDao()
			throws SQLException {
		// Built on the first call and reused afterwards; if createBaseDao throws, the field stays
		// null and the next call tries again, and every getter below follows this pattern.
		if (null == monthTotalDao) {
			monthTotalDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), MonthTotal.class);
		}
		return monthTotalDao;
	}
	
	/**
	 * 版面列表
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<MonthBooks, Integer> getMonthBooksDao()
			throws SQLException {
		if (null == monthBooksDao) {
			monthBooksDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), MonthBooks.class);
		}
		return monthBooksDao;
	}
	
	/**
	 * 版面大图列表
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<MonthCovers, Integer> getMonthCoversDao()
			throws SQLException {
		if (null == monthCoversDao) {
			monthCoversDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), MonthCovers.class);
		}
		return monthCoversDao;
	}
	
	/**
	 * 某一天某个版面
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<BookPage, Integer> getBookPageDao()
			throws SQLException {
		if (null == bookPageDao) {
			bookPageDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), BookPage.class);
		}
		return bookPageDao;
	}
	
	/**
	 * 版面相关图片
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<PageMedia, Integer> getPageMediaDao()
			throws SQLException {
		if (null == pageMediaDao) {
			pageMediaDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), PageMedia.class);
		}
		return pageMediaDao;
	}
	
	/**
	 * 下载记录
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<DownloadRecord, Integer> getDownloadRecordDao()
			throws SQLException {
		if (null == downloadRecordDao) {
			downloadRecordDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), DownloadRecord.class);
		}
		return downloadRecordDao;
	}
	
	/**
	 * 天气城市
	 * @return
	 * @throws SQLException
	 */
	public NDJHBaseDao<WeatherCity, Integer> getWeatherCityDao()
			throws SQLException {
		if (null == weatherCityDao) {
			weatherCityDao = NDJHBaseDaoImpl.createBaseDao(
					getConnectionSource(), WeatherCity.class);
		}
		return weatherCityDao;
	}

}
