package com.velririx.android.ui.tip;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velririx.android.R;

/**
 * Shows the tips of a new version (version_tips_dialog). The affirm button cancels the dialog,
 * as the back key does, so the owner's OnCancelListener runs in both cases.
 */
public class VersionTipsDialog extends Dialog {

	/**
	 * tips is shown as given; a null tips shows empty text.
	 */
	public VersionTipsDialog(Context context, CharSequence tips) {
		super(context);
		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.version_tips_dialog);
		((TextView) findViewById(R.id.version_tips_content)).setText(tips);
		findViewById(R.id.version_tips_affirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
