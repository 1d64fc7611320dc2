package com.solderel.nddaily.ui;

/**
 * A point or a distance in screen pixels. The no-argument point (0,0) stands for "not set".
 */
public class FPoint {

	public float X;
	public float Y;

	public FPoint() {
	}

	public FPoint(float x, float y) {
		X = x;
		Y = y;
	}

	/**
	 * A real point at the origin also counts as not set.
	 */
	public boolean isNull() {
		return X == 0 && Y == 0;
	}
}
