// Stand-in for the min3d library's min3d.core.Scene: keeps the camera, background colour, lights and
// children, and calls its ISceneController back when the Renderer starts and draws a frame.
package min3d.core;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import min3d.interfaces.ISceneController;
import min3d.vos.CameraVo;
import min3d.vos.Color4;
import min3d.vos.Light;

public class Scene {
	private final ISceneController controller;
	private CameraVo camera = new CameraVo();
	private final Color4 backgroundColor = new Color4(0, 0, 0, 255);
	private final List<Light> lights = new ArrayList<Light>();
	private final List<Object3d> children = new ArrayList<Object3d>();

	public Scene(ISceneController controller) {
		this.controller = controller;
	}

	public CameraVo camera() {
		return camera;
	}

	public Color4 backgroundColor() {
		return backgroundColor;
	}

	public List<Light> lights() {
		return lights;
	}

	public void addChild(Object3d child) {
		children.add(child);
	}

	public boolean removeChild(Object3d child) {
		return children.remove(child);
	}

	/** Empties the scene and puts the camera and background back to their defaults. */
	public void reset() {
		children.clear();
		lights.clear();
		camera = new CameraVo();
		backgroundColor.setAll(0xFF000000);
	}

	void init() {
		controller.initScene();
		post(controller.getInitSceneHandler(), controller.getInitSceneRunnable());
	}

	void update() {
		controller.updateScene();
		post(controller.getUpdateSceneHandler(), controller.getUpdateSceneRunnable());
	}

	private static void post(Handler handler, Runnable runnable) {
		if (handler != null && runnable != null) {
			handler.post(runnable);
		}
	}
}
