/*
 * A process-wide singleton that shows one progress dialog at a time, built from
 * progress_dialog_layout with a message and a close button. init must supply a Context first;
 * otherwise UninitException is thrown inside the try and only printed. Showing a new dialog
 * dismisses a visible one, and dismiss cancels and clears the reference that isDismiss checks.
 * Both calls do nothing while an Activity context is finishing.
 */
package com.velririx.android.ui.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velririx.android.R;
import com.velririx.android.util.UninitException;

/**
 * 进度条管理器
 *
 */
public class ProgressDlgManager {
	/**
	 * Shared with ProgressMessageManager; whichever factory runs first decides which class fills
	 * it.
	 */
	protected static ProgressDlgManager instance;
	protected static final Object LOCK = new Object();
	/**
	 * Set by init; every dialog is built on this Context.
	 */
	Context mContext;



	ProgressDlgManager()  {
	}

	public static ProgressDlgManager getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new ProgressDlgManager();
			}
			return instance;
		}
	}

	public void init(Context context)  {
		mContext = context;
	}
	public void showProcessDialog(String message)  {
		showProcessDialog(message, true);
	}

	/**
	 * With enableCancel false the dialog cannot be cancelled by back and the close button is
	 * hidden.
	 */
	public void showProcessDialog(String message, boolean enableCancel)  {
		try {
			if (mContext instanceof Activity) {
				Activity activity = (Activity) mContext;
				if (activity.isFinishing()) {
					return;
				}
			}
			if (mContext == null) {
				throw new UninitException();
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View layout = inflater.inflate(R.layout.progress_dialog_layout, null);
			final TextView messageText = (TextView) layout.findViewById(R.id.progress_msg_text);
			final Button progress_btn_close = (Button) layout.findViewById(R.id.progress_btn_close);
			if (message != null) {
				messageText.setText(message);
			}
			progress_btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancels whatever dialog the field holds when clicked, which is the latest
					// one shown.
					if (progressDialog != null)
						progressDialog.cancel();
				}
			});
			progressDialog = new AlertDialog.Builder(mContext).create();
			progressDialog.show();
			progressDialog.setContentView(layout);
			if (!enableCancel) {
				progressDialog.setCancelable(false);
				progress_btn_close.setVisibility(Button.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Dialog progressDialog;



	public void show() {
		if (progressDialog != null)
			progressDialog.show();
	}

	public Dialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * True only before any show or after dismiss cleared the field; a dialog cancelled by back or
	 * the close button still leaves it non-null.
	 */
	public boolean isDismiss() {
		return progressDialog == null;
	}

	public void dismiss() {
		try {
			if (mContext instanceof Activity) {
				Activity activity = (Activity) mContext;
				if (activity.isFinishing()) {
					return;
				}
			}
			// A dialog that exists but is not showing keeps its reference, so isDismiss stays
			// false.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches only to the current dialog, so call it after showProcessDialog; a later dialog does
	 * not inherit it.
	 */
	public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
		if (progressDialog != null) {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelListener.onCancel(dialog);
				}
			});
		}
	}


}
