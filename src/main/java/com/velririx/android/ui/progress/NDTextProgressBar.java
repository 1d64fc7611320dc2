/*
 * A ProgressBar that paints a text label centred over itself: the caption from setText, or the
 * current progress followed by "%" when no caption is set. setProgress stores the value and
 * requests a redraw, and onDraw paints the label with the stored colour and size. The text, colour
 * and size setters do not invalidate, so their changes appear on the next redraw.
 */
package com.velririx.android.ui.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class NDTextProgressBar extends ProgressBar 
{
	/**
	 * -1 means no progress has been set yet, and onDraw skips the label until setProgress stores a
	 * value.
	 */
	private int mProgress = -1;
	private float mTextSize = 15;
	private int mTextColor = Color.GRAY;
	private String mText;
	
	public NDTextProgressBar(Context context) 
	{
        super(context);
    }
	
	public NDTextProgressBar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
	
	public NDTextProgressBar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public void setProgressTextSize(float progressTextSize) 
	{
		mTextSize = progressTextSize;
	}
	
	@Override
	public synchronized void setProgress(int progress) 
	{
		// Equal values are ignored to avoid needless redraws; postInvalidate lets this be called
		// off the UI thread.
		if (mProgress != progress) 
		{
			super.setProgress(progress);
			mProgress = progress;
			postInvalidate();
		}
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// The label is drawn only after the first setProgress and only when the view is taller
		// than 10 px.
		if (mProgress > -1 && getMeasuredHeight() > 10) 
		{
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			String text = getText();
			Paint textPaint = new Paint();
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(mTextColor);
			textPaint.setTextSize(mTextSize);
			textPaint.setAntiAlias(true);
			Rect bounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			
			// 坐标转换为文字中心
			int startx = getWidth()/2 - bounds.centerX();
			int starty = getHeight()/2 - bounds.centerY();
			canvas.drawText(text, startx, starty, textPaint);
		}
	}

	public void setTextColor(int mTextColor)
	{
		this.mTextColor = mTextColor;
	}
	
	public void setText(String mText) 
	{
		this.mText = mText;
	}
	
	private String getText()
	{
		// A null or empty caption falls back to the percentage, e.g. progress 42 gives "42%".
		return (mText == null || mText.length() == 0)? new StringBuilder().append(mProgress)
		.append("%").toString() : mText;
	}
}
