/*
 * A progress dialog that replaces AlertDialog's content with dialog_progress_layout, which holds a
 * message text and a close button that cancels the dialog. The message and the cancel flag may be
 * set before or after onCreate: the fields hold them until the views exist, and onCreate applies
 * them. Hiding the close button is one-way, since setting the flag back to true later does not
 * show it again.
 */
package com.velririx.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velririx.android.R;

public class NDProgressDialog extends AlertDialog {

    private TextView mMessageText;
    private CharSequence mMessage;
    private Button progress_btn_close;
    /**
     * True keeps the close button and false hides it; the button is shown by default.
     */
    private boolean cancelabled = true;

    public NDProgressDialog(Context context) {
        super(context);
    }

    public NDProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    protected NDProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        View view = inflater.inflate(R.layout.dialog_progress_layout, null);
        // The custom view replaces the window content, so AlertDialog's own message area is never
        // visible and mMessage carries the text instead.
        window.setContentView(view);

        mMessageText = (TextView) view.findViewById(R.id.progress_msg_text);
        progress_btn_close = (Button) view.findViewById(R.id.progress_btn_close);

        if (mMessage != null) {
            if (mMessageText != null) {
                mMessageText.setText(mMessage);
            }
        }

        //如果关闭，则隐藏取消按钮
        if (!cancelabled) {
            progress_btn_close.setVisibility(View.GONE);
        }

        // Calls cancel rather than dismiss, so any OnCancelListener set on the dialog runs.
        progress_btn_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void setView(View view) {
        super.setView(view);
        Window window = getWindow();
        // 设置自定义视图，并设置布局的空间大小
        window.setContentView(view);
    }

    public void setMessage(CharSequence message) {
        // Also passes the text to AlertDialog, and keeps it in mMessage so onCreate can apply it
        // when the text view does not exist yet.
        super.setMessage(message);
        mMessage = message;
        if (mMessageText != null) {
            mMessageText.setText(message);
        }
    }

    /**
     * 设置是否可取消对话框
     *
     * @param disabled
     */
    public void setDisabledCanceled(boolean disabled) {
        // Passing true keeps the button, and passing false hides it at once if the view exists, or
        // later in onCreate.
        cancelabled = disabled;
        if (!cancelabled) {
            if (progress_btn_close != null) {
                //如果关闭，则隐藏取消按钮
                progress_btn_close.setVisibility(View.GONE);
            }
        }
    }

    private void show(CharSequence message) {
        setMessage(message);
        show();
    }
}
