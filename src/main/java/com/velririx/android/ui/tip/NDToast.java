/*
 * Keeps one static Toast with a custom icon-and-text layout, centered on screen, and returns that
 * same instance from every call. The first call builds it with that call's context; later calls
 * only change its duration, icon and text. The convenience overloads resolve string resources and
 * pass icon_hook as the icon unless the caller supplies one.
 */
package com.velririx.android.ui.tip;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solderel.nddaily.R;

public class NDToast {

	/**
	 * Created once from the first caller's context and reused by every later call.
	 */
	private static Toast toast_msg;

	public static Toast makeText(Context context, int resid,
			CharSequence msg, int duration) {
		if (toast_msg == null) {
			// This duration is a placeholder; it is always overwritten by setDuration below.
			toast_msg = Toast.makeText(context, null, Toast.LENGTH_SHORT);
			
			
			LayoutInflater inflator = LayoutInflater.from(context);
			View view = inflator.inflate(R.layout.toast_layout,
					null);
			toast_msg.setView(view);
			
			
			DisplayMetrics dm = context.getResources().getDisplayMetrics(); //获取屏幕分辨率
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display =  wm.getDefaultDisplay();
			display.getMetrics(dm);
			int screenWidth = dm.widthPixels; //获取屏幕分辨率宽度  
			toast_msg.setGravity(Gravity.CENTER, 0, 0);
		}
		toast_msg.setDuration(duration);
		// A zero or negative id leaves the icon from an earlier call in place.
		if(resid>0){
			ImageView icon = (ImageView) toast_msg.getView().findViewById(
					R.id.toast_msg_icon);
			icon.setImageResource(resid);
		}
		
		// The text is replaced on every call, so a toast that is already showing changes its
		// message.
		TextView text = (TextView) toast_msg.getView().findViewById(
				R.id.toast_msg_text);
		text.setText(msg);
		return toast_msg;
	}

	public static Toast makeText(Context context, int resid, int duration)
			throws Resources.NotFoundException {
		// getText keeps any styling in the string resource and throws Resources.NotFoundException
		// for an unknown id.
		return makeText(context, R.drawable.icon_hook,
				context.getResources().getText(resid), duration);
	}

	public static Toast makeText(Context context, String msg, int duration)
			throws Resources.NotFoundException {
		return makeText(context, R.drawable.icon_hook, msg, duration);
	}

	public static Toast makeText(Context context, int icon, int resid,
			int duration) throws Resources.NotFoundException {
		return makeText(context, icon, context.getResources().getText(resid),
				duration);
	}
}
