package com.solderel.nddaily.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured triangle mesh for OpenGL ES 1.x. Subclasses build their vertices in loadVertices,
 * once the renderer knows its size.
 */
public abstract class Mesh {

	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private ShortBuffer indexBuffer;

	/** The bitmap padded to a power-of-two size, kept so the texture can be loaded again. */
	private Bitmap bitmap;
	/**
	 * -1 means no texture yet; draw then renders the mesh untextured.
	 */
	private int textureId = -1;

	/** Share of the padded texture that the original bitmap fills, for the texture coordinates. */
	protected float maxU = 1f;
	protected float maxV = 1f;

	abstract void loadVertices(OpenGLRenderer renderer);

	/**
	 * OpenGL ES 1.x needs power-of-two textures, so the bitmap is drawn into the top left corner of
	 * one.
	 */
	public void loadBitmap(Bitmap original) {
		// Example: a 600x300 bitmap pads to 1024x512, giving maxU = 600/1024 = 0.586 and maxV =
		// 300/512 = 0.586.
		int w = pow2(original.getWidth());
		int h = pow2(original.getHeight());
		maxU = (float) original.getWidth() / w;
		maxV = (float) original.getHeight() / h;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(original, 0, 0, null);
	}

	void loadTexture(GL10 gl, OpenGLRenderer renderer) {
		// Without loadBitmap there is nothing to upload and textureId stays -1.
		if (bitmap == null)
			return;
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Clamping stops linear filtering at u or v = 0 from blending in texels of the opposite
		// edge.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public void draw(GL10 gl) {
		// A mesh whose vertices are not loaded yet draws nothing.
		if (vertexBuffer == null)
			return;
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (textureId != -1) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		// The index buffer's capacity is the index count; each three indices form a triangle.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		// Texturing is switched off again so the next mesh without a texture is not drawn with
		// this one's state.
		if (textureId != -1) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	protected void setMesh(float[] vertices, float[] textureCoords, short[] indices) {
		vertexBuffer = floatBuffer(vertices);
		textureBuffer = floatBuffer(textureCoords);
		// 2 bytes per short index, in the native order GL reads.
		ByteBuffer ib = ByteBuffer.allocateDirect(indices.length * 2);
		ib.order(ByteOrder.nativeOrder());
		indexBuffer = ib.asShortBuffer();
		indexBuffer.put(indices);
		// Rewound so GL reads from the first index, not from the end that put left.
		indexBuffer.position(0);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// 4 bytes per float, in native order.
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(values);
		fb.position(0);
		return fb;
	}

	private static int pow2(int size) {
		int p = 1;
		// Example: 300 gives 512 and 512 stays 512; a size of 0 or less gives 1.
		while (p < size)
			p <<= 1;
		return p;
	}
}
