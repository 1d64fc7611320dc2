/*
 * Feeds the sample XML documents, and edited copies of them, to XMLDataParser.parse with a fresh
 * DatabaseHelper for each test, then checks both the returned list and the stored rows. The extra
 * argument selects the kind: null for the month totals, a month string for a month's books, and a
 * MonthBooks for an issue's pages. The tests show that a parse which fails returns null and stores
 * nothing. edited() writes modified copies under the temporary folder.
 */
package com.solderel.nddaily.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;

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

/** The rules the parse handlers keep while they store the sample XML documents. */
@RunWith(RobolectricTestRunner.class)
public class XMLDataParserTest {

	/**
	 * The server's sample data, read directly from disk with no HTTP involved.
	 */
	private static final File DATA = new File("stubs/server/data/media.example/ipad");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;

	@Before
	public void setUp() {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		helper.close();
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> parse(File file, Object parm) {
		// Unchecked cast: each caller picks the element type that matches the kind of document.
		return (List<T>) XMLDataParser.parse(file, helper, parm);
	}

	/** A copy of a sample document under the given name, with one text replaced. */
	private File edited(String sample, String name, String from, String to) throws Exception {
		String xml = new String(Files.readAllBytes(new File(DATA, sample).toPath()), StandardCharsets.UTF_8);
		// Fails if the sample no longer contains the text, so an edit can never silently do
		// nothing.
		assertTrue(xml.contains(from));
		File file = new File(tmp.getRoot(), name);
		// String.replace changes every occurrence, not just the first.
		Files.write(file.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void monthWhoseCountChangedIsUpdatedInPlaceAndReportedOnce() throws Exception {
		// The first parse stores the baseline months that later parses are compared against.
		parse(new File(DATA, "mainInfo/total.xml"), null);
		File changed = edited("mainInfo/total.xml", "total.xml", "_issuemonth=\"2026-12\" _count=\"1\"",
				"_issuemonth=\"2026-12\" _count=\"2\"");

		// Parsing the same changed file twice shows whether a change is reported once or again and
		// again.
		List<MonthTotal> first = parse(changed, null);
		List<MonthTotal> second = parse(changed, null);

		assertEquals(1, first.size());
		assertEquals("2026-12", first.get(0).getIssue_month());
		assertTrue(second.isEmpty());
		List<MonthTotal> rows = helper.getMonthTotalDao().queryAllWhereEqData("issue_month", "2026-12", null, false);
		// The month is updated in place, so there is still one 2026-12 row, now with count 2.
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getCount());
		// The sample lists two months, and the update adds no row.
		assertEquals(2, helper.getMonthTotalDao().queryForAll().size());
	}

	@Test
	public void parseCutShortStoresNothingSoItsChangedMonthsAreReportedLater() throws Exception {
		parse(new File(DATA, "mainInfo/total.xml"), null);
		// Every month whose count was 1 becomes 2. The later result of 2 means both sample months
		// were changed.
		File changed = edited("mainInfo/total.xml", "total.xml", "_count=\"1\"", "_count=\"2\"");
		File cut = new File(tmp.newFolder(), "total.xml");
		// Removing the closing items tag makes the document end before its root is closed.
		Files.write(cut.toPath(), Files.readString(changed.toPath()).replace("</items>", "").getBytes(StandardCharsets.UTF_8));

		// Because the cut-short parse stored none of its changes, the full parse after it still
		// reports both changed months.
		assertNull(parse(cut, null));
		assertEquals(2, parse(changed, null).size());
	}

	@Test
	public void rawQueryGivesItsFirstRowOrNull() throws Exception {
		parse(new File(DATA, "mainInfo/total.xml"), null);

		assertEquals(1, helper.getMonthTotalDao().queryData("SELECT * FROM monthtotal WHERE issue_month = '2026-12'").getCount());
		// A query that matches no row returns null, not an empty result.
		assertNull(helper.getMonthTotalDao().queryData("SELECT * FROM monthtotal WHERE issue_month = '2027-01'"));
	}

	@Test
	public void secondParseOfAMonthAddsNoDuplicateBook() throws Exception {
		File month = new File(DATA, "mainInfo/202612.xml");
		assertEquals(1, parse(month, "2026-12").size());

		// Parsing the same month again returns no books and adds no row.
		assertTrue(parse(month, "2026-12").isEmpty());

		List<MonthBooks> rows = helper.getMonthBooksDao().queryForAll();
		assertEquals(1, rows.size());
		// The book's local path is built under the app's data folder from the issue key.
		assertEquals("/sdcard/sdcard_ext/data/com.solderel.nddaily/20261212/cover_s.jpg", rows.get(0).getLocal_path());
		assertEquals("0.07", rows.get(0).getPack_size());
	}

	@Test
	public void itemPathLeavingTheDataFolderAbortsTheIssueParse() throws Exception {
		MonthBooks book = this.<MonthBooks>parse(new File(DATA, "mainInfo/202612.xml"), "2026-12").get(0);
		// "../../p02_s.jpg" climbs out of the issue folder and the data folder.
		File issue = edited("20261212/XML.xml", "XML.xml", "_imgurl=\"p02_s.jpg\"", "_imgurl=\"../../p02_s.jpg\"");

		assertNull(XMLDataParser.parse(issue, helper, book));

		// Nothing is kept, not even the page stored before the bad item.
		assertTrue(helper.getBookPageDao().queryForAll().isEmpty());
		// The issue's media rows are rolled back along with its pages.
		assertTrue(helper.getPageMediaDao().queryForAll().isEmpty());
	}
}
