/*
 * An ImageView that shows a pressed bitmap while a finger is down on it and the normal bitmap
 * otherwise, keeping the base class's touch handling and return value.
 */
package com.velririx.android.ui.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyButtonView extends ImageView
{

	private Bitmap mNormal;
	private Bitmap mClick;

	public MyButtonView(Context context, Bitmap normal, Bitmap click)
	{
		super(context);
		mNormal = normal;
		mClick = click;
		switchDrawables(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		boolean result = super.onTouchEvent(me);

		int action = me.getAction();
		float touchX = me.getX();
		float touchY = me.getY();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			switchDrawables(true);
			break;
		case MotionEvent.ACTION_UP:
			switchDrawables(false);
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging outside the view's bounds shows the normal bitmap, and coming back inside
			// shows the pressed one again.
			if (touchX < 0 || touchY < 0 || touchX > getWidth() || touchY > getHeight())
			{
				switchDrawables(false);
			} else
			{
				switchDrawables(true);
			}
			break;
		default:
			break;
		}
		return result;
	}

	public void switchDrawables(boolean isPressed)
	{
		Bitmap toDraw;
		if (isPressed)
		{
			toDraw = mClick;
		} else
		{
			toDraw = mNormal;
		}

		// A null bitmap leaves whatever image is already shown.
		if (null != toDraw)
			setImageBitmap(toDraw);
	}
}
