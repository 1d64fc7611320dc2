/*
 * Feeds a DrawdownButton's item list into its popup ListView, reading the button's package fields
 * directly. Each row carries its position as a tag. A click either goes to the optional item
 * listener or, without one, launches the item's activity by package and class name and closes the
 * popup half a second later through the handler.
 */
package com.velririx.android.ui.button;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velririx.android.R;

class DrawDownListAdapter extends BaseAdapter
{
	private DrawdownButton mDrawdownButton;

	private DrawdownButton.MyItemClickListener mListener;

	public DrawDownListAdapter(DrawdownButton drawdownButton)
	{
		mDrawdownButton = drawdownButton;
	}

	public void setMyItemClickListener(DrawdownButton.MyItemClickListener listener)
	{
		mListener = listener;
	}

	private View.OnClickListener onItemClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int position = 0;
			if (v.getTag() != null)
			{
				// Rows get their tag in getView, so a missing tag falls back to the first item.
				position = (Integer) v.getTag();
			}
			if (mListener == null)
			{
				try
				{
					DrawItem drawItem = mDrawdownButton.mDrawItems.get(position);
					if (drawItem != null)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK lets the launch work even when the button's context is not an
						// Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(new ComponentName(drawItem.getPackageName(), drawItem
								.getActivity()));
						mDrawdownButton.getContext().startActivity(
								intent);
					}
				} catch (Exception e)
				{
					Toast.makeText(mDrawdownButton.getContext(), R.string.msg_app_not_found, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} finally
				{
					// Runs after both success and failure, so a close is scheduled 500 ms after
					// every click handled here; clicks passed to mListener leave the popup open.
					mHandler
							.sendMessageDelayed(mHandler.obtainMessage(1), 500);
				}
			} else
			{
				mListener.onItemClick(position);
			}
		}
	};

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final DrawItem drawItem = mDrawdownButton.mDrawItems.get(position);

		LinearLayout drawlistLinearLayout = (LinearLayout) mDrawdownButton.layoutInflater.inflate(
				R.layout.drawdown_button, null);

		LinearLayout drawdownList = (LinearLayout)
				drawlistLinearLayout.findViewById(R.id.drawdown_list_itemview);
		// The row is detached from the inflated layout because a view that still has a parent
		// cannot be handed to the ListView.
		drawlistLinearLayout.removeView(drawdownList);

		ImageView image = (ImageView) drawdownList.findViewById(R.id.drawdown_item_image);
		image.setImageResource(drawItem.icon);

		drawdownList.setLayoutParams(new AbsListView.LayoutParams(266,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		drawdownList.setOnClickListener(onItemClickListener);
		drawdownList.setTag(position);
		return drawdownList;
	}

	public long getItemId(int position)
	{
		// Clamps past-the-end positions to the last index: with 3 items, position 5 gives id 2; an
		// empty list gives -1.
		if (position >= mDrawdownButton.mDrawItems.size())
		{
			position = mDrawdownButton.mDrawItems.size() - 1;
		}
		return position;
	}

	public Object getItem(int position)
	{
		return mDrawdownButton.mDrawItems.get(position);
	}

	public int getCount()
	{
		return mDrawdownButton.mDrawItems.size();
	}

	/**
	 * Bound to the looper of the thread that creates the adapter; message 1 is the delayed popup
	 * close.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (1 == msg.what)
				mDrawdownButton.popupWindow.dismiss();
		}
	};

}
