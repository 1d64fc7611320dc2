// Stand-in for the min3d library's min3d.core.UvBufferList: one texture coordinate per vertex.
package min3d.core;

import min3d.vos.Uv;

public class UvBufferList {
	private final float[] u;
	private final float[] v;

	public UvBufferList(int vertices) {
		u = new float[vertices];
		v = new float[vertices];
	}

	public void set(int index, float u, float v) {
		this.u[index] = u;
		this.v[index] = v;
	}

	public Uv getAsUv(int index) {
		return new Uv(u[index], v[index]);
	}
}
