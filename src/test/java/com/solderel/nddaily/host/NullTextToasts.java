package com.solderel.nddaily.host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test support: Android makes a text toast whose text is null (NDToast makes its toast so, then
 * sets a view of its own); Robolectric's toast refuses a null text. Set for every test in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class NullTextToasts extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// A null text becomes an empty one, which Robolectric's toast accepts; NDToast sets its
		// own view afterwards.
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
