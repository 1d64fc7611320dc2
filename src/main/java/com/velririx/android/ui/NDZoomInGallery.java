/*
 * Extends Gallery and, on each size change, stores the x position of the middle of the area
 * between the left and right padding.
 */
package com.velririx.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class NDZoomInGallery extends Gallery
{
	private static final float HALF_SCALE = 0.5f;
	private static final float BASE_SCALE = 1.0f;
	public static final float STEP_SCALE = 0.8f;
	/**
	 * Pixels from the view's left edge; it stays 0 until the first size change.
	 */
	private int contentCenterX;

	public NDZoomInGallery(Context context)
	{
		super(context);
		this.initGallery();
	}

	public NDZoomInGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initGallery();
	}

	public NDZoomInGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initGallery();
	}

	private void initGallery()
	{
	}

	/**
	 * Example: width 480 with padding 20 left and 40 right gives (480 - 60) / 2 + 20 = 230;
	 * integer division drops the half pixel of an odd inner width.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		/*
		 * Horizontal center of the content area
		 */
		contentCenterX = ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2) + getPaddingLeft();
	}

}
