// Stand-in for the min3d library's min3d.core.Object3dContainer: the base of the primitives.
package min3d.core;

public class Object3dContainer extends Object3d {
	public Object3dContainer(int vertices) {
		super(vertices);
	}
}
