/*
 * Opens the main page twice over the same issue, deleting the third page's horizontal cover image
 * between the two opens. It then checks that the second cover flow gives that cover an item key
 * different from those of covers 0 and 1. Native graphics mode makes the deleted file really fail
 * to decode. The first controller is destroyed inside the test, so tearDown destroys only the
 * second one before closing the database helper.
 */
package com.solderel.nddaily;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.ui.CoverFlow;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cover flow's textures when the main page is opened again; real image decoding (native
 * graphics), so that a missing cover image decodes to nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTexturesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	private ActivityController<MainPageActivity> controller;

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		helper.close();
		StandIn.stop();
	}

	/** A main page over the issue, with the frames that its GL thread would draw first. */
	private CoverFlow open(MonthBooks issue) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class);
		intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", issue.getId());
		controller = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		// The cover flow is taken as the first child of that layout.
		CoverFlow flow = (CoverFlow) ((ViewGroup) controller.get().findViewById(R.id.index_backweather_layout)).getChildAt(0);
		// 500 ms of looper time pass before the frames are rendered through MainPageActivityTest's
		// helper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		MainPageActivityTest.renderFrames(flow, true, 3);
		return flow;
	}

	@Test
	public void aCoverWhoseImageIsMissingGetsNoOtherCoversTextureInTheNextFlow() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		MonthBooks issue = Issues.newest(helper, tmp.newFolder());
		// The path is read before the first open, while the file still exists and its cover can
		// load once.
		File third = new File(NDDailyBusiness.getInstance().queryPageBook(issue.getId()).get(2).getHori_cover_local_path());
		open(issue);
		// The first activity is destroyed before the file is deleted, so the second open starts
		// from what it leaves behind.
		controller.pause().stop().destroy();
		third.delete();

		CoverFlow flow = open(issue);

		// Only indices 0 and 1 are compared with the key of index 2, the cover whose image is
		// gone.
		for (int i = 0; i < 2; i++) {
			assertNotEquals(flow.getAdapter().getItemKey(i), flow.getAdapter().getItemKey(2));
		}
	}
}
