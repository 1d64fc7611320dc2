/*
 * A progress dialog that closes itself after a wait. Each show starts a background thread that
 * sleeps for dialogLoadingMaxTime. If that same showing is still up when the thread wakes, it
 * posts message 0 to a Handler, which runs the NDDialogListener, and then dismisses the dialog.
 * The Handler belongs to the thread that built the dialog, so the listener runs there.
 */
package com.velririx.android.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

public class NDTimeoutProgressDialog extends ProgressDialog {

    private Context mContext = null;
    private NDDialogListener timeoutListener = null;
    /**
     * Static, so setDialogLoadingMaxTime changes the timeout for every instance; the value is in
     * milliseconds, 30000 being 30 seconds.
     */
    public static long dialogLoadingMaxTime = 30000;// 默认等待30s

    private Button progressBtnClose;
    /** Counts the showings, so a timer thread only closes the showing that started it. */
    private volatile int showings;
    /**
     * Built on the creating thread's Looper, so that thread must have one; what 0 is the only case
     * handled.
     */
    private Handler ndProgressDialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:

                    if (timeoutListener != null) {
                        timeoutListener.handleLoadingTimeOut();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    public NDTimeoutProgressDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public NDTimeoutProgressDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    public NDTimeoutProgressDialog(Context context, NDDialogListener timeoutListener) {
        super(context);
        this.mContext = context;
        this.timeoutListener = timeoutListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void dismiss() {
        // Skips closing when the dialog is not showing, so a dismiss after the dialog is already
        // closed does nothing.
        if (this.isShowing())
            super.dismiss();
    }

    public void setMessage(CharSequence message) {
        super.setMessage(message);
    }

    /**
     * Resolves the resource id through the context stored at construction.
     */
    public void setMessage(int messageResId) {
        this.setMessage(this.mContext.getString(messageResId));
    }

    public void show() {
        super.show();
        // Incremented after super.show. For example, after a first and a second show, the first
        // thread sees showings equal to 2 against its captured 1.
        final int showing = ++showings;

        // Each show starts a new timer thread; one from an earlier show finds a later showing and
        // leaves it alone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt ends the sleep early, and the timeout check below still runs.
                    Thread.sleep(dialogLoadingMaxTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //读取时间超过预计时间，则通知超时并关闭对话框
                if (showing == showings && NDTimeoutProgressDialog.this.isShowing()) {
                    if (timeoutListener != null) {
                        ndProgressDialogHandler.sendEmptyMessage(0);
                    }
                    NDTimeoutProgressDialog.this.dismiss();
                }
            }
        }).start();
    }

    /**
     * An instance method that writes the static field, so it affects the next show of any
     * instance; timers already sleeping keep the value they started with.
     */
    public void setDialogLoadingMaxTime(long dialogLoadingMaxTime) {
        NDTimeoutProgressDialog.dialogLoadingMaxTime = dialogLoadingMaxTime;
    }
}
