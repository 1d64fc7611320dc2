// Stand-in for the min3d library's min3d.vos.Light: a light's colours, position and type.
package min3d.vos;

public class Light {
	public final Color4 ambient = new Color4(0, 0, 0, 255);
	public final Color4 diffuse = new Color4();
	public final Number3d position = new Number3d(0, 0, 1);
	private LightType type = LightType.POSITIONAL;

	public void type(LightType type) {
		this.type = type;
	}
}
