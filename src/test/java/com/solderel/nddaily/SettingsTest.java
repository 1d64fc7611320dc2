/*
 * Checks the main page's settings dialog, the about and help overlays, and Back handling on the
 * newest issue. setUp downloads that issue through Issues.newest and records server posts in the
 * temporary folder's root. Each test then calls openSettings, which starts MainPageActivity on
 * that issue and taps the settings button; tearDown destroys the activity, closes the helper and
 * stops the server. Before running cleanAll, the clean-all tests download a second issue and mark
 * one of its pages as favourite; cleanAll confirms the clean and waits for the progress dialog to
 * close.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.velririx.android.ui.button.ToggleButton;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings panel (cached period, update tips, clean all, about), the help overlay and Back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	/**
	 * The newest issue, downloaded in full; clean-all must keep it.
	 */
	private MonthBooks current;
	private ActivityController<MainPageActivity> controller;
	private MainPageActivity main;

	@Before
	public void setUp() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		current = Issues.newest(helper, tmp.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		helper.close();
		StandIn.stop();
	}

	private void openSettings() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class)
				.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", current.getId());
		controller = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		main = controller.get();
		main.findViewById(R.id.btn_setting).performClick();
		// Runs what the click posted, so the settings dialog is up before tests read its views.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenCachedPeriodAndInvertedTipsSwitchAreStored() throws Exception {
		openSettings();

		main.settingDialog.findViewById(R.id.weibo_btn_cached).performClick();
		// Item 3 of the period list must store 30 and show its label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ToggleButton tips = (ToggleButton) main.settingDialog.findViewById(R.id.weibo_toggle_btn_tips);
		// One tap turns the toggle on while the stored update-tips flag becomes false, so the
		// switch is stored inverted.
		tips.performClick();

		SharedPreferences prefs = main.getReadablePreferences();
		// The default of -1 makes a missing value fail.
		assertEquals(30, prefs.getInt("_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", -1));
		assertEquals("一个月", ((TextView) main.settingDialog.findViewById(R.id.weibo_label_cached_period)).getText().toString());
		assertTrue(tips.getTurnOn());
		// The default of true means only a stored false can pass.
		assertFalse(prefs.getBoolean("_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG", true));
	}

	private void cleanAll() throws Exception {
		main.settingDialog.findViewById(R.id.weibo_btn_clean).performClick();
		// Confirms the clean with the alert's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the progress dialog show; it is taken as the latest dialog, and Issues.await
		// idles the looper until it closes.
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		Issues.await(() -> !progress.isShowing());
	}

	@Test
	public void cleanAllRemovesEveryIssueButTheCurrentOneAndKeepsFavouritePages() throws Exception {
		// A second issue is downloaded in full beside the current one.
		MonthBooks old = Issues.download(helper, "20261130");
		List<BookPage> oldPages = helper.getBookPageDao().queryAllWhereEqData("month_book_id", old.getId(), null, false);
		// Page 1 of that issue becomes a favourite while page 0 stays plain.
		NDDailyBusiness.getInstance().updateToFavorite(oldPages.get(1));
		openSettings();

		cleanAll();

		// The removed issue stays in the table with status -1 and no pages linked.
		assertEquals(-1, helper.getMonthBooksDao().queryForId(old.getId()).getDownLoadStatus());
		assertTrue(helper.getBookPageDao().queryAllWhereEqData("month_book_id", old.getId(), null, false).isEmpty());
		// The plain page's content file is deleted.
		assertFalse(new File(oldPages.get(0).getHori_content_local_path()).exists());
		BookPage favourite = helper.getBookPageDao().queryForId(oldPages.get(1).getId());
		// The favourite survives, unlinked from its issue with month_book_id -1, and keeps its
		// content file.
		assertEquals(-1, favourite.getMonth_book_id());
		assertTrue(new File(favourite.getHori_content_local_path()).exists());
		// The current issue keeps status 3 and every page file.
		assertEquals(3, helper.getMonthBooksDao().queryForId(current.getId()).getDownLoadStatus());
		for (BookPage page : helper.getBookPageDao().queryAllWhereEqData("month_book_id", current.getId(), null, false)) {
			assertTrue(new File(page.getHori_content_local_path()).exists());
		}
	}

	@Test
	public void cleaningAgainKeepsTheFavouritePagesOfAnIssueAlreadyRemoved() throws Exception {
		Issues.download(helper, "20261130");
		// Pages are found by publish_time equal to the issue key, and index 1 among them becomes
		// the favourite.
		BookPage favourite = helper.getBookPageDao().queryAllWhereEqData("publish_time", "20261130", null, false).get(1);
		NDDailyBusiness.getInstance().updateToFavorite(favourite);
		openSettings();
		cleanAll();

		// The second clean runs with the favourite already unlinked, and its content and cover
		// must still be on the card.
		cleanAll();

		assertTrue(new File(favourite.getHori_content_local_path()).exists());
		assertTrue(new File(favourite.getHori_cover_local_path()).exists());
	}

	@Test
	public void aboutAndHelpShowAndBackClosesTheOverlaysInOrderBeforeAskingToExit() throws Exception {
		openSettings();

		main.settingDialog.findViewById(R.id.weibo_btn_about).performClick();
		// The about dialog shows version 1.0, the app name and a logo.
		assertEquals("1.0", ((TextView) main.aboutDialog.findViewById(R.id.about_text_version)).getText().toString());
		assertEquals(main.getString(R.string.app_name), ((TextView) main.aboutDialog.findViewById(R.id.about_text_app_name)).getText().toString());
		assertNotNull(((ImageView) main.aboutDialog.findViewById(R.id.about_icon_logo)).getDrawable());
		// Back first closes only the about overlay; the activity clears that field to null and
		// settings stay shown.
		main.onBackPressed();
		assertNull(main.aboutDialog);
		assertTrue(main.settingDialog.isShowing());

		main.findViewById(R.id.btn_help).performClick();
		// The help overlay is the latest dialog.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// The help layout's background must hold a loaded bitmap.
		assertNotNull(((BitmapDrawable) main.help_layout.getBackground()).getBitmap());
		// A tap on the help layout, down then up at 500, 300, must close it.
		main.help_layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
		main.help_layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 300, 0));
		assertFalse(help.isShowing());

		// Back then closes settings, and only the next Back asks to exit.
		main.onBackPressed();
		assertFalse(main.settingDialog.isShowing());
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertTrue(shadowOf(exit).getMessage().toString().contains(main.getString(R.string.label_exit_confirm)));
	}
}
