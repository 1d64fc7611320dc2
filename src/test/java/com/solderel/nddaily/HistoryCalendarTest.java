/*
 * Drives HistoryDailyActivity over a month calendar. Tests open it with or without an issue id,
 * wait for the month's issue days to be marked, and step between months. They also use the read,
 * download, redownload and delete actions of the selected issue. Results are checked through
 * views, started intents and database rows. setUp gives each test a fresh card and starts StandIn
 * on the temporary root before the database helper exists. Every opened activity is kept so that
 * tearDown can destroy it, and progress is interrupted before the helper closes.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history calendar of a month, its month steps and an issue's actions (today is in 2026-12). */
@RunWith(RobolectricTestRunner.class)
public class HistoryCalendarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	/**
	 * Every activity this test opened, destroyed in order in tearDown.
	 */
	private final List<ActivityController<HistoryDailyActivity>> opened = new ArrayList<ActivityController<HistoryDailyActivity>>();

	@Before
	public void setUp() throws Exception {
		StandIn.freshCard();
		StandIn.start(tmp.getRoot());
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<HistoryDailyActivity> controller : opened) {
			controller.pause().stop().destroy();
		}
		NDDailyBusiness.getInstance().interruptProgress();
		helper.close();
		StandIn.stop();
	}

	private HistoryDailyActivity open(MonthBooks book) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryDailyActivity.class);
		// With null, no issue id extra is put, so the activity has no issue to select.
		if (book != null) {
			intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", book.getId());
		}
		opened.add(Robolectric.buildActivity(HistoryDailyActivity.class, intent).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** The days of the shown month whose cells are active (have an issue). */
	private static List<String> activeDays(HistoryDailyActivity history) {
		GridView grid = history.findViewById(R.id.his_calendar_grid);
		ListAdapter adapter = grid.getAdapter();
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView is called without a convertView, so each cell is built afresh.
			View cell = adapter.getView(i, null, grid);
			// Cells that are not FrameLayouts are skipped; an active day is a FrameLayout whose
			// first child is a Button tagged Boolean.TRUE, and its text is the day number.
			if (cell instanceof FrameLayout) {
				Button day = (Button) ((FrameLayout) cell).getChildAt(0);
				if (Boolean.TRUE.equals(day.getTag())) {
					days.add(day.getText().toString());
				}
			}
		}
		return days;
	}

	private static String shown(HistoryDailyActivity history) {
		// Concatenates the month text and the day text; the empty string turns the two
		// CharSequences into one String.
		return ((TextView) history.findViewById(R.id.his_cover_month)).getText() + "" + ((TextView) history.findViewById(R.id.his_cover_day)).getText();
	}

	@Test
	public void monthWithoutRowsIsFetchedAndItsIssueDaysMarked() throws Exception {
		HistoryDailyActivity history = open(null);
		// 42 cells is six rows of seven days.
		assertEquals(42, ((GridView) history.findViewById(R.id.his_calendar_grid)).getAdapter().getCount());

		Issues.await(() -> activeDays(history).equals(Arrays.asList("12")));

		assertEquals("2026年12月12日", shown(history));
		assertEquals("本期共0.07MB", ((TextView) history.findViewById(R.id.his_cover_title)).getText().toString());
		assertEquals(2, helper.getMonthTotalDao().queryForAll().size());
		// Not downloaded yet: download goes through the launcher with the issue's id.
		assertEquals(View.GONE, history.findViewById(R.id.his_btn_read).getVisibility());
		// Before download the read button is hidden; download starts the launcher with the id of
		// the issue found by its key.
		history.findViewById(R.id.his_btn_download).performClick();
		Intent launcher = shadowOf(history).getNextStartedActivity();
		assertEquals(NDDailyAvtivity.class.getName(), launcher.getComponent().getClassName());
		MonthBooks book = helper.getMonthBooksDao().queryWhereEqData("key", "20261212", null, false);
		assertEquals(book.getId(), launcher.getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0));
	}

	@Test
	public void previousAndNextStepTheShownMonth() throws Exception {
		HistoryDailyActivity history = open(null);
		Issues.await(() -> activeDays(history).equals(Arrays.asList("12")));
		View next = history.findViewById(R.id.his_btn_next);
		// The previous button is taken as the first child of the next button's parent.
		View previous = ((ViewGroup) next.getParent()).getChildAt(0);

		previous.performClick();
		// Stepping back fetches the earlier month and marks its single issue day.
		Issues.await(() -> activeDays(history).equals(Arrays.asList("30")));
		assertEquals("2026年11月30日", shown(history));

		next.performClick();
		assertEquals("2026年12月12日", shown(history));
		// A second next reaches a month without issues, where only the month text shows and no day
		// is active.
		next.performClick();
		assertEquals("2027年01月", shown(history));
		assertTrue(activeDays(history).isEmpty());
	}

	@Test
	public void readOpensTheIssuesCoverFlow() throws Exception {
		Issues.list(helper);
		// Listing and then downloading give the history screen an issue that is already
		// downloaded.
		MonthBooks book = Issues.download(helper, "20261212");
		HistoryDailyActivity history = open(book);

		history.findViewById(R.id.his_btn_read).performClick();

		// Reading finishes the history screen and starts the main page with the same issue id.
		Issues.await(() -> history.isFinishing());
		Intent main = shadowOf(history).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(book.getId(), main.getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0));
	}

	@Test
	public void redownloadResetsTheIssueAndGoesThroughTheLauncher() throws Exception {
		Issues.list(helper);
		MonthBooks book = Issues.download(helper, "20261212");
		HistoryDailyActivity history = open(book);

		history.findViewById(R.id.his_btn_refresh).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Redownload resets the issue's status to 0 and then starts the launcher with its id.
		assertEquals(0, helper.getMonthBooksDao().queryForId(book.getId()).getDownLoadStatus());
		Intent launcher = shadowOf(history).getNextStartedActivity();
		assertEquals(NDDailyAvtivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals(book.getId(), launcher.getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0));
	}

	private void delete(HistoryDailyActivity history, MonthBooks book) throws Exception {
		// Shared by the delete tests: confirms the delete, then waits until the download button
		// reappears. It then checks status -1 and that no pages remain for the issue.
		history.findViewById(R.id.his_btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Issues.await(() -> history.findViewById(R.id.his_btn_download).getVisibility() == View.VISIBLE);
		assertEquals(-1, helper.getMonthBooksDao().queryForId(book.getId()).getDownLoadStatus());
		assertTrue(helper.getBookPageDao().queryAllWhereEqData("month_book_id", book.getId(), null, false).isEmpty());
	}

	@Test
	public void deleteRemovesTheIssuesFolderAndRows() throws Exception {
		Issues.list(helper);
		MonthBooks book = Issues.download(helper, "20261212");
		HistoryDailyActivity history = open(book);
		assertEquals(Arrays.asList("12"), activeDays(history));

		delete(history, book);

		// The issue's folder under StandIn.ROOT is gone, and no page row remains at all.
		assertFalse(new File(StandIn.ROOT, "20261212").exists());
		assertTrue(helper.getBookPageDao().queryForAll().isEmpty());
	}

	@Test
	public void deletingAnIssueOlderThanTheMonthsNewestKeepsItSelected() throws Exception {
		// A second, earlier issue in the same month with status 2, created before the listing so
		// that the listed issue comes after it.
		MonthBooks older = new MonthBooks();
		older.setKey("20261205");
		older.setIssue_date("2026-12-05");
		older.setDownLoadStatus(2);
		helper.getMonthBooksDao().create(older);
		Issues.list(helper); // 20261212 listed after it
		HistoryDailyActivity history = open(older);

		delete(history, older);

		// After deleting, the calendar still shows the deleted older issue's day rather than
		// moving to the month's newest issue.
		assertEquals("2026年12月05日", shown(history));
	}

	@Test
	public void deleteKeepsAFavouritePageAndItsImage() throws Exception {
		Issues.list(helper);
		MonthBooks book = Issues.download(helper, "20261212");
		List<BookPage> pages = helper.getBookPageDao().queryAllWhereEqData("month_book_id", book.getId(), null, false);
		// Page 0 becomes a favourite before the screen opens.
		NDDailyBusiness.getInstance().updateToFavorite(pages.get(0));
		HistoryDailyActivity history = open(book);

		delete(history, book);

		List<BookPage> left = helper.getBookPageDao().queryForAll();
		// The favourite survives, detached with month_book_id -1 and its image file kept. The
		// other page's image, the video and every page media row are deleted.
		assertEquals(1, left.size());
		assertEquals(-1, left.get(0).getMonth_book_id());
		assertTrue(new File(left.get(0).getHori_content_local_path()).isFile());
		assertFalse(new File(pages.get(1).getHori_content_local_path()).exists());
		assertFalse(new File(StandIn.ROOT, "20261212/v01.mp4").exists());
		assertTrue(helper.getPageMediaDao().queryForAll().isEmpty());
	}
}
