/*
 * Places each library control in a Robolectric activity and drives it with clicks, key presses and
 * synthetic MotionEvents, then checks margins, selected positions, drawables and started intents.
 * Controls that animate on their own threads are waited on with await, which polls a condition and
 * idles the main looper so their posted updates land. The touch, tap and swipe helpers build the
 * event sequences. A nested ContentProvider supplies the shared app list that AppNavigationToolBar
 * reads in the one test that registers it.
 */
package com.velririx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velririx.android.R;
import com.velririx.android.adapter.NDFlingAdapter;
import com.velririx.android.adapter.NDSpanAdapter;
import com.velririx.android.ui.button.AttrToggleButton;
import com.velririx.android.ui.button.DrawItem;
import com.velririx.android.ui.button.DrawdownButton;
import com.velririx.android.ui.button.MyButtonView;
import com.velririx.android.ui.button.ToggleButton;
import com.velririx.android.ui.button.draw.NDFlagDrawdownButton;
import com.velririx.android.ui.progress.NDTextProgressBar;
import com.velririx.android.ui.progress.PageSeekBar;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The library's controls, each placed in an activity as an app would. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * A fresh, already resumed activity for each test; show swaps its content view.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Idling after setContentView measures and lays the view out, so its width and height can be
	 * read.
	 */
	private void show(View view) {
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; the controls animate on threads of their own. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is checked before each idle, so a condition that never holds fails with
		// "timed out" after about 10 s instead of hanging; the sleep gives the control's threads
		// time between checks.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The down time is fixed at 0 and time is the event time, so callers pass relative timestamps.
	 */
	private static MotionEvent touch(int action, long time, float x, float y) {
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	@Test
	public void navigationToolBarSlidesItsAppStripAndKeepsHostChildrenBelow() throws Exception {
		AppNavigationToolBar bar = new AppNavigationToolBar(activity);
		TextView page = new TextView(activity);
		bar.addView(page);
		show(bar);
		// The host's child moved into the content area, under the 50 px head bar.
		ViewGroup content = bar.findViewById(R.id.nav_bottom_content_layout);
		assertSame(content, page.getParent());
		assertEquals(50, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
		ViewGroup apps = bar.findViewById(R.id.nav_head_app_content_layout);
		// Seven entries are expected in the strip here, where no apps provider is registered.
		assertEquals(7, apps.getChildCount());

		// The logo slides the 200 px strip down below the bar and the content with it.
		bar.findViewById(R.id.nav_head_logo_btn).performClick();
		// The slide runs on a thread of its own, so the test waits for isNavigationShown rather
		// than asserting right after the click.
		await(bar::isNavigationShown);
		View strip = bar.findViewById(R.id.nav_head_anim_layout);
		// Shown: the strip's top is at 50, just under the bar, and the content moves to 50 + 200 =
		// 250.
		assertEquals(50, ((FrameLayout.LayoutParams) strip.getLayoutParams()).topMargin);
		assertEquals(250, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);

		// An app that is not installed is not started; the strip slides back up.
		apps.getChildAt(0).performClick();
		// The first entry is not installed, so a toast ending with a closing quote and the fixed
		// message appears and no activity starts.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\"未安装，无法启动!"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		await(() -> !bar.isNavigationShown());
		// Hidden: the strip's top is at 50 − 200 = −150, tucked under the bar, and the content is
		// back at 50.
		assertEquals(-150, ((FrameLayout.LayoutParams) strip.getLayoutParams()).topMargin);
		assertEquals(50, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);

		// A logo of the host's own takes the logo's place in the centre of the head bar.
		TextView logo = new TextView(activity);
		bar.addCenterLogoTools(logo);
		assertSame(bar.findViewById(R.id.nav_head_center_layout), logo.getParent());
	}

	/** The flag apps' shared list with one entry, the host app itself, with its head icon. */
	public static class AppsProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query returns the same one-row cursor whatever the uri or selection; HEAD_ICON
		 * holds an 8×8 PNG so the toolbar decodes a real bitmap.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			MatrixCursor cursor = new MatrixCursor(new String[] { "IDX", "APP_NAME", "APP_CODE", "PACKAGE_NAME",
					"ACTIVITY_NAME", "HEAD_ICON", "APP_ICON_NORMAL", "APP_ICON_CLICK" });
			// Values follow the column order above, and both app-icon columns are null.
			cursor.addRow(new Object[] { "1", "本应用", "", getContext().getPackageName(), "", png.toByteArray(), null, null });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes do nothing: insert returns null, and delete and update report 0 rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void navigationToolBarKeepsItsLogoWhenAnotherIsMade() {
		// Registered under the authority the toolbar queries, so both toolbars built below read
		// this provider's head icon.
		Robolectric.setupContentProvider(AppsProvider.class, "com.velririx.flag.cp_accounts");
		AppNavigationToolBar first = new AppNavigationToolBar(activity);
		Bitmap logo = ((BitmapDrawable) first.findViewById(R.id.nav_head_logo_btn).getBackground()).getBitmap();
		new AppNavigationToolBar(activity);
		// The first toolbar's logo bitmap must stay usable after a second toolbar is built.
		assertFalse(logo.isRecycled());
	}

	@Test
	public void flingGalleryFlingsToTheNextChildAndBouncesAtTheEnd() throws Exception {
		List<String> through = new ArrayList<>();
		// This local adapter also implements NDSpanAdapter, so drags past either end are handed to
		// throughToNext or throughToPrevious and recorded in through.
		class Pages extends NDFlingAdapter implements NDSpanAdapter {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = new TextView(activity);
				view.setText("page " + position);
				return view;
			}

			public void throughToNext() {
				through.add("next");
			}

			public void throughToPrevious() {
				through.add("previous");
			}
		}
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(activity);
		gallery.setAdapter(new Pages());
		// The position is set before show, so the first layout already holds page 0 in the centre
		// slot.
		gallery.setCurrentPosition(0);
		List<Integer> selected = new ArrayList<>();
		gallery.setOnItemSelectedListener((parent, view, position, id) -> selected.add(position));
		show(gallery);
		int width = gallery.getWidth();
		// The swipe distances below depend on the width, so the gallery must be laid out first.
		assertTrue(width > 0);
		assertEquals("page 0", ((TextView) gallery.getCurrentElementLayout().getChildAt(0)).getText().toString());

		// The right key brings the next page to the centre, though the gallery was never touched.
		gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		await(() -> selected.size() == 1);
		assertEquals(1, gallery.getCurrentAdapterIndex());
		assertEquals(Arrays.asList(1), selected);
		assertEquals("page 1", ((TextView) gallery.getCurrentElementLayout().getChildAt(0)).getText().toString());
		// scrollX 0 means the slide has finished with the centre page exactly in place.
		assertEquals(0, gallery.getCurrentElementLayout().getScrollX());

		// Dragged past its snap border at the last page, it springs back and hands the gesture to
		// the span adapter.
		swipe(gallery, width * 0.9f, width * 0.2f, 400);
		await(() -> !through.isEmpty());
		assertEquals(1, gallery.getCurrentAdapterIndex());
		// Only next is recorded, and the index stays at 1.
		assertEquals(Arrays.asList("next"), through);
		assertEquals(0, gallery.getCurrentElementLayout().getScrollX());

		// A quick swipe to the right flings back to the first page.
		swipe(gallery, width * 0.2f, width * 0.8f, 10);
		await(() -> selected.size() == 3);
		// selected ends as 1, 1, 0: a second report of page 1 comes before the move to page 0.
		assertEquals(Arrays.asList(1, 1, 0), selected);
		assertEquals("page 0", ((TextView) gallery.getCurrentElementLayout().getChildAt(0)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w1400dp-h800dp-land-mdpi")
	public void flingGalleryWiderThan1024SnapsAfterALongDrag() throws Exception {
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(activity);
		gallery.setAdapter(new NDFlingAdapter() {
			public int getCount() {
				return 2;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				return new TextView(activity);
			}
		});
		gallery.setCurrentPosition(0);
		show(gallery);
		// At mdpi the 1400dp-wide landscape screen is 1400 px, wider than 1024.
		assertEquals(1400, gallery.getWidth());
		// A 1200 px drag in five 1 s steps is far too slow to count as a fling, so the page can
		// only change through the drag distance.
		swipe(gallery, 1300, 100, 1000);
		await(() -> gallery.getCurrentAdapterIndex() == 1);
		assertEquals(0, gallery.getCurrentElementLayout().getScrollX());
	}

	@Test
	public void flingGalleryLoadsThroughAPlainAdaptersHandler() throws Exception {
		// The adapter hands out this handler; each call to hideProgress counts as one finished
		// load.
		NDFlingHandler handler = new NDFlingHandler();
		TextView[] views = new TextView[3];
		int[] loads = { 0 };
		NDFlingGalleryLayout gallery = new NDFlingGalleryLayout(activity);
		gallery.setAdapter(new NDFlingAdapter() {
			public int getCount() {
				return 3;
			}

			// Each page keeps its view, as a caching adapter does.
			public View getView(int position, View convertView, ViewGroup parent) {
				if (views[position] == null) {
					views[position] = new TextView(activity);
				}
				return views[position];
			}

			public NDFlingHandler getHandler() {
				return handler;
			}

			public void hideProgress() {
				loads[0]++;
			}
		});
		gallery.setCurrentPosition(0);
		// Loading is asynchronous, so the test waits for the first hideProgress before checking
		// the centre slot.
		await(() -> loads[0] == 1);
		assertSame(views[0], gallery.getCurrentElementLayout().getChildAt(0));
		// Page 1's view still sits in its neighbour slot; it moves to the centre slot.
		gallery.setCurrentPosition(1);
		await(() -> loads[0] == 2);
		// assertSame checks that the cached view object is reused in the centre rather than
		// rebuilt.
		assertSame(views[1], gallery.getCurrentElementLayout().getChildAt(0));
	}

	/** Drags from x0 to x1 across the middle in 5 steps of stepMillis each, then lifts. */
	private static void swipe(View view, float x0, float x1, long stepMillis) {
		// Mid-height keeps every event inside the view.
		float y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// All events share the down time t, and event times advance by stepMillis, so stepMillis
		// sets the speed the gesture's velocity is measured from.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0);
		view.dispatchTouchEvent(down);
		for (int i = 1; i <= 5; i++) {
			// Step i of 5 is at x0 + (x1 − x0)·i/5; for example, x0 = 900 and x1 = 200 give 760,
			// 620, 480, 340 and 200.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMillis, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y, 0));
		}
		// The up lands at x1 at the last move's time, adding no distance or delay.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * stepMillis, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void singleTapLayoutReportsOnlySeparateTaps() throws Exception {
		NDSingleTapLinearLayout layout = new NDSingleTapLinearLayout(activity);
		List<View> taps = new ArrayList<>();
		layout.setOnSingleTapClickListiner(taps::add);
		// A second tap within 500 ms of the first release is not reported.
		tap(layout);
		tap(layout);
		assertEquals(1, taps.size());
		// Sleeping just past 500 ms makes the third tap count as a separate one.
		Thread.sleep(510);
		tap(layout);
		assertEquals(2, taps.size());
		// A drag is no tap, even long after the last one.
		Thread.sleep(510);
		// Moves of 20 and then 50 px from the down point make the gesture a drag, so its up is not
		// reported.
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 10));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 30, 10));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 60, 10));
		layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 60, 10));
		assertEquals(2, taps.size());
	}

	/**
	 * A down and an up at the same point, 20 ms apart, both relative to a fixed down time of 0.
	 */
	private static void tap(View view) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 10, 10));
	}

	@Test
	public void pageSeekBarLabelsItsEndsAndShowsThePageWhileDragged() {
		PageSeekBar bar = new PageSeekBar(activity);
		List<String> events = new ArrayList<>();
		bar.setOnPageChangeListener(new PageSeekBar.OnPageChangeListener() {
			public String getMinPositionMessage() {
				return "第1版";
			}

			public String getMaxPositionMessage() {
				// A null max message leaves the max label empty, as checked below.
				return null;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				events.add("page " + (progress + 1) + (fromUser ? " by hand" : ""));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				events.add("start");
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				events.add("stop");
			}
		});
		// Max 11 gives progress 0 to 11, shown as pages 1 to 12.
		bar.setMax(11);
		show(bar);
		assertEquals("第1版", ((TextView) bar.findViewById(R.id.component_min_position)).getText().toString());
		assertEquals("", ((TextView) bar.findViewById(R.id.component_max_position)).getText().toString());

		SeekBar seek = bar.findViewById(R.id.component_page_bar);
		// Events from setup are cleared so only the calls below are compared.
		events.clear();
		bar.setProgress(4);
		// A progress set in code is reported with fromUser false, so it has no "by hand" suffix.
		assertEquals("page 5", events.get(0));
		// 32 px is the small thumb's width while the bar is at rest.
		assertEquals(32, seek.getThumb().getIntrinsicWidth());
		// While the finger is down the big pointer is shown; the small one comes back on release.
		float y = seek.getHeight() / 2f;
		// The touch starts at the right end of the track and moves 20 px beyond it, and progress
		// clamps to the max, page 12.
		float right = seek.getWidth() - seek.getPaddingRight();
		seek.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, right, y));
		seek.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, right + 20, y));
		assertEquals(48, seek.getThumb().getIntrinsicWidth());
		seek.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, right + 20, y));
		assertEquals(32, seek.getThumb().getIntrinsicWidth());
		// The order must be the set-in-code change, then start, the hand-made change and stop.
		assertEquals(Arrays.asList("page 5", "start", "page 12 by hand", "stop"), events);
	}

	@Test
	public void textProgressBarCaptionsItsProgress() {
		// The horizontal style gives the determinate bar that setMax and setProgress act on.
		NDTextProgressBar bar = new NDTextProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		bar.setProgress(42);
		show(bar);
		List<String> texts = new ArrayList<>();
		// This Canvas only records drawText calls, so the captured list is exactly the text the
		// bar drew.
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		bar.draw(canvas);
		bar.setText("下载中");
		bar.draw(canvas);
		// With no text set, the caption is progress over max as a percent (42 of 100 gives 42%);
		// text that is set replaces it.
		assertEquals(Arrays.asList("42%", "下载中"), texts);
	}

	@Test
	public void drawdownButtonListsItsItemsAndStartsThePickedOne() {
		List<DrawItem> items = Arrays.asList(
				new DrawItem(R.drawable.nd_news_btn, "新闻", "com.example.news", "com.example.news.Main"),
				new DrawItem(R.drawable.nd_read_btn, "阅读", "com.example.reader", "com.example.reader.Main"));
		// Two items, expected as the two rows of the popup list in this order.
		DrawdownButton button = new DrawdownButton(activity, items, R.drawable.head_icon_news);
		show(button);
		button.findViewById(R.id.drawdown_default_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(button.isShowing());
		// The popup is reached through the application shadow's latest PopupWindow, then its list
		// view.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.drop_down_listview);
		assertEquals(2, list.getChildCount());

		// Picking row 1 starts that item's activity class at once, but the popup stays open until
		// the main looper runs another 500 ms.
		list.getChildAt(1).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.reader.Main", started.getComponent().getClassName());
		assertTrue(button.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(button.isShowing());

		// The flag variant opens its shared list, which starts empty.
		DrawdownButton flag = new NDFlagDrawdownButton(activity, R.drawable.head_icon_news);
		show(flag);
		flag.findViewById(R.id.drawdown_default_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(flag.isShowing());
		list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.drop_down_listview);
		// getCount is used rather than getChildCount because an empty adapter lays out no rows.
		assertEquals(0, list.getCount());
	}

	@Test
	public void buttonsSwapTheirLookOnTouchAndClick() {
		// The attributes are built in code, and the toggle starts in its on state.
		AttrToggleButton toggle = new AttrToggleButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.drawableOn, "@drawable/setup_btn_toggle_click")
				.addAttribute(R.attr.drawableOff, "@drawable/setup_btn_toggle_normal")
				.addAttribute(R.attr.textOn, "开")
				.addAttribute(R.attr.textOff, "关").build());
		List<Boolean> checked = new ArrayList<>();
		toggle.setOnItemCheckedListiner(checked::add);
		assertTrue(toggle.isTurnOn());
		assertEquals("开", toggle.getText().toString());
		assertEquals(R.drawable.setup_btn_toggle_click, shadowOf(toggle.getBackground()).getCreatedFromResId());
		toggle.performClick();
		assertEquals("关", toggle.getText().toString());
		assertEquals(R.drawable.setup_btn_toggle_normal, shadowOf(toggle.getBackground()).getCreatedFromResId());
		// One click turns it off, swaps the text and the background, and reports false exactly
		// once.
		assertEquals(Arrays.asList(false), checked);
		// New labels leave the state as it is.
		toggle.setTextSelector("打开", "关闭");
		assertFalse(toggle.isTurnOn());
		assertEquals("关闭", toggle.getText().toString());
		// The two-label switch made in code has its labels, and turns off.
		ToggleButton tips = new ToggleButton(activity);
		tips.setTurnOn(false);
		assertFalse(tips.getTurnOn());

		// The image button shows its pressed bitmap only while the finger is down inside it.
		Bitmap normal = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Bitmap click = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		MyButtonView image = new MyButtonView(activity, normal, click);
		// Laid out at 40×40, so a move to x 60 is outside the bounds and x 30 is inside again.
		image.layout(0, 0, 40, 40);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 20, 20));
		assertSame(click, ((BitmapDrawable) image.getDrawable()).getBitmap());
		// Moving outside shows the normal bitmap, and moving back in shows the pressed one again.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 60, 20));
		assertSame(normal, ((BitmapDrawable) image.getDrawable()).getBitmap());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 30, 20));
		assertSame(click, ((BitmapDrawable) image.getDrawable()).getBitmap());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 30, 20));
		assertSame(normal, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
