/*
 * A compound view that inflates page_seekbar, a SeekBar with two TextViews holding minimum and
 * maximum labels. The thumb is replaced by a bitmap showing the 1-based page number: the big
 * seekbar_pointer2 image while the user drags, and seekbar_pointer1 otherwise, with the touch flag
 * choosing between them. Every seek callback is forwarded to an optional OnPageChangeListener,
 * which also supplies the two end labels. resetOffset re-reads those labels after setMax, after
 * each layout pass and when the listener changes.
 */
package com.velririx.android.ui.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velririx.android.R;

/**
 * 具有页码显示的拖动条.
 */
public class PageSeekBar extends LinearLayout
{
	private Context mContext;
	private SeekBar pageBar;
	private TextView minPosition; //* 最小页码
	private TextView maxPosition; //* 最大页码
	private OnPageChangeListener mOnPageChangeListener;
	private float mCursorFont = 16;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch, so onProgressChanged picks the
	 * big thumb during a drag.
	 */
	private boolean touch;

	public PageSeekBar(Context context)
	{
		super(context);
		this.mContext = context;
		init();
	}
	
	public PageSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init()
	{
		// Inflating with this view as root attaches the layout's children here, which lets the
		// findViewById calls below find them.
		LayoutInflater.from(mContext).inflate(R.layout.page_seekbar, this);

		minPosition = (TextView) findViewById(R.id.component_min_position);
		maxPosition = (TextView) findViewById(R.id.component_max_position);
		pageBar = (SeekBar) findViewById(R.id.component_page_bar);
		pageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				touch = false; 
				// Progress is 0-based and the label adds 1, so progress 0 shows "1".
				pageBar.setThumb ( writeOnDrawable(R.drawable.seekbar_pointer1, (seekBar.getProgress() + 1) + "", mCursorFont ) );
				 
				if (mOnPageChangeListener != null)
				{
					mOnPageChangeListener.onStopTrackingTouch(seekBar);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				touch = true; 
				pageBar.setThumb ( writeOnDrawableBig(R.drawable.seekbar_pointer2, (seekBar.getProgress() + 1) + "", mCursorFont ) );
				
   
				if (mOnPageChangeListener != null)
				{
					mOnPageChangeListener.onStartTrackingTouch(seekBar);
				}
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(touch){
					pageBar.setThumb ( writeOnDrawableBig(R.drawable.seekbar_pointer2, (progress + 1) + "", mCursorFont ) );
				}else{
					pageBar.setThumb ( writeOnDrawable(R.drawable.seekbar_pointer1, (progress + 1) + "", mCursorFont ) );
				}
				if (mOnPageChangeListener != null)
				{
					mOnPageChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}
		});
		// Starts at the first page, whose label reads 1.
		pageBar.setProgress(0);
	}

	/**
	 * Only the inner SeekBar changes state; this layout and its labels keep theirs, since super is
	 * not called.
	 */
	public void setEnabled(boolean enabled)
	{
		pageBar.setEnabled(enabled);
	}
	
	
	/**
	 * The decoded bitmap is copied as mutable ARGB_8888 so a Canvas can draw on it. Bounds are
	 * measured before setTextSize, so they use the Paint's default size while the text is drawn at
	 * textSize. The baseline sits at the text height plus 8 from the top.
	 */
	public BitmapDrawable writeOnDrawableBig(int drawableId, String text, float textSize)
	{
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(android.graphics.Color.BLACK);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		paint.setTextSize(textSize);
		paint.setAntiAlias(true);

		Canvas canvas = new Canvas(bm);
		canvas
				.drawText(text, bm.getWidth() / 2 - bounds.width() / 2 - 2, bounds.height() + 8, paint);
		return new BitmapDrawable(bm);
	} 
	
	/**
	 * Same as the big variant, but the text is measured at textSize and the baseline sits near the
	 * bottom: a 60 px bitmap with 12 px text gives baseline 46, and x is centre minus half the
	 * text width minus 2.
	 */
	public BitmapDrawable writeOnDrawable(int drawableId, String text, float textSize)
	{
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(android.graphics.Color.BLACK);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		Canvas canvas = new Canvas(bm);
		canvas
				.drawText(text, bm.getWidth() / 2 - bounds.width() / 2 - 2, bm.getHeight() - bounds.height() - 2, paint);
		return new BitmapDrawable(bm);
	}

	public void setProgress(int position)
	{
		pageBar.setProgress(position);
	}

	/**
	 * Refreshes the end labels after the range changes.
	 */
	public void setMax(int max)
	{
		System.out.println("PageSeekBar.setMax: " + max);
		pageBar.setMax(max);
		resetOffset();
	}

	/**
	 * Labels are re-read from the listener on every layout pass.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		resetOffset();
	}
	
	public void setOnPageChangeListener(OnPageChangeListener l)
	{
		mOnPageChangeListener = l;
		resetOffset();
	}
	/**
	 * Without a listener the labels are left as they are; null messages become empty text. Each
	 * getter is called twice.
	 */
	public void resetOffset()
	{
		if (mOnPageChangeListener != null)
		{
			String minPositionString = mOnPageChangeListener.getMinPositionMessage() == null ? "" : mOnPageChangeListener.getMinPositionMessage();
			minPosition.setText(minPositionString);
			String maxPositionString = mOnPageChangeListener.getMaxPositionMessage() == null ? "" : mOnPageChangeListener.getMaxPositionMessage();
			maxPosition.setText(maxPositionString);
		}
	}
	
	/**
	 * Receives the seek callbacks and provides the text for the minimum and maximum labels.
	 */
	public interface OnPageChangeListener extends SeekBar.OnSeekBarChangeListener
	{
		String getMinPositionMessage();
		String getMaxPositionMessage();
	}
}
