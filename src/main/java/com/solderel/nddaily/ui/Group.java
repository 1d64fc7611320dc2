package com.solderel.nddaily.ui;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The meshes a renderer draws, in the order they were added. A Vector, since meshes are added on
 * the UI thread while the GL thread draws.
 */
public class Group {

	private final Vector<Mesh> children = new Vector<Mesh>();

	public void add(Mesh mesh) {
		children.add(mesh);
	}

	void loadVertices(OpenGLRenderer renderer) {
		// Each mesh builds its vertices from the renderer's current size.
		for (Mesh mesh : children)
			mesh.loadVertices(renderer);
	}

	void loadTexture(GL10 gl, OpenGLRenderer renderer) {
		// Texture names belong to the current GL context, so this runs on the GL thread.
		for (Mesh mesh : children)
			mesh.loadTexture(gl, renderer);
	}

	public void draw(GL10 gl) {
		for (Mesh mesh : children)
			mesh.draw(gl);
	}
}
