/*
 * Opens MainPageActivity on the newest issue downloaded by Issues.newest and checks its cover
 * flow, seek bar, keys and section buttons. setUp creates a database helper, downloads the issue,
 * starts the activity with the issue's id and takes the CoverFlow from the first child of
 * index_backweather_layout. Cover textures exist only after the flow's renderer has run, so tests
 * call renderFrames, which plays the GL thread's part: the first call creates and sizes the
 * surface, later calls only draw. tearDown destroys the activity, closes the helper and stops the
 * server.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.ui.CoverAdapter;
import com.solderel.nddaily.ui.CoverFlow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import min3d.Shared;
import min3d.core.Object3d;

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
import org.robolectric.util.ReflectionHelpers;

/** The cover flow and the section buttons shown on the main page of a downloaded issue (20261212). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class MainPageActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	private MonthBooks issue;
	private List<BookPage> pages;
	private ActivityController<MainPageActivity> controller;
	private MainPageActivity activity;
	private CoverFlow flow;
	/**
	 * Whether the renderer has had its surface created; the instance renderFrames sets it after
	 * its first call.
	 */
	private boolean surfaceCreated;

	@Before
	public void setUp() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Releases leftover helpers, empties the card, starts the server and downloads the newest
		// issue in full.
		issue = Issues.newest(helper, tmp.newFolder());
		pages = NDDailyBusiness.getInstance().queryPageBook(issue.getId());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class);
		intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", issue.getId());
		controller = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		activity = controller.get();
		// The flow is taken as the layout's first child, the same place the API-10 test checks
		// again after a resume.
		flow = (CoverFlow) ((ViewGroup) activity.findViewById(R.id.index_backweather_layout)).getChildAt(0);
		// Lets work that the activity posted during setup run before any test starts.
		idle(500);
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		helper.close();
		StandIn.stop();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void renderFrames(int frames) {
		renderFrames(flow, !surfaceCreated, frames);
		surfaceCreated = true;
	}

	/** What GLSurfaceView's GL thread does: create and size a new surface, then draw frames. */
	static void renderFrames(CoverFlow flow, boolean newSurface, int frames) {
		// Read by reflection from the private mRenderer field; the renderer is then driven
		// directly with null GL arguments.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(flow, "mRenderer");
		if (newSurface) {
			renderer.onSurfaceCreated(null, null);
			// The surface is sized to the flow's laid-out width and height.
			renderer.onSurfaceChanged(null, flow.getWidth(), flow.getHeight());
		}
		for (int i = 0; i < frames; i++) {
			renderer.onDrawFrame(null);
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Recycled after dispatch because obtain takes the event from a pool.
		event.recycle();
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String popupTitle() {
		// The popup title is the first child of popup_cover_title_layout, read as a TextView.
		return ((TextView) ((ViewGroup) activity.findViewById(R.id.popup_cover_title_layout)).getChildAt(0)).getText().toString();
	}

	@Test
	public void coverFlowShowsTheIssueCoversAsTextures() {
		// After three frames, each of the three covers must be registered in the texture manager
		// under its adapter key.
		renderFrames(3);

		assertEquals(3, flow.getCount());
		for (int i = 0; i < 3; i++) {
			String key = flow.getAdapter().getItemKey(i);
			assertNotNull(key);
			assertTrue(Shared.textureManager().contains(key));
		}
		assertEquals(0, flow.getSelectedItemPosition());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup_cover_title_layout).getVisibility());
		// Position 0 shows this fixed label, while other positions show their page's
		// hori_cover_title.
		assertEquals("封面", popupTitle());
	}

	@Test
	public void seekBarMovesTheFlowAndATapOnTheCentredCoverOpensItsPage() {
		renderFrames(3);
		SeekBar seekBar = activity.findViewById(R.id.seekbar_cover_navigator);
		assertEquals(20, seekBar.getMax());

		// Down and up at the bar's right edge (width - 1) move it to its maximum, progress 20,
		// which selects the last of the three covers, position 2.
		touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, seekBar.getHeight() / 2f);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, seekBar.getHeight() / 2f);
		// The looper step and one more frame let the flow move to the chosen cover.
		idle(100);
		renderFrames(1);

		assertEquals(20, seekBar.getProgress());
		assertEquals(2, flow.getSelectedItemPosition());
		assertEquals(pages.get(2).getHori_cover_title(), popupTitle());

		// A tap at the flow's centre hits the centred cover; it must open that page with both ids
		// and finish the main page.
		touch(flow, MotionEvent.ACTION_DOWN, flow.getWidth() / 2f, flow.getHeight() / 2f);
		touch(flow, MotionEvent.ACTION_UP, flow.getWidth() / 2f, flow.getHeight() / 2f);

		Intent started = nextStarted();
		assertEquals(BookPageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(pages.get(2).getId(), started.getIntExtra("_INTENT_ARGUMENT_BOOK_PAGE_ID", -1));
		assertEquals(issue.getId(), started.getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void belowApi11AnotherResumeKeepsTheCoverFlowShown() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static field shared by every test in the JVM, so it is restored in finally
		// even if resume throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			// Another pause and resume under API level 10 must not replace the cover flow view.
			controller.pause().resume();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}

		assertSame(flow, ((ViewGroup) activity.findViewById(R.id.index_backweather_layout)).getChildAt(0));
	}

	@Test
	public void enterOnTheSeekBarOpensTheSelectedCover() throws InterruptedException {
		renderFrames(3);
		// Enter goes to the seek bar, which now holds focus.
		activity.findViewById(R.id.seekbar_cover_navigator).requestFocus();
		// The seek bar ignores keys within 500 ms (real time) of the last one, or of its creation.
		Thread.sleep(600);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		// With nothing moved, Enter opens the page at selected position 0.
		assertEquals(pages.get(0).getId(), nextStarted().getIntExtra("_INTENT_ARGUMENT_BOOK_PAGE_ID", -1));
	}

	@Test
	public void onlySectionsOfTheIssueHaveTheirButtonShown() {
		// Buttons show only for sections the issue lists; the image and wenhua buttons stay GONE.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_btn_cover).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_btn_comment).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_btn_yaowen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.nav_btn_image).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.nav_btn_wenhua).getVisibility());
	}

	@Test
	public void aNewAdapterMapsACachedCoverTextureAsTheFirstDid() {
		renderFrames(3);
		// pageCaches maps a position to the Object3d that the flow built for it; position 1 is
		// read after rendering.
		Object3d shown = ((Map<Integer, Object3d>) ReflectionHelpers.getField(flow, "pageCaches")).get(1);

		// A second CoverAdapter over the activity's coverPageList builds position 1 anew while its
		// texture is already cached.
		Object3d again = new CoverAdapter(activity, (List<BookPage>) ReflectionHelpers.getField(activity, "coverPageList")).getObject3d(1);

		// The first four UV pairs must match exactly, with delta 0.
		for (int i = 0; i < 4; i++) {
			assertEquals(shown.uvs().getAsUv(i).u, again.uvs().getAsUv(i).u, 0f);
			assertEquals(shown.uvs().getAsUv(i).v, again.uvs().getAsUv(i).v, 0f);
		}
	}

	@Test
	public void aFlowWithNoCoversSelectsPositionZero() {
		// With an empty adapter, setSelection(0) must neither fail nor leave position 0.
		flow.setAdapter(new CoverAdapter(activity, new ArrayList<BookPage>()));

		flow.setSelection(0);

		assertEquals(0, flow.getSelectedItemPosition());
	}

	@Test
	public void aDragWhosePressFellAboveTheFlowIsIgnored() {
		renderFrames(3);

		touch(flow, MotionEvent.ACTION_DOWN, flow.getWidth() / 2f, 50); // above the touch area
		// The move and release would make a leftward drag; idling 2 s lets any fling settle before
		// the position is read.
		touch(flow, MotionEvent.ACTION_MOVE, flow.getWidth() / 4f, flow.getHeight() / 2f);
		touch(flow, MotionEvent.ACTION_UP, flow.getWidth() / 4f, flow.getHeight() / 2f);
		idle(2000);

		assertEquals(0, flow.getSelectedItemPosition());
	}
}
