// Stand-in for the min3d library's min3d.core.Color4BufferList: one colour per vertex.
package min3d.core;

import min3d.vos.Color4;

public class Color4BufferList {
	private final Color4[] colors;

	public Color4BufferList(int vertices) {
		colors = new Color4[vertices];
	}

	/** Stores a copy, as a vertex buffer does. */
	public void set(int index, Color4 color) {
		colors[index] = new Color4(color.r, color.g, color.b, color.a);
	}
}
