/*
 * Drives BookPageActivity under Robolectric against the newest sample issue. Each test opens the
 * reader by intent and waits for the gallery's current texture to load. It then sends synthetic
 * touch events and checks the result: the centre pixel of the drawn page against the sample JPEGs,
 * the gallery's selection and private fields, the video view's placement and state, or the toolbar
 * margins. The helpers use the fields that open sets, so open must run before frame, awaitPage,
 * swipe or video(). Time is advanced both by sleeping and by idling the main looper, because the
 * app's threads keep their own clock. Two tests drive SKDScrollView on its own.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;

import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.business.TextureExecutorService;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.ui.BitmapTexture;
import com.solderel.nddaily.ui.NDGallery;
import com.solderel.nddaily.ui.NdVideoView;
import com.solderel.nddaily.ui.SKDScrollView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Reading the pages of a downloaded issue (20261212) and playing its page video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class BookPageActivityTest {

	/**
	 * Sample page JPEGs; assertColour reads each expected centre pixel from here.
	 */
	private static final File SAMPLES = new File("stubs/server/data/media.example/ipad/20261212");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	private MonthBooks issue;
	private List<BookPage> pages;
	/**
	 * Built only by the section-button test; tearDown destroys it when present.
	 */
	private ActivityController<MainPageActivity> mainPage;
	/**
	 * The reader most recently built; only this one is destroyed in tearDown.
	 */
	private ActivityController<BookPageActivity> controller;
	private BookPageActivity activity;
	private NDGallery gallery;

	@Before
	public void setUp() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		issue = Issues.newest(helper, tmp.newFolder());
		// The page list supplies the page ids that open(int) puts into the intent.
		pages = NDDailyBusiness.getInstance().queryPageBook(issue.getId());
		// a fresh process reads the screen size of this test's display
		NDailyApplication.init_config_flag = false;
	}

	@After
	public void tearDown() throws Exception {
		// Either controller is null when its test never built that activity.
		if (mainPage != null) {
			mainPage.pause().stop().destroy();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		helper.close();
		StandIn.stop();
	}

	/** The reader opened at page n, as a cover tap opens it. */
	private void open(int n) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookPageActivity.class);
		intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", issue.getId());
		// Page n's id comes from the list fetched in setUp; an index beyond the list throws before
		// anything is built.
		intent.putExtra("_INTENT_ARGUMENT_BOOK_PAGE_ID", pages.get(n).getId());
		open(intent);
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(BookPageActivity.class, intent).setup();
		activity = controller.get();
		// The gallery is taken as the root layout's first child; video() scans the same layout for
		// the video view.
		gallery = (NDGallery) ((ViewGroup) activity.findViewById(R.id.fling_gallery_root_layout)).getChildAt(0);
	}

	/** A display frame (16 ms of main looper time, then a draw): the bitmap drawn first (the current page), or null. */
	private Bitmap frame() {
		// Idling first lets due animation steps and loader messages run before the draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		final Bitmap[] drawn = { null };
		// The Canvas subclass captures bitmaps instead of rasterising. Both drawBitmap overloads
		// are overridden because the gallery may call either, and only the first call is kept.
		gallery.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				if (drawn[0] == null)
					drawn[0] = bitmap;
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				if (drawn[0] == null)
					drawn[0] = bitmap;
			}
		});
		return drawn[0];
	}

	/** Draws frames until the gallery has settled on the page with its bitmap decoded; then what it shows. */
	private Bitmap awaitPage(final int page) throws Exception {
		Issues.await(new Callable<Boolean>() {
			public Boolean call() {
				frame();
				// currentTexture is private and is read by reflection each poll; the wait ends
				// only when the page is both selected and decoded.
				return gallery.getSelectedPosition() == page && ((BitmapTexture) ReflectionHelpers.getField(gallery, "currentTexture")).isLoaded();
			}
		});
		return frame();
	}

	private static void assertColour(String jpeg, Bitmap shown) throws Exception {
		// (512, 384) is the centre of a 1024x768 screen. The tolerance of 8 per channel allows for
		// decoding differences between ImageIO and the app.
		int expected = ImageIO.read(new File(SAMPLES, jpeg)).getRGB(512, 384);
		int actual = shown.getPixel(512, 384);
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
	}

	/** Time passes for the app's threads (its own clock) and for the main looper alike. */
	private static void pass(long ms) throws InterruptedException {
		// The sleep covers threads that read the real clock; idleFor then runs the looper messages
		// that fall due within the same span.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void swipe(float fromX, float fromY, float toX, float toY) {
		// All five events share one down time and are 16 ms apart. For x from 900 to 300, the x
		// values are 900, 750, 600, 450, 300; equal start and end points make a tap.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0);
			gallery.dispatchTouchEvent(event);
			// Each event is recycled right after dispatch, as obtain takes it from a pool.
			event.recycle();
		}
	}

	@Test
	public void readerShowsThePageAndASwipeMovesToTheNextWithTheThumbnails() throws Exception {
		open(0);
		assertColour("p01.jpg", awaitPage(0));

		// A 600-pixel leftward swipe turns to the next page.
		swipe(900, 400, 300, 400);
		assertColour("p02.jpg", awaitPage(1));
		// The thumbnail gallery and tracker are checked only after a further 600 ms, so that their
		// updates following the page change have run.
		pass(600);

		Gallery thumbs = activity.findViewById(R.id.galleryView);
		assertEquals(1, thumbs.getSelectedItemPosition());
		assertEquals(1, ((BookSmallAdapter) thumbs.getAdapter()).getCurrClickPosition());
		// The tracker's last page view ends with the page index, here 1.
		assertTrue(NDailyApplication.tracker.getLastPageView().endsWith(",1"));
	}

	@Test
	public void anUpwardSwipeOnATallPageShowsItsSecondScreen() throws Exception {
		open(1);
		awaitPage(1);
		BitmapTexture current = ReflectionHelpers.getField(gallery, "currentTexture");
		// Page index 1 is tall enough for two screens.
		assertEquals(2, current.getTotalScreen());

		// A 500-pixel upward swipe scrolls within the page instead of turning it, so the selection
		// must stay at 1.
		swipe(512, 600, 512, 100);
		Issues.await(new Callable<Boolean>() {
			public Boolean call() {
				frame();
				return ((BitmapTexture) ReflectionHelpers.getField(gallery, "currentTexture")).getCurrScreen() == 1;
			}
		});

		assertEquals(1, gallery.getSelectedPosition());
		assertColour("p02.jpg", frame());
	}

	@Test
	public void aSectionButtonOpensTheReaderAtTheSectionStartAndJumpsWithinIt() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class);
		intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", issue.getId());
		mainPage = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		mainPage.get().findViewById(R.id.nav_btn_yaowen).performClick();
		// The started intent is read after 300 ms, so that work scheduled by the click has run;
		// the reader is then built from that very intent.
		pass(300);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BookPageActivity.class.getName(), started.getComponent().getClassName());

		open(started);
		// The section opens the reader at page index 2, and the comment button jumps back to index
		// 1.
		assertColour("p03.jpg", awaitPage(2));

		activity.findViewById(R.id.nav_btn_comment).performClick();
		assertColour("p02.jpg", awaitPage(1));
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-land-mdpi")
	public void settlingOnTheVideoPagePlaysItsVideoOverItsScaledRectangle() throws Exception {
		open(1);
		awaitPage(1);

		// On this 800-wide screen, a 500-pixel leftward swipe moves from index 1 to index 2, the
		// video page.
		swipe(700, 300, 200, 300);
		awaitPage(2);
		// 600 ms pass after the page settles, giving the video time to be placed and started.
		pass(600);

		NdVideoView video = null;
		ViewGroup root = activity.findViewById(R.id.fling_gallery_root_layout);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof NdVideoView)
				video = (NdVideoView) root.getChildAt(i);
		}
		assertEquals(View.VISIBLE, video.getVisibility());
		FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) video.getLayoutParams();
		// 1024x768 design scaled by 800/1024 = 0.78125: 112,200 480x270 -> 87,156 375x210
		assertEquals(87, frame.leftMargin);
		assertEquals(156, frame.topMargin);
		assertEquals(375, frame.width);
		assertEquals(210, frame.height);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(StandIn.ROOT + "/20261212/v01.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// Swiping back right leaves the video page; the view must then be out of the layout with
		// its playback stopped.
		swipe(200, 300, 700, 300);

		assertEquals(-1, root.indexOfChild(video));
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
	}

	/** The video view in the page's root layout, or null. */
	private NdVideoView video() {
		ViewGroup root = activity.findViewById(R.id.fling_gallery_root_layout);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof NdVideoView)
				return (NdVideoView) root.getChildAt(i);
		}
		return null;
	}

	/** The reader opened at page 2, swiped to the video page 3, its video playing. */
	private NdVideoView playVideoPage(float swipeFrom, float swipeTo, float y) throws Exception {
		open(1);
		awaitPage(1);
		swipe(swipeFrom, y, swipeTo, y);
		awaitPage(2);
		pass(600);
		// Fails early if the video did not start, so every caller begins from a playing video.
		assertEquals(ShadowVideoView.START, shadowOf(video()).getCurrentVideoState());
		return video();
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-land-mdpi")
	public void aTapInsideTheScaledVideoRectangleStartsItsVideoAgain() throws Exception {
		NdVideoView played = playVideoPage(700, 200, 300);
		// Completion is fired by hand through the shadow's listener, as if playback had ended, so
		// only the tap can start it again.
		shadowOf(played).getOnCompletionListener().onCompletion(null);

		swipe(100, 170, 100, 170); // a tap inside 87,156 375x210, outside the unscaled 112,200 480x270

		assertEquals(View.VISIBLE, video().getVisibility());
		assertEquals(StandIn.ROOT + "/20261212/v01.mp4", shadowOf(video()).getVideoPath());
	}

	@Test
	public void theFavouritesButtonStopsAndRemovesThePlayingVideo() throws Exception {
		NdVideoView played = playVideoPage(900, 300, 400);

		// Marking the page as favourite needs the collection button, its confirmation, then the
		// favourites button; the looper is idled after each step so the switch completes.
		activity.findViewById(R.id.btn_collection).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btn_favorite).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(-1, ((ViewGroup) activity.findViewById(R.id.fling_gallery_root_layout)).indexOfChild(played));
		assertEquals(ShadowVideoView.STOP, shadowOf(played).getCurrentVideoState());
	}

	@Test
	public void aSwipePastTheLastPageSpringsBack() throws Exception {
		// Index 2 is the issue's last page, so a further leftward swipe has nowhere to go.
		open(2);
		awaitPage(2);

		swipe(900, 400, 300, 400);
		// Right after the swipe the gallery is still scrolling right; scrollDirection returning to
		// SCROLL_NONE marks the end of the bounce.
		assertEquals(NDGallery.SCROLL_RIGHT, (int) ReflectionHelpers.getField(gallery, "scrollDirection"));
		Issues.await(new Callable<Boolean>() {
			public Boolean call() {
				frame();
				return (Integer) ReflectionHelpers.getField(gallery, "scrollDirection") == NDGallery.SCROLL_NONE;
			}
		});

		assertEquals(2, gallery.getSelectedPosition());
		assertColour("p03.jpg", frame());
	}

	@Test
	public void aTapAwayFromTheEdgesSlidesTheToolbarsIn() throws Exception {
		open(0);
		awaitPage(0);
		final ViewGroup.MarginLayoutParams thumbs = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.thum_bar).getLayoutParams();
		// The thumbnail bar starts hidden, 150 pixels above its place; a tap in the centre must
		// bring its top margin to 0.
		assertEquals(-150, thumbs.topMargin);

		swipe(512, 384, 512, 384); // a tap
		Issues.await(new Callable<Boolean>() {
			public Boolean call() {
				return thumbs.topMargin == 0;
			}
		});
	}

	/** A drag back to where it began, then released there. */
	private void dragBack(float x, float y, float far) {
		// With x 512 and far 700, the events are DOWN 512, MOVE 700, 700, 512 and UP 512, a drag
		// with no net movement.
		long down = SystemClock.uptimeMillis();
		float[] xs = { x, far, far, x, x };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, xs[i], y, 0);
			gallery.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void aDragReleasedWhereItBeganSettlesSoTheNextSwipeTurnsThePage() throws Exception {
		open(0);
		awaitPage(0);

		dragBack(512, 400, 700);
		// Time passes on both clocks, with a frame between, so the gallery can settle after the
		// drag before the real swipe.
		pass(300);
		frame();
		pass(300);

		swipe(900, 400, 300, 400);
		// The swipe after the drag must still turn to page index 1.
		assertColour("p02.jpg", awaitPage(1));
	}

	@Test
	public void theNextPageLoadingWhileOnTheSecondScreenKeepsThatScreenShown() throws Exception {
		open(1);
		awaitPage(1);
		swipe(512, 600, 512, 100);
		Issues.await(new Callable<Boolean>() {
			public Boolean call() {
				frame();
				// Waits until the second screen is current and the cached loader for page index 2
				// has finished, so that the next page is loaded while screen 1 is shown.
				return ((BitmapTexture) ReflectionHelpers.getField(gallery, "currentTexture")).getCurrScreen() == 1
						&& TextureExecutorService.getLoaderFromCache(2) != null && TextureExecutorService.getLoaderFromCache(2).isLoaded();
			}
		});

		gallery.drawPage(2); // what the loader's message for page 2 does

		assertEquals(1, gallery.getSelectedPosition());
		// The selection and the drawn page must stay on page index 1.
		assertColour("p02.jpg", frame());
	}

	@Test
	public void aScreenPastTheLastOfThePageIsNotDrawn() throws Exception {
		open(1);
		awaitPage(1);
		BitmapTexture current = ReflectionHelpers.getField(gallery, "currentTexture");

		current.loadBitmap(1, 2); // the page has screens 0 and 1

		assertFalse(current.isLoaded());
	}

	@Test
	@Config(qualifiers = "w800dp-h700dp-land-mdpi")
	public void onASmallerScreenOfAnotherShapeThePageIsFittedToItsWidth() throws Exception {
		open(0);

		Bitmap shown = awaitPage(0);

		// The message shows both widths if the fitted page is wider than the gallery's screen on
		// this 800x700 configuration.
		assertTrue(shown.getWidth() + " > " + gallery.getScreenWidth(), shown.getWidth() <= gallery.getScreenWidth());
	}

	/** A page scroller whose content is three screens tall, laid out at the screen's size. */
	private SKDScrollView scroller() {
		// The reader is opened only to supply an activity for the new views.
		open(0);
		SKDScrollView view = new SKDScrollView(activity);
		// A plain child three screen heights tall gives the scroller screens 0, 1 and 2.
		view.addView(new View(activity), new FrameLayout.LayoutParams(1024, 3 * NDailyApplication.FULL_SCREEN_HEIGHT));
		// An exact measure and layout at one screen make each screen's scroll offset a multiple of
		// FULL_SCREEN_HEIGHT.
		view.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(NDailyApplication.FULL_SCREEN_HEIGHT, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1024, NDailyApplication.FULL_SCREEN_HEIGHT);
		return view;
	}

	@Test
	public void aFlingAtTheTopPageLeavesTheScrollerFreeToTurnToTheNextPage() throws Exception {
		SKDScrollView view = scroller();
		// A touch down starts the gesture before the snaps.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 512, 400, 0);
		view.dispatchTouchEvent(down);
		down.recycle();

		view.snapToScreen(-1); // nowhere to go above the top page
		pass(200);
		view.snapToScreen(1);
		// 1200 ms lets the scroll animation finish. The refused snap above the top must not block
		// this one, which ends one screen down.
		pass(1200);

		assertEquals(NDailyApplication.FULL_SCREEN_HEIGHT, view.getScrollY());
	}

	@Test
	public void theScrollerJumpsToTheScreenItIsSetTo() throws Exception {
		SKDScrollView view = scroller();

		view.setToScreen(2);
		// Only 100 ms pass before the check, so setToScreen must reach twice the screen height
		// within that time.
		pass(100);

		assertEquals(2 * NDailyApplication.FULL_SCREEN_HEIGHT, view.getScrollY());
	}
}
