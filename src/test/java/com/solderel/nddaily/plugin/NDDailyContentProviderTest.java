/*
 * Checks what NDDailyContentProvider returns once issues are downloaded through the app's own
 * business layer from the StandIn server. setUp gives the NDDailyBusiness singleton the same
 * DatabaseHelper the tests read and mark. Each test parses a month XML with issue, downloads it
 * with download, and optionally sets its status with markReadable, then queries the provider.
 * Together the tests show that only the newest issue with status 2 is served, that a page can be
 * fetched by its id, and that an unknown path is rejected.
 */
package com.solderel.nddaily.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solderel.nddaily.StandIn;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.parse.XMLDataParser;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher plug-in's provider over the issues the app has downloaded from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NDDailyContentProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// The card is made fresh before the server starts, so no files from an earlier test
		// remain.
		StandIn.freshCard();
		StandIn.start(tmp.newFolder("records"));
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		NDDailyBusiness.getInstance().initContext(helper);
		Robolectric.setupContentProvider(NDDailyContentProvider.class);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		// Any download still running is interrupted before the singleton is destroyed and the
		// server and database are taken away.
		NDDailyBusiness.getInstance().interruptProgress();
		NDDailyBusiness.destroy();
		StandIn.stop();
		helper.close();
	}

	/** The month's issue with this key, saved as the month XML's parse saves it. */
	@SuppressWarnings("unchecked")
	private MonthBooks issue(String month, String key) throws Exception {
		// The file name drops the dashes from the month, so "2026-12" is saved as "202612.xml".
		File xml = new File(tmp.getRoot(), month.replace("-", "") + ".xml");
		DownloadManager.simpleDownload("http://media.example/ipad/mainInfo/" + xml.getName(), xml.getPath());
		for (MonthBooks book : (List<MonthBooks>) XMLDataParser.parse(xml, helper, month)) {
			if (book.getKey().equals(key)) {
				return book;
			}
		}
		// Fails the test, naming the key, when the month's XML holds no issue with that key.
		throw new AssertionError(key);
	}

	/** Pages and their covers and small images, through the app's download of an issue. */
	private void download(MonthBooks book) throws Exception {
		// The array lets the anonymous handler record the message code that ends the wait.
		final int[] end = {0};
		NDDailyBusiness.getInstance().downloadMonthBook(book, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The wait ends on code 259, or on code 258 once arg1 equals arg2 and is above
				// zero, for example 3 of 3; a 258 at 0 of 0 is ignored.
				if (msg.what == 259 || (msg.what == 258 && msg.arg1 == msg.arg2 && msg.arg1 > 0)) {
					end[0] = msg.what;
				}
			}
		});
		// The main looper has to be idled, or messages posted to the handler would never be
		// delivered; the loop gives up after 20 s.
		for (long deadline = System.currentTimeMillis() + 20000; end[0] == 0 && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(258, end[0]);
	}

	/** As the launcher and the scanner service do when the covers are done. */
	private void markReadable(MonthBooks book) throws Exception {
		MonthBooks stored = helper.getMonthBooksDao().queryForId(book.getId());
		stored.setDownLoadStatus(2);
		helper.getMonthBooksDao().update(stored);
	}

	@Test
	public void bookpageServesTheNewestReadableIssueAndAPageById() throws Exception {
		MonthBooks december = issue("2026-12", "20261212");
		download(december);
		markReadable(december);
		MonthBooks november = issue("2026-11", "20261130");
		download(november);
		markReadable(november);

		int second;
		// December is marked readable first and November second, yet all three rows belong to
		// December, so the newest readable issue is chosen rather than the one stored last.
		try (Cursor pages = resolver.query(BookPage.CONTENT_URI, null, null, null, "id")) {
			assertEquals(3, pages.getCount());
			while (pages.moveToNext()) {
				assertEquals(december.getId(), pages.getInt(pages.getColumnIndexOrThrow(BookPage.MONTH_BOOK_ID)));
				assertTrue(new File(pages.getString(pages.getColumnIndexOrThrow(BookPage.HORI_COVER_LOCAL_PATH))).isFile());
				assertTrue(new File(pages.getString(pages.getColumnIndexOrThrow("hori_small_local_path"))).isFile());
			}
			// The second row's SID is used below as the id appended to the content URI.
			pages.moveToPosition(1);
			second = pages.getInt(pages.getColumnIndexOrThrow(BookPage.SID));
		}
		try (Cursor page = resolver.query(ContentUris.withAppendedId(BookPage.CONTENT_URI, second), null, null, null, null)) {
			assertTrue(page.moveToFirst());
			assertEquals(1, page.getCount());
			assertEquals("评论", page.getString(page.getColumnIndexOrThrow(BookPage.HORI_COVER_TITLE)));
		}
	}

	@Test
	public void issueWhoseCoversAreNotDoneIsNotServed() throws Exception {
		// The December issue is downloaded but keeps its download status, so the provider returns
		// no rows for it.
		download(issue("2026-12", "20261212"));

		try (Cursor none = resolver.query(BookPage.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, none.getCount());
		}
		MonthBooks november = issue("2026-11", "20261130");
		download(november);
		markReadable(november);
		try (Cursor pages = resolver.query(BookPage.CONTENT_URI, null, null, null, null)) {
			// Once November is marked readable it is served on its own, even though December is
			// the newer issue.
			assertEquals(2, pages.getCount());
			while (pages.moveToNext()) {
				assertEquals("20261130", pages.getString(pages.getColumnIndexOrThrow(BookPage.PUBLISHE_TIME)));
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriThrows() {
		// The provider does not handle the monthbooks path.
		resolver.query(Uri.parse("content://com.solderel.nddaily.plugin.NDDailyContentProvider/monthbooks"), null, null, null, null);
	}
}
