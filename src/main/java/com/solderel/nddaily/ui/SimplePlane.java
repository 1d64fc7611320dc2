package com.solderel.nddaily.ui;

/**
 * A flat rectangle of the given size in pixels, centred on the renderer's drawing depth.
 */
public class SimplePlane extends Mesh {

	private final int width;
	private final int height;

	/**
	 * The vertices are built later, in loadVertices, since the renderer only knows its pixels per
	 * unit once its surface has a size.
	 */
	public SimplePlane(OpenGLRenderer renderer, int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	void loadVertices(OpenGLRenderer renderer) {
		// Example: 256 pixels at 128 pixels per unit gives a half-width of 1, so x runs from -1 to
		// 1.
		float w = width / renderer.getUnit_pixel() / 2;
		float h = height / renderer.getUnit_pixel() / 2;
		float[] vertices = { -w, -h, 0, w, -h, 0, -w, h, 0, w, h, 0 };
		// Bitmap rows run top down, so the top vertices take v = 0.
		float[] textureCoords = { 0, maxV, maxU, maxV, 0, 0, maxU, 0 };
		// Two triangles, 0-1-2 and 1-3-2, both counter-clockwise.
		short[] indices = { 0, 1, 2, 1, 3, 2 };
		setMesh(vertices, textureCoords, indices);
	}
}
