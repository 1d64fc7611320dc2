package com.velririx.android.ui.zoom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into zoom and pan: one finger drags the image, two fingers pinch to zoom.
 */
public class NDSimpleImageZoomListener implements View.OnTouchListener {

	private NDImageZoomState mZoomState;
	private float mX;
	private float mY;
	/** Finger distance of the last pinch event, 0 while no pinch runs. */
	private float mDistance;

	public void setZoomState(NDImageZoomState zoomState) {
		mZoomState = zoomState;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mZoomState == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Starts the pinch. Fingers at one point give 0, so later moves drag instead of
			// dividing by zero.
			mDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on with the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(index);
			mY = event.getY(index);
			mDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDistance > 0 && event.getPointerCount() > 1) {
				float distance = distance(event);
				// Zoom follows the finger distance: fingers going from 100 to 150 apart multiply
				// the zoom by 1.5, and setZoom then clamps it.
				mZoomState.setZoom(mZoomState.getZoom() * distance / mDistance);
				mDistance = distance;
			} else if (v.getWidth() > 0 && v.getHeight() > 0) {
				// A drag of the view's width moves the pan by the fitted image's width at zoom 1.
				float zoom = mZoomState.getZoom();
				// Dragging 400 pixels right in a 400-wide view at zoom 2 moves panX by 0.5 to the
				// left.
				mZoomState.setPan(mZoomState.mPanX - (event.getX() - mX) / (v.getWidth() * zoom),
						mZoomState.mPanY - (event.getY() - mY) / (v.getHeight() * zoom));
				mX = event.getX();
				mY = event.getY();
			}
			// Observers only see a change when setZoom or setPan marked one.
			mZoomState.notifyObservers();
			break;
		}
		// The event is always consumed, even those this switch ignores.
		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
