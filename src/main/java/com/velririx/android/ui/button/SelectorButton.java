package com.velririx.android.ui.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

/**
 * Button whose background shows the click image while pressed and the normal image otherwise;
 * its size is the size of the images.
 */
public class SelectorButton extends ImageView {

	public SelectorButton(Context context) {
		super(context);
	}

	public void setBackground(Bitmap normal, Bitmap click) {
		// Both bitmaps get the view's resources, so they are scaled for the display density.
		setBackground(new BitmapDrawable(getResources(), normal), new BitmapDrawable(getResources(), click));
	}

	public void setBackground(int normalResId, int clickResId) {
		setBackground(getResources().getDrawable(normalResId), getResources().getDrawable(clickResId));
	}

	private void setBackground(Drawable normal, Drawable click) {
		StateListDrawable selector = new StateListDrawable();
		// The pressed state must be added first: StateListDrawable takes the first matching state
		// set, and the empty set matches every state.
		selector.addState(new int[] { android.R.attr.state_pressed }, click);
		selector.addState(new int[0], normal);
		setBackgroundDrawable(selector);
	}
}
