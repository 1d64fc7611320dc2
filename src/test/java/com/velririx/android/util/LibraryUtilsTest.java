/*
 * Exercises the library's helpers under Robolectric: CacheUtil's URL-to-file cache,
 * AsyncImageLoader, the IP lookup, the device whitelist, and short checks of dates, strings,
 * preferences, the device token, ActionThread and checked downloads. Before each test setUp builds
 * a new Activity, calls StandIn.freshCard and starts StandIn on a records folder under the rule's
 * temporary root; tearDown stops it, and tests that need a failing network stop it earlier
 * themselves. Results from worker threads are read through await, which keeps draining the main
 * looper so that posted results reach the views. Expected bytes come from the files under
 * stubs/server/data.
 */
package com.velririx.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderel.nddaily.StandIn;
import com.velririx.android.R;
import com.velririx.android.app.DeviceCheckUtils;
import com.velririx.android.concurrent.Action;
import com.velririx.android.concurrent.ActionThread;
import com.velririx.android.net.DownloadManager;
import com.velririx.android.net.Event;
import com.velririx.android.net.TransferListener;
import com.velririx.android.requestservice.util.PreferencesUtil;
import com.velririx.android.util.exception.EmptyTokenException;
import com.velririx.android.util.ip.IPAddressUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The library's helpers: URL cache, image loader, IP lookup and the device whitelist. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUtilsTest {

	/**
	 * The tests fetch URLs under MEDIA and compare the results with the same-named files in DATA.
	 */
	private static final String MEDIA = "http://media.example/ipad/20261212/";
	private static final File DATA = new File("stubs/server/data/media.example/ipad/20261212/");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		StandIn.freshCard();
		// Each test starts StandIn on a folder of its own, and the rule deletes that folder
		// afterwards.
		StandIn.start(tmp.newFolder("records"));
	}

	@After
	public void tearDown() throws Exception {
		// This runs even when a test fails, so StandIn is not left running into the next test.
		StandIn.stop();
	}

	/**
	 * Polls every 50 ms for up to 10 s and idles the main looper on each pass so that handler
	 * posts from worker threads run. The condition is checked before the first idle, so a
	 * condition that already holds returns at once.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cacheKeepsOneFilePerUrlUnderTheConfiguredFolder() throws Exception {
		String url = MEDIA + "p01_s.jpg";
		// A path that is not a URL comes back unchanged.
		assertEquals("/data/local.jpg", CacheUtil.getLocalPath("/data/local.jpg"));
		// A URL maps to BASEPATH, then the given subfolder, then the MD5 of the whole URL, so the
		// same URL always gives the same file name.
		assertEquals(CacheUtil.BASEPATH + "thumbs/" + MD5Util.getStringMD5(url), CacheUtil.getLocalPath(url, "thumbs"));
		assertTrue(CacheUtil.BASEPATH.endsWith("/sdcard_ext/data/com.solderel.nddaily/cache/"));

		// The first copy downloads into the path that getLocalPath gives and also leaves a
		// .nomedia file in BASEPATH.
		File cached = new File(CacheUtil.urlBinaryFileCopy(url));
		assertEquals(CacheUtil.getLocalPath(url), cached.getPath());
		assertArrayEquals(Files.readAllBytes(new File(DATA, "p01_s.jpg").toPath()), Files.readAllBytes(cached.toPath()));
		assertTrue(new File(CacheUtil.BASEPATH, ".nomedia").exists());
		// A cached copy is used as it is; the forced copy fetches it again.
		Files.write(cached.toPath(), new byte[] { 1 });
		CacheUtil.urlBinaryFileCopy(url);
		assertEquals(1, cached.length());
		CacheUtil.urlBinaryFileCopyForce(url);
		assertEquals(new File(DATA, "p01_s.jpg").length(), cached.length());

		// A text copy is wrapped in the given tags, every line ending in a line feed.
		String xml = "http://media.example/ipad/mainInfo/total.xml";
		String text = new String(Files.readAllBytes(new File(CacheUtil.urlStringFileCopyForce("<cached>", xml, "</cached>", "UTF-8")).toPath()),
				StandardCharsets.UTF_8);
		String source = new String(Files.readAllBytes(new File("stubs/server/data/media.example/ipad/mainInfo/total.xml").toPath()),
				StandardCharsets.UTF_8);
		// The source is split on LF or CRLF and joined with LF, with a final LF before the closing
		// tag, so a source with CRLF endings comes out with LF endings.
		assertEquals("<cached>" + String.join("\n", source.split("\r?\n")) + "\n</cached>", text);
	}

	@Test
	public void cacheKeepsNoPartialFileWhenADownloadBreaksOff() throws Exception {
		// A server on the loopback, on a free port and with a backlog of one, for a single
		// truncated response.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					// Reads the request once, then writes one 4-byte chunk and closes without the
					// terminating zero-length chunk, so the client sees the body end early.
					client.getInputStream().read(new byte[4096]);
					// The body comes in chunks, and the connection drops after the first one.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nJPEG\r\n"
							.getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
				}
			}).start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/p01_s.jpg";
			// The cut-off body must raise IOException and must leave no file at the cache path.
			assertThrows(IOException.class, () -> CacheUtil.urlBinaryFileCopy(url));
			assertFalse(new File(CacheUtil.getLocalPath(url)).exists());
		}
	}

	@Test
	public void imageLoaderShowsThePlaceholderThenTheResizedImageAndCachesIt() throws Exception {
		// Uses the placeholder resource and a target size of 40 by 30, which the assertions below
		// check.
		AsyncImageLoader loader = new AsyncImageLoader(activity, R.drawable.head_icon_news, 40, 30, null);
		String url = MEDIA + "p02_s.jpg";
		File local = new File(tmp.getRoot(), "icons/p02.png");
		ImageView view = new ImageView(activity);
		view.setTag(url);
		loader.displayImage(url, local.getPath(), view);
		// Before any download finishes, the view already shows a bitmap decoded from the
		// placeholder resource.
		assertEquals(R.drawable.head_icon_news, shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId());

		// The resized download replaces the placeholder, and the local path given to displayImage
		// now holds a non-empty file.
		await(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 40);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(30, shown.getHeight());
		assertTrue(local.length() > 0);
		// A second view of the same URL gets the cached image at once.
		ImageView again = new ImageView(activity);
		loader.displayImage(url, local.getPath(), again);
		// assertSame requires the very same bitmap object the loader keeps, not a second decode.
		assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
		// Each loader test ends with stopThread.
		loader.stopThread();
	}

	/**
	 * Returns null when the view has no drawable, so a poll can run before anything is shown.
	 */
	private static Bitmap shown(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void imageLoaderWithoutADefaultIconLeavesTheViewEmptyWhenAnImageFails() throws Exception {
		AsyncImageLoader loader = new AsyncImageLoader(activity, null);
		String url = MEDIA + "missing.jpg";
		ImageView view = new ImageView(activity);
		view.setTag(url);
		loader.displayImage(url, null, view);
		// Loops while the main looper is idle, which lasts until the loader posts its result; the
		// idle call below then runs that result. With no default icon given, the failure must
		// leave the view with no drawable.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());
		loader.stopThread();
	}

	@Test
	public void imageLoaderTriesAgainAfterAFailedDownload() throws Exception {
		AsyncImageLoader loader = new AsyncImageLoader(activity, R.drawable.head_icon_news, 40, 30, null);
		String url = MEDIA + "p03_s.jpg";
		File local = new File(tmp.getRoot(), "icons/p03.png");
		ImageView view = new ImageView(activity);
		view.setTag(url);
		// With StandIn stopped, the first download fails.
		StandIn.stop();
		loader.displayImage(url, local.getPath(), view);
		Bitmap placeholder = shown(view);
		// The failed download shows the default icon once more.
		await(() -> shown(view) != placeholder);
		// StandIn restarts on the same records folder, and the same URL asked for again must be
		// downloaded anew and not be refused for the earlier failure.
		StandIn.start(new File(tmp.getRoot(), "records"));
		loader.displayImage(url, local.getPath(), view);
		await(() -> shown(view) != null && shown(view).getWidth() == 40);
		loader.stopThread();
	}

	/** Whether this process has the file open. */
	private static boolean isOpen(File file) throws IOException {
		// toRealPath resolves links in the temporary path so that it can equal the link targets
		// under /proc/self/fd, a Linux directory. An entry that can't be read, such as a
		// descriptor closed during the listing, counts as no match.
		Path path = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	@Test
	public void imageLoaderClosesTheCachedFileItReads() throws Exception {
		AsyncImageLoader loader = new AsyncImageLoader(activity, null);
		String url = MEDIA + "p01_s.jpg";
		File local = new File(tmp.getRoot(), "p01.jpg");
		Files.copy(new File(DATA, "p01_s.jpg").toPath(), local.toPath());
		ImageView view = new ImageView(activity);
		view.setTag(url);
		loader.displayImage(url, local.getPath(), view);
		await(() -> shown(view) != null);
		// Once the image shows, the loader must no longer hold the local file open.
		assertFalse(isOpen(local));
		loader.stopThread();
	}

	@Test
	public void ipLookupTakesTheFirstAddressOfThePage() {
		// The test expects the loopback address, as the first address on the lookup page.
		assertEquals("127.0.0.1", IPAddressUtils.getNetWorkIpAddress());
	}

	@Test
	public void deviceCheckClosesTheActivityOnAnUnlistedDevice() {
		// This machine has no getprop, so no model can be read: the device is not on the list.
		DeviceCheckUtils.deviceCheck(activity);
		assertTrue(activity.isFinishing());
		// The toast has a custom view, and its second child holds the message text.
		TextView text = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
		assertTrue(text.getText().toString().startsWith("当前应用只能在示例平板上使用"));
	}

	// Dates, codes, strings, preferences, the device token, actions and checked downloads.

	@Test
	public void dateWithoutATimeIsParsed() {
		// A string with only a date part parses, and formatting it with the same pattern gives
		// back the same string.
		assertEquals("2026-12-12", DateUtil.formatDate(DateUtil.parse("2026-12-12"), "yyyy-MM-dd"));
	}

	@Test
	public void dayOfADateInAnotherFormatIsNull() {
		// A date in slash form does not fit the given pattern, and the test expects null, not an
		// exception.
		assertNull(DateUtil.getSpecifiedDay("2026/12/12", "yyyy-MM-dd", 1));
	}

	@Test
	public void latestCodeComparesTheLastSixDigits() {
		assertTrue(StringUtil.isLatestCode("ND20261213", "ND20261212"));
	}

	/**
	 * The 10 s timeout makes a replace that never ends on an empty search string fail instead of
	 * hanging.
	 */
	@Test(timeout = 10000)
	public void replacingAnEmptyStringLeavesTheText() {
		assertEquals("第3版", StringUtil.replaceString("第3版", "", "-"));
	}

	@Test
	public void serverDateWithoutDeviceDataSavesNoDeviceCode() {
		// With null server data, no device code is stored.
		PreferencesUtil.saveServerDate(activity, null);
		assertNull(PreferencesUtil.getDeviceCode(activity));
	}

	@Test
	public void tokenRequestWithoutAServerFailsAsAnEmptyToken() throws Exception {
		// With the permission granted and StandIn stopped, the test expects EmptyTokenException.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		StandIn.stop();
		assertThrows(EmptyTokenException.class, () -> DeviceTokenUtil.getDeviceToken(activity));
	}

	@Test
	public void actionThreadRunsTheActionsStep() throws Exception {
		List<String> steps = new CopyOnWriteArrayList<>();
		// The test expects doStepAction to run exactly once before the thread ends; join(5000)
		// bounds the wait.
		ActionThread thread = new ActionThread(new Action(10, 200) {
			@Override
			public void doStepAction() {
				steps.add("step");
			}
		});
		thread.start();
		thread.join(5000);
		assertEquals(List.of("step"), steps);
	}

	/** A download listener that keeps the statuses it is told. */
	private static TransferListener statuses(List<Integer> statuses) {
		// Progress reports are ignored; only event statuses are kept.
		return new TransferListener() {
			@Override
			public void handleProgress(String url, float progress) {
			}

			@Override
			public void handleEvent(Event event) {
				// Events may arrive from the download's own thread, so each test passes in a
				// CopyOnWriteArrayList.
				statuses.add(event.getTransferStatus());
			}
		};
	}

	@Test
	public void downloadNotMatchingItsChecksumFails() throws Exception {
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		// The task must report FAILED and never COMPLETED.
		DownloadManager.createDownloadTask(MEDIA + "v01_bad.mp4", new File(tmp.getRoot(), "v01_bad.mp4").getPath(), statuses(statuses));
		await(() -> statuses.contains(Event.TRANSFER_STATUS_FAILED));
		assertFalse(statuses.contains(Event.TRANSFER_STATUS_COMPLETED));
	}

	@Test
	public void partialFileIsDownloadedAfreshWhenTheServerSendsTheWholeFile() throws Exception {
		// The public-IP page ignores a range and is always sent whole.
		File part = new File(tmp.getRoot(), "ic.html");
		// The partial bytes are left at the target path first; the finished file must hold the
		// page alone, not these bytes with the page appended.
		Files.write(part.toPath(), "<html><bo".getBytes(StandardCharsets.UTF_8));
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		DownloadManager.createDownloadTask("http://iframe.ip138.com/ic.asp", part.getPath(), statuses(statuses));
		await(() -> statuses.contains(Event.TRANSFER_STATUS_COMPLETED));
		assertEquals("<html><body>您的IP是：[127.0.0.1]</body></html>\n", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
	}
}
