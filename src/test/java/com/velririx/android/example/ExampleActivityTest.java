/*
 * Launches ExampleActivity under Robolectric and uses it as a user would. It checks that the page
 * bar sits inside the navigation bar's content area, taps the bar at page 7's position, then
 * confirms the dialog to return to page 1. A global-layout counter confirms that the tap causes
 * exactly one layout pass.
 */
package com.velririx.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import com.velririx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the README's library example. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

	/**
	 * A down and an up at the same time and x, at mid-height, give the seek bar a tap with no
	 * drag.
	 */
	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void pickingAPageAndGoingBackToTheFirst() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The page bar's parent is the example's column, and the column's parent must be the
		// toolbar's content layout.
		assertSame(activity.findViewById(R.id.nav_bottom_content_layout), activity.pages.getParent().getParent());
		int[] layouts = new int[1];
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
		SeekBar bar = activity.findViewById(R.id.component_page_bar);
		// x is the left padding plus 6/11 of the track; with max 11 that lands on progress 6,
		// shown as page 7.
		tap(bar, bar.getPaddingLeft() + 6f / 11 * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
		assertEquals("第7版", activity.page.getText().toString());
		// The tap lays the screen out once; the frames after it run no more layouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, layouts[0]);

		activity.first.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The positive button's handler sets progress to 0, and the dialog must close after the
		// click.
		ask.findViewById(R.id.positive_btn).performClick();
		assertFalse(ask.isShowing());
		assertEquals("第1版", activity.page.getText().toString());
	}
}
