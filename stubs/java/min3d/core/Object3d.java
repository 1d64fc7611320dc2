// Stand-in for the min3d library's min3d.core.Object3d: an object of the scene, keeping what is set
// on it (flags, transform, textures, per-vertex uvs and colours); nothing is drawn.
package min3d.core;

import min3d.vos.Number3d;

public class Object3d {
	private boolean visible = true;
	private boolean doubleSided;
	private boolean normals = true;
	private boolean pointSmoothing = true;
	private boolean lineSmoothing;
	private boolean vertexColors = true;
	private final Number3d position = new Number3d(0, 0, 0);
	private final Number3d rotation = new Number3d(0, 0, 0);
	private final Number3d scale = new Number3d(1, 1, 1);
	private final TextureList textures = new TextureList();
	private UvBufferList uvs;
	private Color4BufferList colors;

	public Object3d(int vertices) {
		uvs = new UvBufferList(vertices);
		colors = new Color4BufferList(vertices);
	}

	public void isVisible(boolean visible) {
		this.visible = visible;
	}

	public void doubleSidedEnabled(boolean enabled) {
		doubleSided = enabled;
	}

	public void normalsEnabled(boolean enabled) {
		normals = enabled;
	}

	public void pointSmoothing(boolean enabled) {
		pointSmoothing = enabled;
	}

	public void lineSmoothing(boolean enabled) {
		lineSmoothing = enabled;
	}

	public void vertexColorsEnabled(boolean enabled) {
		vertexColors = enabled;
	}

	public Number3d position() {
		return position;
	}

	public Number3d rotation() {
		return rotation;
	}

	public Number3d scale() {
		return scale;
	}

	public TextureList textures() {
		return textures;
	}

	public UvBufferList uvs() {
		return uvs;
	}

	public Color4BufferList colors() {
		return colors;
	}

	/** Drops the object's vertex data and textures. */
	public void clear() {
		uvs = new UvBufferList(0);
		colors = new Color4BufferList(0);
		textures.removeAll();
	}
}
