package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.model.PageMedia;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.util.Constants;
import com.velririx.android.feedback.FeedBackUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The app's downloads, parsers and feedback sender against the stand-in server on port 80. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private DatabaseHelper helper;
	private File records;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		helper = new DatabaseHelper(context);
		records = tmp.newFolder("records");
		StandInServer.start(80, new File("stubs/server/data"), records);
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		helper.close();
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> fetchAndParse(String url, String name, Object parm) throws Exception {
		File file = new File(tmp.getRoot(), name);
		assertTrue(DownloadManager.simpleDownload(url, file.getPath()));
		return (List<T>) XMLDataParser.parse(file, helper, parm);
	}

	@Test
	public void launcherTotalXmlDownloadsAndParsesIntoMonths() throws Exception {
		List<MonthTotal> months = fetchAndParse("http://media.dailyreader.example/ipad/mainInfo/total.xml", "total.xml", null);

		assertEquals(2, months.size());
		assertEquals("2026-11", months.get(0).getIssue_month());
		assertEquals("2026-12", months.get(1).getIssue_month());
		assertEquals("http://media.example/ipad/mainInfo/202612.xml", months.get(1).getUrl());
		assertEquals(1, months.get(1).getCount());
		assertEquals(2, helper.getMonthTotalDao().queryForAll().size());
	}

	@Test
	public void newestIssueChainsFromTotalToPagesWithSectionsAndVideo() throws Exception {
		List<MonthTotal> months = fetchAndParse("http://media.example/ipad/mainInfo/total.xml", "total.xml", null);
		MonthTotal month = months.get(months.size() - 1);
		List<MonthBooks> books = fetchAndParse(month.getUrl(), "202612.xml", month.getIssue_month());
		MonthBooks newest = books.get(books.size() - 1);
		assertEquals("20261212", newest.getKey());
		assertEquals("2026-12-12", newest.getIssue_date());

		List<BookPage> pages = fetchAndParse(newest.getUrl() + "/XML.xml", "XML.xml", newest);

		assertEquals(3, pages.size());
		for (BookPage page : pages) {
			assertEquals(newest.getKey(), page.getPublish_time());
			assertTrue(page.getHori_content_local_path().startsWith(Constants.ROOT_PATH + newest.getKey() + "/"));
		}
		assertTrue(("|" + newest.getSections()).contains("|SEC01:0|"));
		BookPage third = helper.getBookPageDao().queryForId(pages.get(2).getId());
		assertEquals(newest.getId(), third.getMonth_book_id());
		assertEquals(newest.getUrl() + "/p03_b.jpg", third.getHori_cover_url());
		assertEquals(Constants.ROOT_PATH + "20261212/p03_s.jpg", third.getHori_small_local_path());
		assertEquals("要闻：视频", third.getMeta_title());
		List<PageMedia> media = helper.getPageMediaDao().queryForAll();
		assertEquals(1, media.size());
		assertEquals(third.getId(), media.get(0).getBook_page_id());
		assertEquals(newest.getUrl() + "/v01_t.jpg", media.get(0).getMedia_thumb_url());
		assertEquals(480, media.get(0).getWidth().intValue());
		assertEquals(200f, media.get(0).getY(), 0f);
		assertEquals("1", media.get(0).getAuto_play());
	}

	@Test
	public void feedbackIsRecordedUnderTheServedDeviceKey() throws Exception {
		assertTrue(FeedBackUtil.sendMsg(context, "NDDAILY_FOR_NDMEDIA", "001122334455", "IMEI-S9V1", "1.0", "版面 & 视频 100%"));

		String deviceKey = FeedBackUtil.fetchDeviceKey(context);
		assertTrue(deviceKey.startsWith("DC"));
		String recorded = new String(Files.readAllBytes(new File(records, "feedback.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(recorded, recorded.contains("\"key\":\"" + deviceKey + "\""));
		assertTrue(recorded, recorded.contains("\"content\":\"版面 & 视频 100%\""));
	}

	@Test
	public void feedbackWithoutContentFailsAndIsNotRecorded() throws Exception {
		assertFalse(FeedBackUtil.sendMsg(context, "NDDAILY_FOR_NDMEDIA", "001122334455", "IMEI-S9V1", "1.0", ""));

		assertFalse(new File(records, "feedback.txt").exists());
	}
}
