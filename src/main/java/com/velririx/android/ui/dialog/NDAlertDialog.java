/*
 * Wraps a plain Dialog, styled nd_alertDialog, around the nd_alert_dialog layout, showing an
 * optional icon, a title, a message and two buttons. Each constructor stores its values and then
 * calls initAlertDialog, which inflates the layout, fills it and wires the buttons. After that,
 * each setter updates both the stored field and the live view. show and dismiss act on the inner
 * Dialog. A window size is applied only once a width or height above zero is given.
 */
package com.velririx.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velririx.android.R;
import com.velririx.android.util.StringUtil;

public class NDAlertDialog {

    private Context mContext = null;
    private Resources mResources = null;

    private Integer mDialogWidth = null;
    private Integer mDialogHeight = null;

    private Integer mIcon = null;
    private String mTitle;
    private String mMessage;

    private String mPositiveButtonText;
    private String mNegativeButtonText;

    private View.OnClickListener mPositiveListener = null;
    private View.OnClickListener mNegativeListener = null;

    private View contentView;
    private TextView alertTitleView = null;
    private ImageView alertIconView = null;
    private TextView alertMessageView = null;
    private Button positiveBtn = null;
    private Button negativeBtn = null;

    /**
     * The wrapped Dialog is created in initAlertDialog, so it is non-null once either constructor
     * returns.
     */
    private Dialog ndAlertDialog = null;

    /**
     * Leaves every text, the icon and both listeners null; values come later through the setters.
     */
    public NDAlertDialog(Context context) {
        super();
        this.mContext = context;
        mResources = mContext.getResources();

        initAlertDialog();
    }

    public NDAlertDialog(Context context, Integer icon, String title, String message,
                         String positiveButtonText, String negativeButtonText,
                         View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        super();
        this.mContext = context;
        mResources = mContext.getResources();

        this.mIcon = icon;
        this.mTitle = title;
        this.mMessage = message;
        this.mPositiveButtonText = positiveButtonText;
        this.mNegativeButtonText = negativeButtonText;
        this.mPositiveListener = positiveListener;
        this.mNegativeListener = negativeListener;

        initAlertDialog();
    }

    /**
     *
     * @Description: 初始化提示框
     */
    public void initAlertDialog() {
        // Each call builds a new Dialog and view from the stored fields, replacing the previous
        // ones.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ndAlertDialog = new Dialog(mContext, R.style.nd_alertDialog);

        //title
        contentView = inflater.inflate(R.layout.nd_alert_dialog, null);
        alertTitleView = (TextView) contentView.findViewById(R.id.alertTitle);
        alertTitleView.setText(StringUtil.toString(mTitle));

        //icon
        alertIconView = (ImageView) contentView.findViewById(R.id.icon);
        // With no icon given, no background is set and the layout's own icon view stays as
        // inflated.
        if (mIcon != null) {
            alertIconView.setBackgroundResource(mIcon);
        }

        //message
        alertMessageView = (TextView) contentView
                .findViewById(R.id.alert_message);
        alertMessageView.setText(StringUtil.toString(mMessage));

        //postiveButton
        positiveBtn = ((Button) contentView
                .findViewById(R.id.positive_btn));
        positiveBtn.setText(StringUtil.toString(mPositiveButtonText));
        // Without a listener the button gets no click handler here, so pressing it neither closes
        // the dialog nor calls back.
        if (mPositiveListener != null) {
            positiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Here the dialog closes before the listener runs, while the setters install
                    // the opposite order, listener first.
                    dismiss();
                    mPositiveListener.onClick(v);
                }
            });
        }

        //negativeButton
        negativeBtn = ((Button) contentView
                .findViewById(R.id.negative_btn));
        negativeBtn.setText(StringUtil.toString(mNegativeButtonText));
        if (mNegativeListener != null) {
            negativeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    mNegativeListener.onClick(v);
                }
            });
        }

        // The view is added at full width with its height wrapped to the content.
        ndAlertDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Neither constructor gives a size, so this has no effect until setDialogSize; it lets a
        // rebuilt dialog keep a size set earlier.
        updateDialogSize();
    }

    public void show() {
        if (ndAlertDialog != null) {
            ndAlertDialog.show();
        }
    }

    public void dismiss() {
        if (ndAlertDialog != null) {
            ndAlertDialog.dismiss();
        }
    }

    /**
     *
     * @Description: 设置消息
     * @param message
     */
    public void setMessage(String message) {
        // The field is kept in step with the view so that a rebuild through initAlertDialog shows
        // the same text.
        this.mMessage = message;
        if (alertMessageView != null) {
            alertMessageView.setText(StringUtil
                    .toString(mMessage));
        }
    }

    /**
     *
     * @Description: 设置消息
     * @param messageId
     */
    public void setMessage(int messageId) {
        if (mResources == null) {
            mResources = mContext.getResources();
        }
        // Resolves the string id through the context's resources, then takes the String path.
        setMessage(mResources.getString(messageId));
    }

    /**
     *
     * @Description: 设置title
     * @param title
     */
    public void setTitle(String title) {
        this.mTitle = title;
        if (alertTitleView != null) {
            alertTitleView.setText(StringUtil.toString(mTitle));
        }
    }

    /**
     *
     * @Description: 设置title
     * @param titleId
     */
    public void setTitle(int titleId) {
        if (mResources == null) {
            mResources = mContext.getResources();
        }
        setTitle(mResources.getString(titleId));
    }

    /**
     *
     * @Description: 设置图标
     * @param iconId
     */
    public void setIcon(int iconId) {
        this.mIcon = iconId;
        // mIcon was just boxed from an int, so it is never null here, and the check only guards
        // the view.
        if (alertIconView != null && mIcon != null) {
            alertIconView.setBackgroundResource(iconId);
        }
    }

    /**
     *
     * @Description: 设置“确定”按钮
     * @param positiveButtonTextId
     * @param positiveListener
     */
    public void setPositiveButton(int positiveButtonTextId, View.OnClickListener positiveListener) {
        if (mResources == null) {
            mResources = mContext.getResources();
        }
        setPositiveButton(mResources.getString(positiveButtonTextId),
                positiveListener);
    }

    /**
     *
     * @Description: 设置“确定”按钮
     * @param positiveButtonText
     * @param positiveListener
     */
    public void setPositiveButton(String positiveButtonText, final View.OnClickListener positiveListener) {
        this.mPositiveButtonText = positiveButtonText;
        // The listener must be non-null, because the click handler below calls it without a check.
        this.mPositiveListener = positiveListener;
        if (positiveBtn != null) {
            positiveBtn.setText(StringUtil.toString(mPositiveButtonText));
            positiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The caller's listener runs first, and then the dialog closes.
                    mPositiveListener.onClick(v);
                    dismiss();
                }
            });
        }
    }

    /**
     *
     * @Description: 设置“取消”按钮
     * @param negativeButtonTextId
     * @param negativeListener
     */
    public void setNegativeButton(int negativeButtonTextId, final View.OnClickListener negativeListener) {
        if (mResources == null) {
            mResources = mContext.getResources();
        }
        // The caller's listener is wrapped in one that also dismisses, and the String overload
        // dismisses again, so a click runs the listener and then dismiss twice.
        setNegativeButton(mResources.getString(negativeButtonTextId),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        negativeListener.onClick(v);
                        dismiss();
                    }
                });
    }

    /**
     *
     * @Description: 设置“取消”按钮
     * @param negativeButtonText
     * @param negativeListener
     */
    public void setNegativeButton(String negativeButtonText, final View.OnClickListener negativeListener) {
        this.mNegativeButtonText = negativeButtonText;
        this.mNegativeListener = negativeListener;
        if (negativeBtn != null) {
            negativeBtn.setText(StringUtil.toString(mNegativeButtonText));
            negativeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mNegativeListener.onClick(v);
                    dismiss();
                }
            });
        }
    }

    /**
     *
     * @Description: 外部设置提示框的大小
     * @param dialogWidth
     * @param dialogHeight
     */
    public void setDialogSize(Integer dialogWidth, Integer dialogHeight) {
        // A null or non-positive value leaves that dimension unchanged; for example, (600, null)
        // sets the window width to 600 pixels and keeps the current height.
        mDialogWidth = dialogWidth;
        mDialogHeight = dialogHeight;
        updateDialogSize();
    }

    /**
     *
     * @Description: 应用设置提示框的大小
     */
    private void updateDialogSize() {
        // Nothing changes unless at least one dimension is above zero, so setDialogSize(0, 0) also
        // leaves alpha and dim untouched.
        if (ndAlertDialog != null
                && ((mDialogWidth != null && mDialogWidth > 0) || (mDialogHeight != null && mDialogHeight > 0))) {
            WindowManager.LayoutParams dialogParams = ndAlertDialog
                    .getWindow().getAttributes();
            if (mDialogWidth != null && mDialogWidth > 0) {
                dialogParams.width = mDialogWidth;
            }
            if (mDialogHeight != null && mDialogHeight > 0) {
                dialogParams.height = mDialogHeight;
            }
            // Applied only together with a custom size: the whole window is drawn at 60% opacity
            // and the screen behind it is dimmed by 30%.
            dialogParams.alpha = 0.6f;
            dialogParams.dimAmount = 0.3f;
            ndAlertDialog.getWindow().setAttributes(dialogParams);
            ndAlertDialog.getWindow().setGravity(Gravity.CENTER);
        }
    }
}
