// Stand-in for the min3d library's min3d.vos.LightType.
package min3d.vos;

public enum LightType {
	POSITIONAL
}
