/*
 * Covers favourites end to end. The reader marks its current page through the collection button
 * and its confirmation dialog, and the favourites button then switches it to favourites only. The
 * main page's favourites button with no favourites shows a dialog instead of starting a reader.
 * Each test opens one activity through the generic open helper, and tearDown destroys that
 * activity's controller.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;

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

/** A page marked as favourite from the reader, and the favourites-only reader. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	private MonthBooks issue;
	private ActivityController<? extends BaseToolsActivity> controller;

	@Before
	public void setUp() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		issue = Issues.newest(helper, tmp.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		helper.close();
		StandIn.stop();
	}

	private <T extends BaseToolsActivity> T open(Class<T> screen, int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", issue.getId())
				.putExtra(BookPageActivity.INTENT_ARGUMENT_START_POSITION, position);
		// The looper is idled after setup, so posted startup work has run before the test reads
		// any view.
		ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
		controller = started;
		shadowOf(Looper.getMainLooper()).idle();
		return started.get();
	}

	@Test
	public void favouritePageIsTheOnlyOneTheFavouritesReaderLists() throws Exception {
		BookPageActivity reader = open(BookPageActivity.class, 1);
		// The page the reader shows at start position 1, later compared with the saved favourite.
		BookPage page = reader.getSharePage();

		reader.findViewById(R.id.btn_collection).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		reader.findViewById(R.id.btn_favorite).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one row has collection_flag true, and it must be that page.
		List<BookPage> favourites = helper.getBookPageDao().queryAllWhereEqData("collection_flag", true, null, false);
		assertEquals(1, favourites.size());
		assertEquals(page.getId(), favourites.get(0).getId());
		// After the switch the thumbnail adapter lists only the favourite, and the collection
		// button is hidden.
		assertEquals(1, ((Gallery) reader.findViewById(R.id.galleryView)).getAdapter().getCount());
		assertEquals(page.getId(), reader.getSharePage().getId());
		assertEquals(View.GONE, reader.findViewById(R.id.btn_collection).getVisibility());
	}

	@Test
	public void withoutFavouritesTheEmptyDialogShowsAndNoReaderOpens() throws Exception {
		MainPageActivity main = open(MainPageActivity.class, 0);

		// No page is a favourite yet, so the click must neither start an activity nor finish the
		// main page.
		main.findViewById(R.id.btn_favorite).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's message must contain the label for an empty favourites list.
		assertTrue(shadowOf(dialog).getMessage().toString().contains(main.getString(R.string.label_favorite_empty)));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}
}
