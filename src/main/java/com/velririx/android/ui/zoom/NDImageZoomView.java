package com.velririx.android.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap fitted into the view, zoomed and panned as its NDImageZoomState says. The pan is
 * kept within the image: an image wider (taller) than the view never shows a gap at its sides
 * (top and bottom), a narrower (lower) one stays centred.
 */
public class NDImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;
	private NDImageZoomState mZoomState;
	/** True while two fingers are down. */
	private boolean mMultiTouch;

	public NDImageZoomView(Context context) {
		super(context);
	}

	public void setImageZoomState(NDImageZoomState zoomState) {
		if (mZoomState != null) {
			mZoomState.deleteObserver(this);
		}
		mZoomState = zoomState;
		// A null zoomState throws here, after this view has already left the old state.
		mZoomState.addObserver(this);
		invalidate();
	}

	public NDImageZoomState getZoomState() {
		return mZoomState;
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	/**
	 * Back to the fitted, centred image.
	 */
	public void resetStatus() {
		if (mZoomState != null) {
			mZoomState.setZoom(1f);
			mZoomState.setPan(0.5f, 0.5f);
			mZoomState.notifyObservers();
		}
	}

	/**
	 * True when the gesture belongs to this view rather than to a gallery around it: the image is
	 * zoomed beyond the fitted size, so a drag pans it, or two fingers pinch.
	 */
	public boolean isImpropriateGesture() {
		return mMultiTouch || (mZoomState != null && mZoomState.getZoom() > 1f);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Recomputed on each event. The pointer-up event still counts both fingers, so the flag
		// turns false with the next event.
		mMultiTouch = event.getPointerCount() > 1;
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Clamping writes the pan back into the shared state directly, without marking it changed.
		clampPan();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || mZoomState == null) {
			return;
		}
		// Clamped again here because the view size may have changed since the last update.
		clampPan();
		float scale = scale();
		canvas.save();
		// Puts the image point at the pan under the view's centre. A view 400 wide, a bitmap 200
		// wide, scale 2 and panX 0.5 give 200 - 0.5 * 200 * 2 = 0.
		canvas.translate(getWidth() / 2f - mZoomState.mPanX * mBitmap.getWidth() * scale,
				getHeight() / 2f - mZoomState.mPanY * mBitmap.getHeight() * scale);
		canvas.scale(scale, scale);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}

	/**
	 * Bitmap pixels to view pixels: the fitting scale times the zoom.
	 */
	private float scale() {
		// Fits the whole bitmap: a 200x100 bitmap in a 400x400 view gets min(2, 4) = 2 before the
		// zoom.
		return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight())
				* mZoomState.getZoom();
	}

	private void clampPan() {
		// Before layout the size is 0 and the fractions below would divide by zero.
		if (mBitmap == null || mZoomState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = scale();
		// Example: view 400, bitmap 200, scale 4 shows 800 pixels, so half = 400 / 1600 = 0.25 and
		// panX stays within [0.25, 0.75].
		mZoomState.mPanX = clamp(mZoomState.mPanX, getWidth() / (2f * mBitmap.getWidth() * scale));
		mZoomState.mPanY = clamp(mZoomState.mPanY, getHeight() / (2f * mBitmap.getHeight() * scale));
	}

	/**
	 * Keeps pan within [half, 1 - half], half being half the view's extent as a fraction of the
	 * shown image; an image no larger than the view is centred.
	 */
	private static float clamp(float pan, float half) {
		// half >= 0.5 means the shown image fits within the view along this axis.
		return half >= 0.5f ? 0.5f : Math.max(half, Math.min(1 - half, pan));
	}
}
