// Stand-in for the min3d library's min3d.vos.Uv: one texture coordinate.
package min3d.vos;

public class Uv {
	public float u;
	public float v;

	public Uv(float u, float v) {
		this.u = u;
		this.v = v;
	}
}
