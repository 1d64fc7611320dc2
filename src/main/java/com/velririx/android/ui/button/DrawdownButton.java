/*
 * A button that opens a full-screen popup list of DrawItems. The constructor inflates one layout,
 * moves its icon button into this view and its list container into a PopupWindow. It then attaches
 * a DrawDownListAdapter that reads mDrawItems, layoutInflater and popupWindow straight from this
 * object. Clicking the icon toggles the popup.
 */
package com.velririx.android.ui.button;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velririx.android.R;

import java.util.List;

public class DrawdownButton extends LinearLayout
{

	LinearLayout layoutManager;
	LayoutInflater layoutInflater;

	ListView drawDownListView;
	LinearLayout drawButton;
	List<DrawItem> mDrawItems;
	PopupWindow popupWindow;

	public DrawdownButton(Context context, List<DrawItem> drawItems,
			int defaultIconResId)
	{
		super(context);
		// The caller's list is kept by reference, so the adapter reads it as it stands when rows
		// are drawn.
		mDrawItems = drawItems;
		layoutInflater = LayoutInflater.from(context);
		layoutManager = (LinearLayout) layoutInflater.inflate(R.layout.drawdown_button, null);
		drawButton = (LinearLayout) layoutManager.findViewById(R.id.drawdown_default_layout);
		ImageView buttonImageView = (ImageView) drawButton.findViewById(R.id.drawdown_default_image);
		buttonImageView.setImageResource(defaultIconResId);
		drawButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				togglePopupWindow();
			}
		});
		// Detached first because a view can have only one parent.
		layoutManager.removeView(drawButton);
		addView(drawButton);

		LinearLayout drawdownList = (LinearLayout) layoutManager
				.findViewById(R.id.drawdown_listview);
		layoutManager.removeView(drawdownList);
		// MATCH_PARENT both ways, so the popup covers the screen.
		popupWindow = new PopupWindow(drawdownList, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.getContentView().setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View view,
					MotionEvent event)
			{
				// A touch that the list does not consume reaches this container and closes the
				// popup, so tapping outside the rows dismisses it.
				popupWindow.setFocusable(false);
				popupWindow.dismiss();
				return true;
			}
		});
		drawDownListView = (ListView) drawdownList.findViewById(R.id.drop_down_listview);
		DrawDownListAdapter downListAdapter = new DrawDownListAdapter(this);
		drawDownListView.setAdapter(downListAdapter);
	}

	private void togglePopupWindow()
	{
		if (popupWindow.isShowing())
		{
			popupWindow.dismiss();
		} else
		{
			// Placed at the window's top-left corner, 1 px down, regardless of where this button
			// sits.
			popupWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, 1);
		}

	}

	public void dismiss()
	{
		popupWindow.dismiss();
	}
	
	public boolean isShowing(){
		if (popupWindow != null && popupWindow.isShowing())
		{
			return true;
		}
		return false;
	}

	public interface MyItemClickListener
	{
		public void onItemClick(int position);
	}
}
