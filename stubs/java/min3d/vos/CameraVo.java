// Stand-in for the min3d library's min3d.vos.CameraVo: the camera of a Scene (it looks at the origin).
package min3d.vos;

public class CameraVo {
	public final Number3d position = new Number3d(0, 0, 5);
}
