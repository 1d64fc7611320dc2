package com.velririx.android.ui.zoom;

import java.util.Observable;

/**
 * Zoom and pan of an image, observed by NDImageZoomView. The zoom is relative to the image fitted
 * into the view (1 = fitted) and kept within [MIN_ZOOM, MAX_ZOOM]; the pan is the point of the
 * image shown at the view's centre, as fractions of its width and height (0.5 = centred).
 * Changes reach the observers on notifyObservers().
 */
public class NDImageZoomState extends Observable {

	static final float MIN_ZOOM = 0.5f;
	static final float MAX_ZOOM = 4f;

	private float mZoom = 1f;
	float mPanX = 0.5f;
	float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		// Out-of-range values are clamped, not rejected: setZoom(10) gives 4 and setZoom(0.1f)
		// gives 0.5.
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		setChanged();
	}

	/**
	 * No clamping here; NDImageZoomView clamps the pan to the image when notified and when
	 * drawing.
	 */
	void setPan(float panX, float panY) {
		mPanX = panX;
		mPanY = panY;
		setChanged();
	}
}
