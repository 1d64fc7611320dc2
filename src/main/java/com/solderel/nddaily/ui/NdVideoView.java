package com.solderel.nddaily.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A VideoView that can stretch to its frame, keep its error dialog quiet, switch to full screen in
 * a FrameLayout and report its size changes.
 */
public class NdVideoView extends VideoView {

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(NdVideoView videoView, int width, int height);
	}

	/** True keeps the video's aspect ratio (VideoView's own sizing); false fills the frame. */
	private boolean mIsAutoScaling = true;
	private boolean mIsShowErrorMsg = true;
	private boolean full_screen_flag = false;
	/** Set by showMediaControls: the controls are shown once the next video is prepared. */
	private boolean mShowMediaControls = false;

	private MediaController mMediaController;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	/** The inline frame, restored when full screen ends. */
	private ViewGroup.LayoutParams mInlineLayoutParams;

	public NdVideoView(Context context) {
		super(context);
		init();
	}

	public NdVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// super is used because the override below only stores the caller's listener; this one
		// stays installed and forwards to it.
		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra))
					return true;
				// An error counted as handled keeps VideoView from showing its dialog.
				return !mIsShowErrorMsg;
			}
		});
		// setOnPreparedListener is not overridden, so a later call replaces this listener and with
		// it the delayed showing of the controls.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mShowMediaControls && mMediaController != null) {
					// Cleared first, so the controls are shown after one prepare only.
					mShowMediaControls = false;
					// 0 keeps the controls shown until they are hidden.
					mMediaController.show(0);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mIsAutoScaling) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// getDefaultSize with 0 takes the spec's size for EXACTLY and AT_MOST, so the view
			// fills its frame and the video stretches.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reports the view's size, not the video's.
		if (mOnVideoSizeChangedListener != null)
			mOnVideoSizeChangedListener.onVideoSizeChanged(this, w, h);
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		// Kept for onPrepared, which shows it.
		mMediaController = controller;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
	}

	public void setmIsAutoScaling(boolean mIsAutoScaling) {
		this.mIsAutoScaling = mIsAutoScaling;
		// Remeasures so the change shows at once.
		requestLayout();
	}

	public void setmIsShowErrorMsg(boolean mIsShowErrorMsg) {
		this.mIsShowErrorMsg = mIsShowErrorMsg;
	}

	public void showMediaControls() {
		mShowMediaControls = true;
	}

	public boolean isFull_screen_flag() {
		return full_screen_flag;
	}

	/**
	 * Switches between the inline frame and the whole of the parent FrameLayout.
	 */
	public void zoomInOut() {
		if (full_screen_flag) {
			// full_screen_flag starts false, so the inline params are always saved by the time
			// this branch runs.
			setLayoutParams(mInlineLayoutParams);
		} else {
			mInlineLayoutParams = getLayoutParams();
			// Only fits while the parent is a FrameLayout.
			setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		full_screen_flag = !full_screen_flag;
	}
}
