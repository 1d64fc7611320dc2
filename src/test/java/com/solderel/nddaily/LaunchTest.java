/*
 * Drives the launcher activity and the application's first run under Robolectric on a landscape
 * tablet screen. While the app's own threads download, await polls the main looper. Each launch
 * goes through launch(), which records its controller so that tearDown can end running progress,
 * destroy every launcher and stop the StandIn server; setUp first releases any database helper an
 * earlier test left open. Tests that need issues call StandIn.start before launching, and the ones
 * that skip it leave every download to fail. Most launch tests tap through the version tips and
 * the guide with passGuide before waiting for the dialog that follows.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.host.PreLollipopServiceIntents;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.services.BootReceiver;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** First run and guide, the launcher opening the newest issue, the network-failure fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = PreLollipopServiceIntents.class)
public class LaunchTest {
	/**
	 * Key of the newest served issue; the scanner service and the main page are expected to
	 * receive this issue.
	 */
	private static final String KEY = "20261212";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every launcher built by launch(), kept so tearDown can destroy each one and give back the
	 * shared database helper.
	 */
	private final List<ActivityController<NDDailyAvtivity>> launched = new ArrayList<ActivityController<NDDailyAvtivity>>();

	@Before
	public void setUp() {
		// OpenHelperManager holds one helper per process, so a helper left by an earlier test's
		// undestroyed activity would point this test's screens at the old database.
		Issues.releaseLeftHelper();
	}

	@After
	public void tearDown() throws Exception {
		// The business object is a singleton that outlives the test, so its running progress is
		// ended before the launchers and the server it reads from go away.
		NDDailyBusiness.getInstance().interruptProgress();
		// destroyed launchers give back the shared database helper, so the next test opens its own database
		for (ActivityController<NDDailyAvtivity> controller : launched) {
			controller.pause().stop().destroy();
		}
		StandIn.stop();
	}

	@Test
	public void firstRunMakesTheFolderWritesDefaultsAndSetsTomorrowsAlarm() throws Exception {
		// onCreate is called again by hand after freshCard, so the first-run work sees the emptied
		// card.
		StandIn.freshCard();
		app.onCreate();

		assertTrue(new File(StandIn.ROOT, ".nomedia").exists());
		SharedPreferences prefs = app.getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Context.MODE_PRIVATE);
		assertEquals(7, prefs.getInt("_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", 0));
		assertTrue(prefs.getBoolean("_SHARED_PREFERENCE_INIT_CONTEXT_FLAG", false));
		assertTrue(prefs.getBoolean("_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG", false));
		// The next alarm on the shadow AlarmManager is the one onCreate scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		Calendar at = Calendar.getInstance(), tomorrow = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// Day of year is compared on both calendars, which also holds across a year end: on a
		// year's last day both tomorrow and the trigger give day 1.
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		// The alarm's PendingIntent must target BootReceiver.
		assertEquals(BootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void firstRunOnACardWithoutRoomForTheFolderStillWritesTheDefaults() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Context.MODE_PRIVATE);
		// Cleared so that onCreate takes the first-run path whatever an earlier step stored.
		prefs.edit().clear().commit(); // a first run
		StandIn.freshCard();
		StandIn.ROOT.getParentFile().mkdirs();
		// A plain file at ROOT means the app cannot create its folder there.
		StandIn.ROOT.createNewFile(); // a file where the app's folder goes
		try {
			app.onCreate();
		} finally {
			// Deleted in finally so the file cannot block the folder later, even when onCreate
			// throws.
			StandIn.ROOT.delete();
		}

		// The defaults are still written although the folder could not be made.
		assertTrue(prefs.getBoolean("_SHARED_PREFERENCE_INIT_CONTEXT_FLAG", false));
		assertEquals(7, prefs.getInt("_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", 0));
	}

	@Test
	public void firstLaunchOnAnEmptyDatabaseDownloadsTheNewestIssueAndOpensItsCoverFlow() throws Exception {
		StandIn.freshCard();
		// Posts that reach the server are recorded in a fresh temporary folder.
		StandIn.start(tmp.newFolder());
		NDDailyAvtivity launcher = launch();
		passGuide();

		// Waits for the dialog that holds tips_btn_ok; the main page is expected only after that
		// button is tapped.
		Dialog tips = await(() -> showing(R.id.tips_btn_ok));
		tips.findViewById(R.id.tips_btn_ok).performClick();
		Intent main = await(() -> shadowOf(app).getNextStartedActivity());

		assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		ProgressBar progress = launcher.findViewById(R.id.load_progress);
		// Max and progress both equal 6, so the bar has reached its end.
		assertEquals(6, progress.getMax());
		assertEquals(6, progress.getProgress());
		// The launcher also starts the scanner service with the downloaded issue's key as the date
		// extra.
		Intent scanner = shadowOf(app).getNextStartedService();
		assertEquals("com.solderel.nddaily.action.START_SCANNERSERVICE", scanner.getAction());
		assertEquals(KEY, scanner.getStringExtra("com.solderel.intent.extra.SCANNER_DATE"));
		DatabaseHelper helper = launcher.getHelper();
		MonthBooks book = helper.getMonthBooksDao().queryForId(main.getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0));
		assertEquals(KEY, book.getKey());
		// At least 2 means the covers are in; the full content may still be downloading when the
		// main page starts.
		assertTrue(book.getDownLoadStatus() >= 2);
		assertEquals("SEC01:0|SEC02:1|SEC14:2", book.getSections());
		// The served data holds two months, three pages for this issue and one media item.
		assertEquals(2, helper.getMonthTotalDao().queryForAll().size());
		assertEquals(3, helper.getBookPageDao().queryForAll().size());
		assertEquals(1, helper.getPageMediaDao().queryForAll().size());
		// Each of these files under ROOT/KEY must exist and be non-empty: the issue XML, cover_s,
		// and the _b and _s image of each of the three pages.
		for (String name : new String[] { "XML.xml", "cover_s.jpg", "p01_b.jpg", "p01_s.jpg", "p02_b.jpg", "p02_s.jpg", "p03_b.jpg", "p03_s.jpg" }) {
			assertTrue(name, new File(StandIn.ROOT, KEY + "/" + name).length() > 0);
		}
	}

	@Test
	public void theGuideShowsOncePerAppVersion() throws Exception {
		StandIn.freshCard();
		launch();
		passGuide();

		// A second launch with the same stored version code skips the guide.
		assertFalse(launch().singleGuideView.isAppGuideShow());

		// Storing a different version code under app_version_code_key makes the next launch show
		// the guide again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_version_code_key", "0").commit();
		assertTrue(launch().singleGuideView.isAppGuideShow());
	}

	@Test
	public void withTheServerDownTheLauncherReportsTheNetworkAndExitEndsTheApp() throws Exception {
		// The server is never started, so the launcher's first download fails.
		StandIn.freshCard();
		NDDailyAvtivity launcher = launch();
		passGuide();

		AlertDialog dialog = await(this::networkAlert);
		// nothing downloaded yet: no "view past issues"
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		int[] exit = { -1 };
		// System.exit would end the test JVM; this manager records the status and throws instead,
		// and its empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			// The click and the looper run may reach System.exit, where checkExit stores the
			// status.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Removed in finally so later tests run without the manager.
			System.setSecurityManager(null);
		}

		assertTrue(launcher.isFinishing());
		// The process must be marked killed in ShadowProcess, and exit must have been asked with
		// status 0.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, exit[0]);
	}

	@Test
	public void anIssueThatFailsToDownloadOffersPastIssues() throws Exception {
		StandIn.freshCard();
		// Listing works while the server runs; stopping it once the tips show makes what the
		// launcher fetches next fail.
		StandIn.start(tmp.newFolder());
		NDDailyAvtivity launcher = launch();
		passGuide();
		Dialog tips = await(() -> showing(R.id.tips_btn_ok));
		StandIn.stop();

		tips.findViewById(R.id.tips_btn_ok).performClick();
		// With an issue already listed, the alert's positive button leads to past issues.
		await(this::networkAlert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals(HistoryDailyActivity.class.getName(), await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	/** The launcher as the home screen starts it: the package's launch intent. */
	private NDDailyAvtivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Asserting the component also checks that the manifest makes NDDailyAvtivity the
		// package's launch activity.
		assertEquals(NDDailyAvtivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible.
		ActivityController<NDDailyAvtivity> controller = Robolectric.buildActivity(NDDailyAvtivity.class, intent).setup();
		launched.add(controller);
		return controller.get();
	}

	/** The launcher's network-error alert once it shows. */
	private AlertDialog networkAlert() {
		// Null unless the latest alert is showing the network message, wrapped in one newline on
		// each side; a null return keeps await polling.
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest != null && latest.isShowing()
				&& ("\n" + app.getString(R.string.label_network_invalid) + "\n").equals(shadowOf(latest).getMessage().toString()) ? latest : null;
	}

	/** Reads the version tips, then taps through the guide's two pages. */
	private void passGuide() throws Exception {
		// The version tips come first, and their affirm button is tapped once it shows.
		await(() -> showing(R.id.version_tips_affirm)).findViewById(R.id.version_tips_affirm).performClick();
		// The guide is the next AlertDialog that is showing.
		Dialog guide = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
		// Two taps on the last clickable view of the guide's window go through both pages, and
		// after them the dialog must be closed.
		for (int page = 0; page < 2; page++) {
			lastClickable(guide.getWindow().getDecorView()).performClick();
		}
		assertFalse(guide.isShowing());
	}

	/** The dialog on screen if it holds the given view. */
	private static Dialog showing(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
	}

	/**
	 * Depth-first search of the view tree: a clickable view wins over its ancestors, and a later
	 * child's result wins over an earlier one. For a group whose children are A (clickable) and B
	 * holding a clickable C, found goes from A to C; the result is null when nothing is clickable.
	 */
	private static View lastClickable(View view) {
		View found = view.isClickable() ? view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = lastClickable(((ViewGroup) view).getChildAt(i));
			found = child != null ? child : found;
		}
		return found;
	}

	/** Runs the main looper (100 ms a step) while the app's threads work, until a value comes (20 s at most). */
	private static <T> T await(Callable<T> value) throws Exception {
		// Wall-clock deadline, because the shadow clock only moves when idleFor advances it.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// idleFor moves the paused main looper's clock 100 ms and runs whatever falls due, so
			// delayed posts also fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T result = value.call();
			if (result != null) {
				return result;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// A real sleep gives the app's background threads time to work between looper steps.
			Thread.sleep(50);
		}
	}
}
