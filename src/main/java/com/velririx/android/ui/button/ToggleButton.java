/*
 * A two-label switch built from the toggle_btn_on layout, whose background and label colors show
 * the state. refreshView alone inverts isChecked and repaints. The on state shows the on image
 * with white on-text and black off-text; the off state shows the reverse. Clicks flip the switch
 * and tell the optional listener, and setTurnOn flips only when the requested state differs.
 */
package com.velririx.android.ui.button;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velririx.android.R;

public class ToggleButton extends LinearLayout implements View.OnClickListener
{
	public ToggleButton(Context context)
	{
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LinearLayout layout;

		// With attachToRoot true, the layout's children are added to this view and inflate returns
		// this view itself, so layout and this are the same object.
		layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.toggle_btn_on, this,
				true);
		initView(layout);
		CharSequence labelOn = "打开";
		CharSequence labelOff = "关闭";
		if (textOn != null)
			textOn.setText(labelOn);

		if (textOff != null)
			textOff.setText(labelOff);

		imgOn = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				R.drawable.setup_btn_toggle_click));
		imgOff = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				R.drawable.setup_btn_toggle_normal));
		// Reset to false so the following refreshView lands on the on state.
		isChecked = false;
		if (null != imgOn && null != imgOff)
			refreshView();
	}

	private TextView textOn;
	private TextView textOff;
	private boolean isChecked = true;

	private Drawable imgOn;
	private Drawable imgOff;

	private void initView(LinearLayout layout)
	{
		textOn = ((TextView) layout.findViewById(R.id.toggle_text_on));
		textOff = ((TextView) layout.findViewById(R.id.toggle_text_off));
		setOnClickListener(this);
	}

	/**
	 * Separate from AttrToggleButton's interface of the same name; the two are not
	 * interchangeable.
	 */
	public static interface OnItemCheckedListiner
	{
		void onItemChecked(boolean isCheck);
	}

	private OnItemCheckedListiner onItemCheckedListiner;

	public void onClick(View v)
	{
		refreshView();

		if (onItemCheckedListiner != null)
		{
			onItemCheckedListiner.onItemChecked(isChecked);
		}
	}

	public void setTurnOn(boolean isOn)
	{
		if (isChecked != isOn)
		{
			refreshView();
		}
	}

	public boolean getTurnOn()
	{
		return isChecked;
	}

	public void refreshView()
	{
		if (!isChecked)
		{
			isChecked = true;
			textOn.setTextColor(Color.WHITE);
			textOff.setTextColor(Color.BLACK);
			this.setBackgroundDrawable(imgOn);
		} else
		{
			isChecked = false;
			textOn.setTextColor(Color.BLACK);
			textOff.setTextColor(Color.WHITE);
			this.setBackgroundDrawable(imgOff);
		}
	}

	public OnItemCheckedListiner getOnItemCheckedListiner()
	{
		return onItemCheckedListiner;
	}

	public void setOnItemCheckedListiner(OnItemCheckedListiner onItemCheckedListiner)
	{
		this.onItemCheckedListiner = onItemCheckedListiner;
	}
}
