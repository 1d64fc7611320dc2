// Stand-in for the min3d library's min3d.vos.Color4: an RGBA colour, each channel 0..255.
package min3d.vos;

public class Color4 {
	public int r;
	public int g;
	public int b;
	public int a;

	/** Opaque white. */
	public Color4() {
		this(255, 255, 255, 255);
	}

	public Color4(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/** Sets the channels from a packed 0xAARRGGBB value. */
	public void setAll(int argb) {
		a = argb >>> 24;
		r = (argb >> 16) & 0xFF;
		g = (argb >> 8) & 0xFF;
		b = argb & 0xFF;
	}
}
