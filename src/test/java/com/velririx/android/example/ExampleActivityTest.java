package com.velririx.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.velririx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the README's library example. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

	@Test
	public void pickingAPageAndGoingBackToTheFirst() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.findViewById(R.id.nav_bottom_content_layout), activity.pages.getParent().getParent());
		activity.pages.setProgress(6);
		assertEquals("第7版", activity.page.getText().toString());

		activity.first.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.positive_btn).performClick();
		assertFalse(ask.isShowing());
		assertEquals("第1版", activity.page.getText().toString());
	}
}
