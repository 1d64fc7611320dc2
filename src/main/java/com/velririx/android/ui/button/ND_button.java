/*
 * A Button with a fixed background, dark gray 16 px text and a typeface loaded from a file path
 * kept in a string resource; two methods swap between the gray and the normal background.
 */
package com.velririx.android.ui.button;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.velririx.android.R;

public class ND_button extends Button
{
	public ND_button(Context context)
	{
		this(context, null);
	}

	public ND_button(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setBackgroundResource(R.drawable.sign_btn_xml);
		setTextColor(0xff333333);

		// If the font file cannot be loaded, the exception is swallowed and the default typeface
		// stays.
		try
		{
			final String fontPath = context.getString(R.string.font); // 加字体库
			Typeface tf = Typeface.createFromFile(fontPath);
			setTypeface(tf);
		} catch (Exception e)
		{
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f);
	}

	public void setGrayModel()
	{
		setBackgroundResource(R.drawable.gray_button_bg);
	}

	public void setNormalModel()
	{
		setBackgroundResource(R.drawable.sign_btn_xml);
	}
}
