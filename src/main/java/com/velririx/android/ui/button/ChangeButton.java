/*
 * A row with a label, a text button that switches to the off layout after a yes/no confirmation,
 * and a 200 px arrow button that asks to switch on. setDefault decides which of these show, along
 * with an optional external direction image. The optional Change callback, set through the
 * two-argument setDefault, lets the caller act on each switch. Until setDefault is first called,
 * only the label and the arrow button are visible.
 */
package com.velririx.android.ui.button;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velririx.android.R;
import com.velririx.android.util.Log;

public class ChangeButton extends LinearLayout implements ChangeButtonListener
{
	private Button onButton;
	private Button offButton;
	private TextView textView;
	ImageView directionImg;

	public ChangeButton(final Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same parameters, with a 20 px right margin, are shared by the label and the text
		// button.
		layoutParams.setMargins(0, 0, 20, 0);
		textView = new TextView(context);
		textView.setText("");
		textView.setTextSize(18f);
		textView.setTextColor(Color.parseColor("#000000"));

		ChangeButton.this.addView(textView, layoutParams);

		onButton = new Button(context);
		onButton.setText("解绑");
		onButton.setBackgroundResource(R.drawable.login_btn_selector);

		ChangeButton.this.addView(onButton, layoutParams);

		onButton.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// setCancelable(false) means back or an outside touch cannot close the dialog;
				// only its two buttons can.
				builder.setMessage("确定解绑？").setCancelable(false)
						.setPositiveButton("是", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								if (change != null)
								{
									change.doChangeOff();
								}
								// The view switches to the off layout after doChangeOff, whether
								// or not a callback exists.
								setOff();
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		offButton = new Button(context);
		offButton.setBackgroundResource(R.drawable.settings_arrow_selector);

		ChangeButton.this.addView(offButton, new LinearLayout.LayoutParams(200,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		offButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// With a callback set, this click only calls doChangeOn and leaves the layout as
				// it is, unlike the off path; without one, the view switches to the on layout at
				// once.
				if (change != null)
				{
					change.doChangeOn();
				} else
				{
					setOn();
				}
			}
		});

		onButton.setVisibility(View.GONE);
	}

	public void setOff()
	{
		setDefault(false);
	}

	public void setOn()
	{
		setDefault(true);
	}

	public void setName(String text)
	{
		textView.setText(text);
	}

	private Change change;

	public void setDefault(boolean isDefault, Change change)
	{
		this.change = change;
		setDefault(isDefault);
	}

	/**
	 * true shows the label and the text button and hides the arrow button and direction image;
	 * false does the reverse. The image is touched only if setDirectionImage was called earlier.
	 */
	public void setDefault(boolean isDefault)
	{
		if (isDefault)
		{
			onButton.setVisibility(View.VISIBLE);
			offButton.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			if (directionImg != null)
			{
				directionImg.setVisibility(View.GONE);
			}
		} else
		{
			onButton.setVisibility(View.GONE);
			offButton.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			if (directionImg != null)
			{
				directionImg.setVisibility(View.VISIBLE);
			}
		}
		Log.e(isDefault + "" + (directionImg != null));
	}

	public void setDirectionImage(ImageView img)
	{
		directionImg = img;
	}

	public static interface OnChangeListiner
	{
		void onSelectedChange(boolean isSelected);
	}

	public interface Change
	{
		void doChangeOff();

		void doChangeOn();
	}
}
