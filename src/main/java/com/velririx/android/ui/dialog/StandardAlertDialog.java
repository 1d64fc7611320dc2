/*
 * A dialog built through the nested Builder, which collects a title, a message or custom content
 * view, and up to two buttons with DialogInterface listeners. create then inflates
 * standard_alertdialog and fills it. Each part left null is hidden: without a title the plain
 * style is picked and the title view hidden, and a missing button text hides that button, plus the
 * spacer for the negative one. A message takes the body; otherwise a content view replaces
 * everything in standard_root_layout. A positive click calls its listener and then dismisses; a
 * negative click calls its listener and then cancels.
 */
package com.velririx.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velririx.android.R;

/**
 * 标准对话框
 *
 */
public class StandardAlertDialog extends Dialog {
    public StandardAlertDialog(Context context) {
        super(context);
    }

    public StandardAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds values until create, and each create builds a new dialog from the fields as they are
     * at that moment.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        /**
         * The click handlers read these listeners through the Builder at click time, so setting a
         * new listener after create changes the one the built dialog calls.
         */
        DialogInterface.OnClickListener
                positiveButtonClickListener;
        DialogInterface.OnClickListener
                negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         *
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         *
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the cast to String fails with ClassCastException
            // if the resource holds styled text; the same holds for every id overload.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         * If a message is set, the contentView is not
         * added to the Dialog...
         *
         * @param v
         * @return
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         *
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public StandardAlertDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final StandardAlertDialog dialog = new StandardAlertDialog(context, title != null ? R.style.standard_dialog_title_style : R.style.standard_dialog_style);
            // Inflated without a parent and then added at full width and height; the theme chosen
            // above depends only on whether a title is set.
            View layout = inflater.inflate(R.layout.standard_alertdialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // set the dialog title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.standard_alertdialog_title)).setText(title);
            } else {
                ((TextView) layout.findViewById(R.id.standard_alertdialog_title)).setVisibility(View.GONE);
            }
            // set the confirm button
            Button positiveButton = ((Button) layout.findViewById(R.id.standard_alertdialog_positiveButton));
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                positiveButton.requestFocus();
                // With or without a listener, the positive button closes the dialog.
                positiveButton
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (positiveButtonClickListener != null) {
                                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                // if no confirm button just set the visibility to GONE
                positiveButton.setVisibility(View.GONE);
            }
            // set the cancel button
            Button negativeButton = ((Button) layout.findViewById(R.id.standard_alertdialog_negativeButton));
            // The negative button cancels rather than dismisses, so a cancel listener on the
            // dialog runs for this button but not for the positive one.
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.cancel();
                    }
                });
            } else {
                //remove the sencond button
                layout.findViewById(R.id.standard_alertdialog_space).setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.standard_alertdialog_message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.standard_root_layout))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.standard_root_layout))
                        .addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The dialog is returned unshown. When both message and content view are null, the
            // message area stays as inflated.
            return dialog;
        }
    }
}
