/*
 * A Button that shows one of two drawable and text pairs taken from XML attributes, flipping
 * between them on each click. refreshView is the only method that changes the state: it inverts
 * isChecked and applies the matching pair. Every other method reaches a state by calling it at the
 * right moment, and the click handler reports the new state to the optional listener.
 */
package com.velririx.android.ui.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velririx.android.R;

public class AttrToggleButton extends Button implements View.OnClickListener
{
	private Drawable imgOn;
	private Drawable imgOff;
	private CharSequence textOn;
	private CharSequence textOff;
	/**
	 * Starts true, but the XML constructor resets it to false before its first refreshView, so an
	 * inflated button with both drawables begins in the on state.
	 */
	private boolean isChecked = true;
	public static interface OnItemCheckedListiner
	{
		void onItemChecked(boolean isCheck);
	}

	private OnItemCheckedListiner onItemCheckedListiner;

	public AttrToggleButton(Context context)
	{
		super(context);
	}

	public AttrToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AttrToggleButton);
		imgOn = typedArray.getDrawable(R.styleable.AttrToggleButton_drawableOn);
		imgOff = typedArray.getDrawable(R.styleable.AttrToggleButton_drawableOff);
		textOn = typedArray.getText(R.styleable.AttrToggleButton_textOn);
		textOff = typedArray.getText(R.styleable.AttrToggleButton_textOff);
		setBackgroundColor(Color.TRANSPARENT);
		isChecked = false;
		// If either drawable attribute is missing, no refresh runs, and the button keeps isChecked
		// false with a transparent background.
		if (null != imgOn && null != imgOff)
			refreshView();
		setOnClickListener(this);
	}

	public void onClick(View v)
	{
		refreshView();
		if (onItemCheckedListiner != null)
		{
			onItemCheckedListiner.onItemChecked(isChecked);
		}
	}

	public void setTextSelector(String textOn, String textOff)
	{
		this.textOn = textOn;
		this.textOff = textOff;
		// refreshView toggles, so the state is flipped first to keep it as it was.
		isChecked = !isChecked;
		refreshView();
	}

	public void setTurnOn(boolean isOn)
	{
		if (isChecked != isOn)
		{
			refreshView();
		}
	}

	public boolean isTurnOn()
	{
		return isChecked;
	}

	public void refreshView()
	{
		if (!isChecked)
		{
			isChecked = true;
			this.setBackgroundDrawable(imgOn);
			this.setText(textOn);
		} else
		{
			isChecked = false;
			this.setBackgroundDrawable(imgOff);
			this.setText(textOff);
		}
	}

	public void setOnItemCheckedListiner(OnItemCheckedListiner onItemCheckedListiner)
	{
		this.onItemCheckedListiner = onItemCheckedListiner;
	}

	public OnItemCheckedListiner getOnItemCheckedListiner()
	{
		return onItemCheckedListiner;
	}
}
