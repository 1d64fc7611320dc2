package com.velririx.android.ui.tip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velririx.android.R;

/**
 * Every overload returns the same Toast instance, so a new call changes the text and icon of a
 * toast that is already showing.
 */
public class NDToast {

	/**
	 * Created on the first call and kept for the whole process. It holds a view built from the
	 * first Context passed in.
	 */
	private static Toast toast_msg;

	public static Toast makeText(Context context, int resid,
			CharSequence msg, int duration) {
		// The view and gravity setup run only on the first call. Later contexts are used only to
		// look up resources.
		if (toast_msg == null) {
			// A toast with a view of its own; the duration is set below on every call.
			toast_msg = new Toast(context);
			
			// Icon and text side by side on the toast background.
			LinearLayout view = new LinearLayout(context);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setBackgroundResource(R.drawable.toast_bg);
			view.addView(new ImageView(context));
			TextView text = new TextView(context);
			text.setTextColor(Color.WHITE);
			view.addView(text);
			toast_msg.setView(view);
			
			toast_msg.setGravity(Gravity.CENTER, 0, 0);
		}
		toast_msg.setDuration(duration);
		ViewGroup view = (ViewGroup) toast_msg.getView();
		// A resid of 0 or less leaves the icon from the previous call in place, because the view
		// is shared.
		if(resid>0){
			ImageView icon = (ImageView) view.getChildAt(0);
			icon.setImageResource(resid);
		}
		
		TextView text = (TextView) view.getChildAt(1);
		text.setText(msg);
		return toast_msg;
	}

	public static Toast makeText(Context context, String msg, int duration)
			throws Resources.NotFoundException {
		return makeText(context, R.drawable.icon_hook, msg, duration);
	}
}
