/*
 * Checks two storage guards: MainPageActivity facing external storage with no usable space, and
 * NDDailyAvtivity launched with the card removed. Each test starts the activity, moves the
 * simulated main-looper clock forward so the delayed check runs, and then finds the newest
 * AlertDialog through shownAlert. It clicks the dialog's positive button and asserts which
 * activity, if any, was started next and that the activity is finishing.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.solderel.nddaily.db.DatabaseHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The storage checks, low free space on the main page and no card at launch. */
@RunWith(RobolectricTestRunner.class)
public class StorageChecksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fails unless the newest alert is still showing and its message contains the given text. It
	 * returns the dialog so the caller can click a button.
	 */
	private static AlertDialog shownAlert(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
		return dialog;
	}

	@Test
	public void lowFreeSpaceOnTheMainPageOffersHistory() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class)
				.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", Issues.newest(helper, tmp.getRoot()).getId());
		StandIn.stop();
		// A card that reports no usable space: File.getUsableSpace is 0 for a folder that cannot exist.
		ShadowEnvironment.setExternalStorageDirectory(new File(tmp.newFile(), "card").toPath());
		ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class, intent).setup();

		// Advances simulated time by 1500 ms, so a check the page delays by up to that much runs
		// before the alert is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The expected message is taken from the app's own string resource, so the test follows
		// any change to its text.
		shownAlert(controller.get().getString(R.string.label_space_size_not_enough)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming the alert opens HistoryDailyActivity and ends the main page.
		assertEquals(HistoryDailyActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		helper.close();
	}

	@Test
	public void withoutACardTheLaunchSaysSoAndFinishes() {
		// A removed card is reported through the environment state, and nothing else needs to be
		// faked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<NDDailyAvtivity> controller = Robolectric.buildActivity(NDDailyAvtivity.class).setup();

		// 300 ms of simulated time is enough for the launch check to show its alert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		shownAlert("没有检测到存储卡").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(controller.get().isFinishing());
		// With no card, confirming only finishes the launch activity and starts nothing else.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();
	}
}
