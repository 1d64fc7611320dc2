package com.solderel.nddaily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.parse.XMLDataParser;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support: issues fetched from the stand-in server by the app's own code, the month lists as
 * the launcher parses them, then one issue as NDDailyBusiness downloads it (pages, covers and
 * thumbnails, then page images and video).
 */
final class Issues {
	private Issues() {
	}

	/**
	 * Closes the database helper that OpenHelperManager keeps for the whole process when activities
	 * of earlier tests were left undestroyed, so that this test's screens open this test's database.
	 */
	static void releaseLeftHelper() {
		// release() is called until it throws IllegalStateException, because undestroyed
		// activities may each have left a reference on the shared helper.
		try {
			while (true) {
				OpenHelperManager.release();
			}
		} catch (IllegalStateException released) {
		}
	}

	/**
	 * A fresh run with the newest issue in full: no helper left by earlier tests, an empty card, the
	 * stand-in server started (posts recorded in records), the served issues listed and 20261212
	 * downloaded.
	 */
	static MonthBooks newest(DatabaseHelper helper, File records) throws Exception {
		releaseLeftHelper();
		StandIn.freshCard();
		StandIn.start(records);
		list(helper);
		return download(helper, "20261212");
	}

	/** Lists the served months and their issues in the database. */
	@SuppressWarnings("unchecked")
	static void list(DatabaseHelper helper) throws Exception {
		// total.xml is parsed with a null argument and yields the months. Each month's own list is
		// then parsed with its issue month.
		for (MonthTotal month : (List<MonthTotal>) parse("http://media.example/ipad/mainInfo/total.xml", helper, null)) {
			parse(month.getUrl(), helper, month.getIssue_month());
		}
	}

	/** Downloads a listed issue in full and returns its row (status 3). */
	static MonthBooks download(final DatabaseHelper helper, String key) throws Exception {
		final MonthBooks book = helper.getMonthBooksDao().queryWhereEqData("key", key, null, false);
		// This is a one-element array because the anonymous handler can only write through a final
		// reference.
		final boolean[] listed = new boolean[1];
		NDDailyBusiness business = NDDailyBusiness.getInstance();
		business.initContext(helper);
		business.downloadMonthBook(book, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 258 is 0x102, the message named below. arg1 equal to arg2 is taken as the list
				// being complete, and |= keeps the flag set once seen.
				listed[0] |= msg.what == 258 && msg.arg1 == msg.arg2;
			}
		});
		await(() -> listed[0]);
		// The launcher marks a listed issue 2 when its covers are in (NDDailyAvtivity, msg 0x102).
		book.setDownLoadStatus(2);
		helper.getMonthBooksDao().update(book);
		// The page images and video are downloaded next. The row reaching status 3 marks the end.
		business.downloadMonthBookContent(key, null);
		await(() -> helper.getMonthBooksDao().queryForId(book.getId()).getDownLoadStatus() == 3);
		return helper.getMonthBooksDao().queryForId(book.getId());
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 000 ms from now. The assert fails the test with "timed out" once it
		// passes.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	private static Object parse(String url, DatabaseHelper helper, Object parm) throws Exception {
		File file = new File(StandIn.ROOT, StringUtil.formatFileName(url));
		assertTrue(url, DownloadManager.simpleDownload(url, file.getPath()));
		return XMLDataParser.parse(file, helper, parm);
	}
}
