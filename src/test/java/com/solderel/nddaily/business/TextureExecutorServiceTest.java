/*
 * Tests TextureExecutorService's static loaders, which run BitmapLoader tasks on the
 * TaskPoolManagerImpl pool and report each loaded page to a handler as message 6 with the position
 * in arg1. The pool is shut down before and after each test, so no loader or cache entry carries
 * over between tests. awaitDelivered polls up to 200 times, sleeping 50 ms and idling 20 ms of
 * looper time on each turn, and returns without failing. The assertions that follow catch any
 * shortfall.
 */
package com.solderel.nddaily.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.common.madrobot.taskpool.TaskPoolManagerImpl;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.ui.BitmapLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's page loaders on the task pool: submitted, run, delivered, and cancelled when left behind. */
@RunWith(RobolectricTestRunner.class)
public class TextureExecutorServiceTest {

	/**
	 * Cycled over the pages: page i uses SAMPLES[i % 3], so the page at position 4 uses p02.jpg.
	 */
	private static final String[] SAMPLES = { "p01.jpg", "p02.jpg", "p03.jpg" };

	/** Positions whose bitmap was reported loaded (message 6, as BookPageActivity's handler gets it). */
	private final TreeSet<Integer> delivered = new TreeSet<Integer>();
	/**
	 * Runs on the main looper, so delivered only changes while the test idles it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 6)
				delivered.add(msg.arg1);
		}
	};

	@Before
	public void setUp() {
		TextureExecutorService.shutdownExecutorPoolNow();
	}

	@After
	public void tearDown() {
		TextureExecutorService.shutdownExecutorPoolNow();
	}

	/** An issue of n pages whose content files are the served sample JPEGs. */
	private static List<BookPage> pages(int n) {
		List<BookPage> pages = new ArrayList<BookPage>();
		for (int i = 0; i < n; i++) {
			BookPage page = new BookPage();
			// Ids run from 1 upward, so a page's id is its list index plus one.
			page.setId(i + 1);
			page.setHori_content_local_path(new File("stubs/server/data/media.example/ipad/20261212", SAMPLES[i % 3]).getAbsolutePath());
			pages.add(page);
		}
		return pages;
	}

	private void awaitDelivered(int count) throws InterruptedException {
		// At most 200 rounds, about 14 s in all, and it stops early once count positions have
		// arrived.
		for (int i = 0; i < 200 && delivered.size() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	@Test
	public void loadersOfTheWindowRunAndReportTheirPages() throws Exception {
		// Called with 0 for a three-page issue, every position 0, 1 and 2 is expected to be loaded
		// and reported.
		TextureExecutorService.addBitmapLoaderExecutor(0, pages(3), 0, handler);
		awaitDelivered(3);

		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<Integer>(delivered));
		assertTrue(TextureExecutorService.getLoaderFromCache(1).isLoaded());
		// Position 1 uses p02.jpg, and 1536 is the height the loader records for that sample.
		assertEquals(1536, TextureExecutorService.getLoaderFromCache(1).getBitmap_height());
	}

	@Test
	public void queuedLoadersLeftBehindAreCancelledAndNeverReported() throws Exception {
		List<BookPage> pages = pages(12);
		// both workers of the pool busy, so that the loaders below stay queued
		final CountDownLatch busy = new CountDownLatch(1);
		for (int i = 0; i < 2; i++) {
			BookPage page = new BookPage();
			page.setId(100 + i);
			// submit must accept each blocker, or the workers would not be occupied.
			assertTrue(TaskPoolManagerImpl.getTaskPool().submit(new BitmapLoader(-1, page) {
				@Override
				public BookPage call() throws Exception {
					// Holds the worker until busy is counted down, and returns no page.
					busy.await();
					return null;
				}
			}));
		}
		// Queued behind the blockers, this set of loaders is still waiting when the call for 10
		// arrives.
		TextureExecutorService.addBitmapLoaderExecutor(0, pages, 0, handler);
		TextureExecutorService.addBitmapLoaderExecutor(10, pages, 0, handler);
		// Frees the workers only after both calls are made, so any loader that ran early cannot
		// hide a missing cancellation.
		busy.countDown();
		awaitDelivered(4);
		// Extra time after the four arrive, so a cancelled loader that still ran would have time
		// to show up.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals(Arrays.asList(8, 9, 10, 11), new ArrayList<Integer>(delivered));
		// The cache holds only the loaders for 8 to 11, so the ones left behind were removed as
		// well as cancelled.
		assertEquals(Arrays.asList(8, 9, 10, 11), new ArrayList<Integer>(TextureExecutorService.textureCache.keySet()));
	}
}
