/*
 * Drives the app's update and push flows under Robolectric. Each test starts StandIn on a fresh
 * records folder, triggers FlagUpdateManager through the launcher activity or directly, and then
 * blocks in awaitUpdateWork until the manager's threads and queued downloads finish before it
 * inspects the package file on disk. The package path comes from
 * PushNotificationService.getLocalPath for the update URL and app mark. It is deleted before and
 * after each test because FlagUpdateManager is a singleton and a leftover file changes what gets
 * offered. Two further tests run DownloadRunnable directly to check how a partial file is resumed
 * or rewritten.
 */
package com.velririx.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.solderel.nddaily.NDDailyAvtivity;
import com.solderel.nddaily.StandIn;
import com.velririx.android.base.ApkDownloadManager;
import com.velririx.android.base.DownloadRunnable;
import com.velririx.android.push.PushNotificationService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against the stand-in's version list, and the pushed apps. */
@RunWith(RobolectricTestRunner.class)
public class FlagUpdateManagerTest {

	/**
	 * App mark passed to the update check, to the push request and to getLocalPath.
	 */
	private static final String APPMARK = "NDDAILY_FOR_NDMEDIA";
	private static final String APK_URL = "http://update.example/flag/NDDAILY_FOR_NDMEDIA-1.1.0.apk";
	/**
	 * Local copy of the package served at APK_URL; downloads are compared against it byte for
	 * byte.
	 */
	private static final File SERVED_APK = new File("stubs/server/data/update.example/flag/NDDAILY_FOR_NDMEDIA-1.1.0.apk");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File records;
	private File apk;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The push test later looks in this folder for push-replies.txt, so it is handed to
		// StandIn.start.
		records = tmp.newFolder("records");
		StandIn.start(records);
		StandIn.freshCard();
		// FlagUpdateManager is a singleton: no package is left on the card by an earlier test.
		apk = new File(PushNotificationService.getLocalPath(APK_URL, APPMARK));
		apk.delete();
	}

	@After
	public void tearDown() throws Exception {
		// Nor for a later main page of this JVM to offer.
		apk.delete();
		StandIn.stop();
	}

	/** Waits for FlagUpdateManager's background threads, then for the downloads they queued. */
	private static void awaitUpdateWork() throws Exception {
		// Only threads whose class name starts with FlagUpdateManager's are joined, which includes
		// its nested classes (named Outer$...), so unrelated JVM threads are not waited on; each
		// join is capped at 60 s.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(FlagUpdateManager.class.getName())) {
				thread.join(60000);
			}
		}
		// The same list object is polled below, so the wait can end early only if finished
		// downloads are removed from it; it runs after the joins because those threads are what
		// queue the downloads.
		List<?> downloads = ApkDownloadManager.getInstance().getDownloadRunnables();
		for (long deadline = System.currentTimeMillis() + 60000; !downloads.isEmpty() && System.currentTimeMillis() < deadline;) {
			Thread.sleep(50);
		}
		// If downloads are still queued after 60 s, the test fails here instead of comparing a
		// half-written file.
		assertTrue(downloads.isEmpty());
	}

	@Test
	public void newerVersionIsDownloadedAndOfferedForInstallAtTheNextStart() throws Exception {
		// The first launch only runs the check and the download; the install prompt is looked for
		// on the second launch.
		Robolectric.buildActivity(NDDailyAvtivity.class).create();
		awaitUpdateWork();
		assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(apk.toPath()));

		Activity launcher = Robolectric.buildActivity(NDDailyAvtivity.class).create().get();

		// The second launch finds the package already on disk and shows the prompt; its positive
		// button is expected to start PushNotificationService with the install action and the
		// local path.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新的版本，是否现在安装更新！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so the started service can be read afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(launcher).getNextStartedService();
		assertEquals(PushNotificationService.PUSH_INSTALL_NOTIFICATION_ACTION, install.getAction());
		assertEquals(apk.getPath(), install.getStringExtra(PushNotificationService.PUSH_NOTIFICATION_LOCAL_PATH));
	}

	@Test
	public void sameVersionDownloadsNothingAndOffersNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The served version itself is reported, so nothing newer is found.
		FlagUpdateManager.getInstance().checkUpadatePackage(activity, APPMARK, "1.1.0");
		awaitUpdateWork();

		FlagUpdateManager.getInstance().showUpdateDialog(activity);

		assertFalse(apk.exists());
		// With no file on disk, showUpdateDialog has nothing to offer and creates no dialog at
		// all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void partialPackageIsResumedToTheWholeOne() throws Exception {
		byte[] served = Files.readAllBytes(SERVED_APK.toPath());
		apk.getParentFile().mkdirs();
		// Only the first half of the served bytes is written (e.g. 1000 of 2000) at the exact path
		// the manager downloads to, as an interrupted download would leave it.
		try (RandomAccessFile part = new RandomAccessFile(apk, "rw")) {
			part.write(served, 0, served.length / 2);
		}

		// "1.0.9" is older than "1.1.0" part by part, as numbers.
		FlagUpdateManager.getInstance().checkUpadatePackage(app, APPMARK, "1.0.9");
		awaitUpdateWork();

		// Resuming from the half must give exactly the served bytes, with no gap and no repeated
		// middle.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	/**
	 * Runs a DownloadRunnable synchronously on the test thread, without ApkDownloadManager's
	 * queue.
	 */
	private static void download(String url, File file) {
		DownloadRunnable runnable = new DownloadRunnable();
		runnable.setRemotePath(url);
		runnable.setLocalPath(file.getPath());
		runnable.run();
	}

	@Test
	public void partialFileIsWrittenAfreshWhenTheServerSendsTheWholeFile() throws Exception {
		// The public-IP page ignores a range and is always sent whole.
		File whole = tmp.newFile("whole.html"), part = tmp.newFile("part.html");
		// The whole page is fetched first, and its first 10 bytes become the partial file.
		download("http://iframe.ip138.com/ic.asp", whole);
		Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 10));
		// The full body comes back, so the result must equal the page, not 10 bytes followed by
		// the page.
		download("http://iframe.ip138.com/ic.asp", part);
		assertArrayEquals(Files.readAllBytes(whole.toPath()), Files.readAllBytes(part.toPath()));
	}

	@Test
	public void pushedAppIsDownloadedNotifiedAndItsInstallReplied() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		FlagUpdateManager.getInstance().requestPushMessages(app, APPMARK);
		awaitUpdateWork();

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The one pushed app must produce exactly one notification.
		assertEquals(1, notifications.size());
		Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		// The notification's content intent is replayed into PushNotificationService by hand, as a
		// tap on it would deliver it.
		Robolectric.buildService(PushNotificationService.class, open).create().startCommand(0, 1);

		// The service is expected to hand the file to the installer through ACTION_VIEW with the
		// package-archive MIME type.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File pushed = new File(installer.getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/push.example/apk/sample-app-1.0.apk").toPath()), Files.readAllBytes(pushed.toPath()));
		File replies = new File(records, "push-replies.txt");
		// The reply is written asynchronously, so this polls for up to 10 s and idles the main
		// looper each pass so that posted callbacks run.
		for (long deadline = System.currentTimeMillis() + 10000; !replies.exists() && System.currentTimeMillis() < deadline;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String reply = new String(Files.readAllBytes(replies.toPath()), StandardCharsets.UTF_8);
		// The reply must carry the protocol, message id and status values checked here; the reply
		// text is the failure message, so a mismatch shows what was sent.
		assertTrue(reply, reply.contains("\"protocol\":\"70002\"") && reply.contains("\"msgId\":\"1001\"") && reply.contains("\"status\":\"2\""));
	}
}
