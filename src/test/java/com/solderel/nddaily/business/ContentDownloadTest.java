package com.solderel.nddaily.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solderel.nddaily.StandIn;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.DownloadRecord;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.PageMedia;
import com.solderel.nddaily.net.DataDownloadThread;
import com.solderel.nddaily.parse.XMLDataParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An issue's content images and videos downloaded in the background. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

	/**
	 * The server serves files from this folder, so each downloaded file is compared byte for byte
	 * with its file here.
	 */
	private static final File ISSUE = new File("stubs/server/data/media.example/ipad/20261212");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	/**
	 * Filled only on the main thread, by the handler, while the looper is idled.
	 */
	private final List<String> tips = new ArrayList<String>();
	/** Stands where BaseActivity's download_content_handler does: message 0 carries a tip. */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Other message kinds are ignored, and each tip is kept in order so that the last one
			// can be checked.
			if (msg.what == 0) {
				tips.add((String) msg.obj);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		// The card is emptied before the server starts, so no file from an earlier test can
		// satisfy an assertion.
		StandIn.freshCard();
		StandIn.start(tmp.newFolder());
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The business singleton needs the helper before any download call.
		NDDailyBusiness.getInstance().initContext(helper);
		// The month document yields the issue's MonthBooks. Its first entry is passed to the issue
		// document, which stores the pages and media that the downloads then fetch.
		List<?> books = (List<?>) XMLDataParser.parse(new File(ISSUE, "../mainInfo/202612.xml"), helper, "2026-12");
		XMLDataParser.parse(new File(ISSUE, "XML.xml"), helper, (MonthBooks) books.get(0));
	}

	@After
	public void tearDown() throws Exception {
		// Stops any pass still running before the singleton is destroyed and the server goes away.
		NDDailyBusiness.getInstance().interruptProgress();
		NDDailyBusiness.destroy();
		StandIn.stop();
		helper.close();
	}

	private void await(Callable<Boolean> condition) throws Exception {
		// A limit of 20 s. When it runs out, the assertion message lists the tips gathered so far.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out; tips " + tips, System.currentTimeMillis() < deadline);
			// Idling on each turn delivers the passes' posted messages, which some conditions
			// depend on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle delivers what was posted just before the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Queries the row again on each call, because the background pass updates the database and an
	 * object read earlier would not change.
	 */
	private int status() throws Exception {
		return helper.getMonthBooksDao().queryWhereEqData("key", "20261212", null, false).getDownLoadStatus();
	}

	private MonthBooks book() throws Exception {
		return helper.getMonthBooksDao().queryWhereEqData("key", "20261212", null, false);
	}

	/** A cover/small pass's handler that holds the pass's thread at its first progress until released. */
	private static class Holding extends Handler {
		/**
		 * Counted down once the pass's thread is parked inside sendMessageAtTime, so the test
		 * knows the pass is mid-run.
		 */
		final CountDownLatch reached = new CountDownLatch(1);
		private final CountDownLatch go = new CountDownLatch(1);
		/**
		 * Recorded so release can join the pass's thread.
		 */
		private Thread held;

		Holding() {
			super(Looper.getMainLooper());
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// Only this one message parks the sender. Every other message is passed on at once.
			if (msg.what == 258 && msg.arg2 == 1) {
				held = Thread.currentThread();
				reached.countDown();
				// Stopping a pass interrupts its thread, which a running HTTP read does not heed.
				while (go.getCount() > 0) {
					try {
						// An interrupt only sends the loop back into await, so the thread stays
						// parked until release.
						go.await();
					} catch (InterruptedException e) {
					}
				}
			}
			// After release, the held message is delivered normally.
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		void hold() throws Exception {
			// Fails the test if the pass never reaches its first progress message within 20 s.
			assertTrue(reached.await(20, TimeUnit.SECONDS));
		}

		void release() throws Exception {
			go.countDown();
			// Waits up to 20 s for the released thread to finish its pass before the test goes on.
			held.join(20000);
		}
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void imagesAndVideoLandAtTheirPathsAndTheIssueIsComplete() throws Exception {
		NDDailyBusiness.getInstance().downloadMonthBookContent("20261212", handler);

		await(() -> status() == 3);
		for (BookPage page : helper.getBookPageDao().queryForAll()) {
			// The served file has the URL's last path segment as its name, for example
			// ".../20261212/p01.jpg" gives "p01.jpg".
			String name = page.getHori_content_url().substring(page.getHori_content_url().lastIndexOf('/') + 1);
			assertArrayEquals(bytes(new File(ISSUE, name)), bytes(new File(page.getHori_content_local_path())));
			// No ".tmp" file may be left beside a finished image.
			assertFalse(new File(page.getHori_content_local_path() + ".tmp").exists());
		}
		PageMedia media = helper.getPageMediaDao().queryForAll().get(0);
		assertEquals(StandIn.ROOT + "/20261212/v01.mp4", media.getMedia_local_path());
		assertArrayEquals(bytes(new File(ISSUE, "v01.mp4")), bytes(new File(media.getMedia_local_path())));
		assertArrayEquals(bytes(new File(ISSUE, "v01_t.jpg")), bytes(new File(media.getMedia_thumb_local_path())));
		// Image progress is reported as done/total. With three images, the tips for 0 of 3 and 2
		// of 3 must both appear.
		assertTrue(tips.toString(), tips.contains("图片下载中：0/3") && tips.contains("图片下载中：2/3"));
		// The video comes last, so the final tip is its progress at 100.0% for 1 of 1.
		assertTrue(tips.toString(), tips.get(tips.size() - 1).startsWith("视频下载中：100.0% 1/1"));
		// A complete download leaves no resume record behind.
		assertTrue(helper.getDownloadRecordDao().queryForAll().isEmpty());
		assertFalse(NDDailyBusiness.getInstance().isRunning());
	}

	@Test
	public void videoWhoseMd5HeaderDoesNotMatchItsBytesFailsAndTheNextRunResumesAtIt() throws Exception {
		PageMedia media = helper.getPageMediaDao().queryForAll().get(0);
		// Points the video at a copy whose MD5 header does not match its bytes.
		media.setMedia_url("http://media.example/ipad/20261212/v01_bad.mp4");
		helper.getPageMediaDao().update(media);

		NDDailyBusiness.getInstance().downloadMonthBookContent("20261212", handler);

		await(() -> tips.contains("视频下载失败，请检查网络!"));
		assertNotEquals(3, status());
		List<DownloadRecord> records = helper.getDownloadRecordDao().queryForAll();
		// The failure leaves exactly one record, naming the video by type and media id, as the
		// point to resume from.
		assertEquals(1, records.size());
		assertEquals(DownloadRecord.DOWNLOAD_TYPE_VIDEO, records.get(0).getDown_type());
		assertEquals(media.getId(), records.get(0).getType_id());

		media.setMedia_url("http://media.example/ipad/20261212/v01.mp4");
		helper.getPageMediaDao().update(media);
		File firstImage = new File(helper.getBookPageDao().queryForAll().get(0).getHori_content_local_path());
		// Deleting an image that was already fetched shows whether the next run fetches images
		// again or starts at the recorded video.
		assertTrue(firstImage.delete());
		NDDailyBusiness.getInstance().downloadMonthBookContent("20261212", handler);

		await(() -> status() == 3);
		assertFalse("images are not fetched again", firstImage.exists());
		assertTrue(helper.getDownloadRecordDao().queryForAll().isEmpty());
	}

	@Test
	public void aFinishedCoverPassAndAFailedVideoEachLetAResumeGoOn() throws Exception {
		PageMedia media = helper.getPageMediaDao().queryForAll().get(0);
		media.setMedia_url("http://media.example/ipad/20261212/v01_bad.mp4");
		helper.getPageMediaDao().update(media);
		// Starts the cover pass rather than the content pass, and waits for it to end on its own.
		NDDailyBusiness.getInstance().downloadMonthBook(book(), handler);
		await(() -> !NDDailyBusiness.getInstance().isRunning());

		// The first resume goes on to the video and fails there. The second, after the URL is
		// restored, has to finish the issue.
		NDDailyBusiness.getInstance().resumeDownloadThread(handler, "20261212");
		await(() -> tips.contains("视频下载失败，请检查网络!"));
		media.setMedia_url("http://media.example/ipad/20261212/v01.mp4");
		helper.getPageMediaDao().update(media);
		NDDailyBusiness.getInstance().resumeDownloadThread(handler, "20261212");

		await(() -> status() == 3);
	}

	@Test
	public void aCoverPassStoppedByARestartLeavesTheNewPassItsRecord() throws Exception {
		Holding first = new Holding();
		Holding second = new Holding();
		NDDailyBusiness.getInstance().downloadMonthBook(book(), first);
		// The first pass is parked mid-run when the second start for the same book arrives.
		first.hold();
		NDDailyBusiness.getInstance().downloadMonthBook(book(), second);
		second.hold();

		// Released only after the second pass is also parked, so the stopped first pass finishes
		// its run while the new one is active.
		first.release();

		// What the first pass does as it ends must leave exactly the one record the second pass
		// needs.
		assertEquals(1, helper.getDownloadRecordDao().queryForAll().size());
		// Lets the second pass end too, so no thread is left parked after the test.
		second.release();
	}

	@Test
	public void contentAfterAStoppedCoverPassFetchesEveryPageImage() throws Exception {
		Holding covers = new Holding();
		NDDailyBusiness.getInstance().downloadMonthBook(book(), covers);
		covers.hold();
		// The stop arrives while the thread is parked, and release then lets the thread act on it.
		NDDailyBusiness.getInstance().interruptProgress();
		covers.release();

		// A content download after the stopped cover pass must still write every page image, which
		// the loop checks file by file.
		NDDailyBusiness.getInstance().downloadMonthBookContent("20261212", handler);

		await(() -> status() == 3);
		for (BookPage page : helper.getBookPageDao().queryForAll()) {
			assertTrue(page.getHori_content_local_path(), new File(page.getHori_content_local_path()).isFile());
		}
	}

	@Test
	public void singleThreadedDownloadWritesTheWholeFile() throws Exception {
		File dest = new File(tmp.getRoot(), "v01.mp4");

		// run() is called directly on the test thread, so the file is complete once it returns.
		new DataDownloadThread(0, "http://media.example/ipad/20261212/v01.mp4", dest.getPath()).run();

		assertArrayEquals(bytes(new File(ISSUE, "v01.mp4")), bytes(dest));
	}

	@Test
	public void videoPartsTheServerDoesNotFindStopAfterTheirRetries() throws Exception {
		// A server that offers the video, then answers 404 to each part asked for.
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes any free port, and the server is bound to loopback only.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads and discards the request headers up to the blank line that ends them.
					for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
					}
					// The first request is answered with 206 and a length of 10, and every later
					// request with 404.
					client.getOutputStream().write((requests.getAndIncrement() == 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Length: 10\r\n"
							: "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n").concat("Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					// closed below
				}
			}
		}).start();
		PageMedia media = helper.getPageMediaDao().queryForAll().get(0);
		media.setMedia_url("http://127.0.0.1:" + server.getLocalPort() + "/v01.mp4");
		helper.getPageMediaDao().update(media);

		NDDailyBusiness.getInstance().downloadMonthBookContent("20261212", handler);

		// Waits until at least one part has been requested after the first answer.
		await(() -> requests.get() > 1);
		// Gives the retries 3 s to run before the count is read.
		Thread.sleep(3000);
		// Closing the socket makes accept throw, which ends the server thread's loop.
		server.close();
		// The first request, then at most 20 for each of the 5 parts.
		assertTrue(requests + " requests", requests.get() <= 1 + 5 * 20);
	}
}
