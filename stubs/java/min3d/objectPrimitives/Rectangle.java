// Stand-in for the min3d library's min3d.objectPrimitives.Rectangle: a flat width x height grid of
// (segsW + 1) x (segsH + 1) vertices, numbered row by row from the top left.
package min3d.objectPrimitives;

import min3d.core.Object3dContainer;
import min3d.vos.Color4;

public class Rectangle extends Object3dContainer {
	private final float width;
	private final float height;

	/** The texture spans the whole grid (top row v = 1, bottom row v = 0); every vertex gets color. */
	public Rectangle(float width, float height, int segsW, int segsH, Color4 color) {
		super((segsW + 1) * (segsH + 1));
		this.width = width;
		this.height = height;
		for (int row = 0; row <= segsH; row++) {
			for (int col = 0; col <= segsW; col++) {
				int i = row * (segsW + 1) + col;
				uvs().set(i, (float) col / segsW, 1f - (float) row / segsH);
				colors().set(i, color);
			}
		}
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
