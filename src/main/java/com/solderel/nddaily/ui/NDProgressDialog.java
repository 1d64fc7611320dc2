/*
 * A progress dialog with no title bar, built from dialog_progress_layout, that shows a message and
 * a close button which cancels the dialog. The message can be set at any time: setMessage stores
 * it in mMessage, and onCreate applies the stored value once the layout exists. After that,
 * setMessage also writes straight to the TextView.
 */
package com.solderel.nddaily.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solderel.nddaily.R;

/**
 * 
 * @Description: <p>自定义加载Dialog</p>
 * 
 */
public class NDProgressDialog extends Dialog {

	/**
	 * Holds the message so a value set before onCreate can still be shown once the layout is
	 * inflated.
	 */
	private CharSequence mMessage;
	private TextView mMessageText;
	private Button progress_btn_close;

	public NDProgressDialog(Context context) {
		super(context);
	}

	public NDProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	protected NDProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		super.onCreate(savedInstanceState);
		// Must come before any content is set on the window, because Android rejects feature
		// requests after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();

		View dialogDisplay = inflater
				.inflate(R.layout.dialog_progress_layout, null);
		window.setContentView(dialogDisplay);
		mMessageText = (TextView) dialogDisplay.findViewById(R.id.progress_msg_text);
		
		progress_btn_close = (Button) dialogDisplay.findViewById(R.id.progress_btn_close);
		
		// Only a message stored by an earlier setMessage call is applied here; otherwise the
		// layout's own text stays.
		if (mMessage != null) {
			mMessageText.setText(mMessage);
		}
		progress_btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss(), so an OnCancelListener given to the protected
				// constructor is also notified before the dialog closes.
				cancel();
			}
		});
		
	}

	public void setView(View view) {
		Window window = getWindow();
		window.setContentView(view);
	}

	public void setMessage(CharSequence message) {
		mMessage = message;
		// Before onCreate the TextView is still null, so the message is only stored and onCreate
		// applies it later.
		if (mMessageText != null) {
			mMessageText.setText(message);
			mMessageText.postInvalidate();
		}
	}
}
