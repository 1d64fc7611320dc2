/*
 * Exercises the background path in which an alarm or BOOT_COMPLETED reaches BootReceiver, which
 * starts DataScannerService. boot sends the broadcast and builds the service from the intent that
 * was actually started. scan calls the private checkLatestVersion directly, so the test does not
 * wait out the thread's sleep. Every service started is kept in services so that tearDown can stop
 * it. await idles the main looper while polling, which lets work posted by the service run.
 * Results are read from the service's DatabaseHelper, the shared preference that holds the
 * checking date, the files on the card and the broadcasts sent.
 */
package com.solderel.nddaily.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solderel.nddaily.BaseActivity;
import com.solderel.nddaily.StandIn;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.host.PreLollipopServiceIntents;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.DownloadRecord;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.util.DateUtil;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The daily alarm or boot reaches BootReceiver; the service it starts pre-downloads the
 * newest issue and cleans issues older than the stored period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreLollipopServiceIntents.class)
public class BackgroundScanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private ShadowAlarmManager alarms;
	/**
	 * Kept oldest first: stop always removes index 0, and tearDown repeats it until the list is
	 * empty.
	 */
	private final List<ServiceController<DataScannerService>> services = new ArrayList<ServiceController<DataScannerService>>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		StandIn.freshCard();
		StandIn.start(tmp.newFolder("records"));
	}

	@After
	public void tearDown() throws Throwable {
		StandIn.stop();
		while (!services.isEmpty()) {
			stop();
		}
	}

	/** Destroys the oldest running service; its cleaning timer and the scan thread's 300 s sleep end with it. */
	private void stop() throws Throwable {
		ServiceController<DataScannerService> controller = services.remove(0);
		DataScannerService service = controller.get();
		// The cleaning timer is cancelled by hand, because destroying the controller alone is not
		// relied on to cancel it.
		if (service.offLineTimer != null) {
			service.offLineTimer.cancel();
		}
		// The scan thread has to be read before destroy, so that it can still be woken after the
		// service is gone.
		Field field = DataScannerService.class.getDeclaredField("downloadThread");
		field.setAccessible(true);
		Thread scan = (Thread) field.get(service);
		controller.destroy();
		if (scan != null) {
			// The scan thread overrides interrupt(); Thread's own wakes its sleep.
			MethodHandles.privateLookupIn(scan.getClass(), MethodHandles.lookup())
					.findSpecial(Thread.class, "interrupt", MethodType.methodType(void.class), scan.getClass())
					.invoke(scan);
		}
	}

	/** A BOOT_COMPLETED broadcast as the system sends it; the service BootReceiver asks for is started. */
	private DataScannerService boot() {
		// The main looper is idled so that the receiver runs and makes its startService call
		// before the started intent is read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Resolving through the package manager checks that the intent BootReceiver builds
		// actually maps to DataScannerService in the manifest.
		assertEquals(DataScannerService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		ServiceController<DataScannerService> controller = Robolectric.buildService(DataScannerService.class, started);
		// The service receives flags 0 and start id 1, as if started once by the system.
		services.add(controller.create().startCommand(0, 1));
		return controller.get();
	}

	/** The step the scan thread takes after its 300 s sleep, run on the same service instance. */
	private static void scan(DataScannerService service) throws Exception {
		// checkLatestVersion is private, so it is reached by reflection and run on the instance
		// built by boot.
		Method check = DataScannerService.class.getDeclaredMethod("checkLatestVersion");
		check.setAccessible(true);
		check.invoke(service);
	}

	private static void await(long millis, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		// The condition is tested before the deadline, so a condition that is already true returns
		// at once; otherwise each round idles the main looper and sleeps 100 ms.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static MonthBooks issue(DataScannerService service, String key) throws Exception {
		return service.getHelper().getMonthBooksDao().queryWhereEqData("key", key, null, false);
	}

	private static String checkingDate(Context context) {
		// This is the preference the scan writes once a run is done; it is null until then.
		return context.getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", 0).getString("_SHARED_PREFERENCE_CHECKING_DATE", null);
	}

	@Test
	public void firstRunAlarmReachesBootReceiverWhichAsksForScanAndCleaning() throws Exception {
		// An alarm is already scheduled once setUp has run, and firing its PendingIntent is enough
		// to reach BootReceiver.
		alarms.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DataScannerService.ACTION_NDJH_START_SCANNERSERVICE, started.getAction());
		assertTrue(started.getBooleanExtra(DataScannerService.EXTRA_SCANNER_FLAG, false));
		assertTrue(started.getBooleanExtra(DataScannerService.EXTRA_CLEAN_CACHED_FLAG, false));
	}

	@Test
	public void bootWithoutTipsOrCleaningStartsNothing() throws Exception {
		// With tips switched off and a cleaning period of 0, BootReceiver has nothing to ask for
		// and starts no service.
		BaseActivity.storeSharedPreferences(app, "_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG", false);
		BaseActivity.storeSharedPreferences(app, "_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", 0);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootScanLeavesTheNewestIssueReadableWithItsPageImages() throws Exception {
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.getScheduledAlarms().get(0).operation);
		DataScannerService service = boot();
		// Re-armed for tomorrow at 08:xx.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(BootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));

		// The waiting thread is left asleep; the test runs its step directly on the same service.
		scan(service);

		String today = DateUtil.formatDate(new Date(), DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
		// Waiting until the checking date equals today means the run has finished.
		await(30000, () -> today.equals(checkingDate(app)));
		MonthBooks newest = issue(service, "20261212");
		assertEquals(2, newest.getDownLoadStatus());
		assertTrue(new File(newest.getLocal_path()).isFile());
		List<BookPage> pages = service.getHelper().getBookPageDao().queryAllWhereEqData("month_book_id", newest.getId(), null, false);
		assertEquals(3, pages.size());
		for (BookPage page : pages) {
			assertTrue(new File(page.getHori_cover_local_path()).isFile());
			assertTrue(new File(page.getHori_small_local_path()).isFile());
			assertTrue(new File(page.getHori_content_local_path()).isFile());
		}
		// Exactly one completion broadcast is sent for one run.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> DataScannerService.ACTION_SCANNER_DATA_COMPLETE.equals(sent.getAction())).count());
		// The images are done: the next run starts at the videos, and the download is free for it.
		await(30000, () -> !NDDailyBusiness.getInstance().isRunning());
		// The download record for the issue now has the video type, so a later run can continue
		// from there.
		assertEquals(DownloadRecord.DOWNLOAD_TYPE_VIDEO, service.getHelper().getDownloadRecordDao()
				.queryWhereEqData("download_date", "20261212", null, false).getDown_type());
	}

	@Test
	public void destroyingTheServiceEndsItsWaitingScan() throws Throwable {
		DataScannerService service = boot();
		Field field = DataScannerService.class.getDeclaredField("downloadThread");
		field.setAccessible(true);
		Thread scan = (Thread) field.get(service);
		// The timer is cancelled first, so only the scan thread's own shutdown is measured.
		service.offLineTimer.cancel();

		// Removed from services so that tearDown does not destroy it a second time.
		services.remove(0).destroy();

		// A thread still asleep after 5 s would fail the assertion that follows.
		scan.join(5000);
		assertFalse(scan.isAlive());
	}

	@Test
	public void cleaningAtBootRemovesAnIssueOlderThanThePeriodButKeepsItsFavouritePage() throws Throwable {
		// One boot pre-downloads the newest issue; at the next, the service also gets an older one.
		scan(boot());
		// The first scan has to finish and write the checking date before the service is stopped.
		await(30000, () -> checkingDate(app) != null);
		stop();
		DataScannerService second = boot();
		File month = new File(StandIn.ROOT, "202611.xml");
		DownloadManager.simpleDownload("http://media.example/ipad/mainInfo/202611.xml", month.getPath());
		// The first issue in the November XML is the one the test expects under key 20261130.
		MonthBooks old = (MonthBooks) ((List<?>) XMLDataParser.parse(month, second.getHelper(), "2026-11")).get(0);
		second.downloadMonthBooks(old);
		await(30000, () -> issue(second, "20261130").getDownLoadStatus() == 2);
		List<BookPage> oldPages = second.getHelper().getBookPageDao().queryAllWhereEqData("month_book_id", old.getId(), null, false);
		// The first November page is made a favourite, so cleaning has to keep it.
		NDDailyBusiness.getInstance().updateToFavorite(oldPages.get(0));
		stop();
		// The period that puts 2026-12-06 at its edge: 2026-11-30 is older, 2026-12-12 newer.
		long days = (System.currentTimeMillis() - DateUtil.parse("2026-12-06", DateUtil.DEFAULT_SIMPLE_DATE_PARSE).getTime()) / 86400000L;
		BaseActivity.storeSharedPreferences(app, "_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", (int) days);

		// The third boot reads the new period and cleans at start-up, with no scan call.
		DataScannerService third = boot();

		// A cleaned issue is left with status -1 rather than deleted.
		await(60000, () -> issue(third, "20261130").getDownLoadStatus() == -1);
		DatabaseHelper helper = third.getHelper();
		// The favourite page stays in the database with month_book_id -1, and its cover file is
		// kept.
		assertEquals(-1, helper.getBookPageDao().queryForId(oldPages.get(0).getId()).getMonth_book_id());
		assertTrue(new File(oldPages.get(0).getHori_cover_local_path()).isFile());
		// The page that is not a favourite is removed, together with its cover file.
		assertEquals(null, helper.getBookPageDao().queryForId(oldPages.get(1).getId()));
		assertFalse(new File(oldPages.get(1).getHori_cover_local_path()).exists());
		MonthBooks newest = issue(third, "20261212");
		assertEquals(2, newest.getDownLoadStatus());
		assertEquals(3, helper.getBookPageDao().queryAllWhereEqData("month_book_id", newest.getId(), null, false).size());
		assertTrue(new File(newest.getLocal_path()).isFile());
	}
}
