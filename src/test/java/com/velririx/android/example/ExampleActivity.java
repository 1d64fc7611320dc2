package com.velririx.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velririx.android.ui.AppNavigationToolBar;
import com.velririx.android.ui.button.ND_button;
import com.velririx.android.ui.dialog.NDAlertDialog;
import com.velririx.android.ui.progress.PageSeekBar;

/**
 * An example, not part of the app: a screen of its own built from the library's controls. The
 * navigation bar heads it; a page bar picks one of 12 pages; a button asks, in an alert dialog,
 * whether to go back to the first page.
 */
public class ExampleActivity extends Activity {

	PageSeekBar pages;
	TextView page;
	ND_button first;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new TextView(this);
		pages = new PageSeekBar(this);
		// Progress runs from 0 to 11, which gives 12 pages. The shown page is progress + 1.
		pages.setMax(11);
		pages.setOnPageChangeListener(new PageSeekBar.OnPageChangeListener() {
			public String getMinPositionMessage() {
				return "1";
			}

			public String getMaxPositionMessage() {
				return "12";
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// For example, progress 6 shows page 7.
				page.setText("第" + (progress + 1) + "版");
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		first = new ND_button(this);
		first.setText("回到首版");
		// The positive button sets progress 0, which fires onProgressChanged and shows page 1. The
		// negative button does nothing.
		first.setOnClickListener(v -> new NDAlertDialog(this, null, "提示", "回到第1版?", "确定", "取消",
				ok -> pages.setProgress(0), no -> { }).show());

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(page);
		column.addView(pages);
		column.addView(first);
		// Views added to the bar are moved into its content area, not stacked over its head bar.
		AppNavigationToolBar bar = new AppNavigationToolBar(this);
		bar.addView(column); // placed under the head bar
		setContentView(bar);
	}
}
