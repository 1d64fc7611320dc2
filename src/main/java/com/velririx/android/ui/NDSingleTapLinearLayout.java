/*
 * Turns touches into single-tap callbacks. A press is taken only when at least 500 ms have passed
 * since the last release or cancel. Moves mark the gesture as dragged once the finger leaves the
 * start point by more than one pixel. The release fires the listener only for an undragged gesture
 * more than 500 ms after the previous release, then restarts the interval.
 */
package com.velririx.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class NDSingleTapLinearLayout extends LinearLayout
{
	/*
	 * 双击会引用多次、长按也是一种双击响应,因此 指定只有连续单击才算单击响应
	 */
	public NDSingleTapLinearLayout(Context context)
	{
		super(context);
	}

	public NDSingleTapLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Time of the last up or cancel; it starts at 0, so the very first press passes the interval
	 * check.
	 */
	private long previous_times;
	private float init_x;
	private float init_y;

	private boolean move_flag = false;

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean flag = false;
		final int action = ev.getAction();
		switch (action)
		{
		// Returning false here makes Android stop sending this gesture's later events. Example:
		// released at t=1000, a press at t=1300 is dropped and leaves previous_times untouched, so
		// a press at t=1600 is taken.
		case MotionEvent.ACTION_DOWN:
			if (System.currentTimeMillis() - previous_times >= 500)
			{
				init_x = ev.getX();
				init_y = ev.getY();
				flag = true;
				move_flag = false;
			}
			return flag;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - init_x) > 1 || Math.abs(ev.getY() - init_y) > 1)
			{
				move_flag = true;
			}
			// until the finger drifts, a move after the interval restarts tracking like a new press
			if (!move_flag && System.currentTimeMillis() - previous_times >= 500)
			{
				init_x = ev.getX();
				init_y = ev.getY();
				flag = true;
				move_flag = false;
			}
			return flag;
		// The time is recorded for every release that reaches here, dragged or not, so each
		// delivered gesture restarts the 500 ms wait.
		case MotionEvent.ACTION_UP:
			if (move_flag == false)
			{
				if (System.currentTimeMillis() - previous_times > 500)
				{
					if (onSingleTapClickListiner != null)
					{
						onSingleTapClickListiner.onSingleTapClick(this);
					}
				}
			}

			previous_times = System.currentTimeMillis();
			return flag;
		case MotionEvent.ACTION_CANCEL:
			previous_times = System.currentTimeMillis();
			return flag;
		}
		return flag;
	}

	public static interface OnSingleTapClickListiner
	{
		void onSingleTapClick(View view);
	}

	private OnSingleTapClickListiner onSingleTapClickListiner;

	public void setOnSingleTapClickListiner(OnSingleTapClickListiner onSingleTapClickListiner)
	{
		this.onSingleTapClickListiner = onSingleTapClickListiner;
	}
}
