// Stand-in for the min3d library's min3d.core.Renderer: a GLSurfaceView.Renderer that makes no GL
// call; it starts its Scene when the surface is created, updates it on every frame, and tells how
// many pixels one scene unit takes on the surface.
package min3d.core;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
	/** tan(22.5°): the projection has a 45° vertical field of view. */
	private static final float TAN_HALF_FOV = 0.4142f;

	private final Scene scene;
	private final TextureManager textureManager = new TextureManager();
	/** Until the surface is sized, the screen's height stands for it. */
	private int surfaceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
	private boolean logFps;
	private long fpsStart;
	private int frames;

	public Renderer(Scene scene) {
		this.scene = scene;
	}

	public TextureManager textureManager() {
		return textureManager;
	}

	public void logFps(boolean logFps) {
		this.logFps = logFps;
	}

	/**
	 * Pixels per scene unit at depth 0, seen from the camera: the surface height over the height
	 * that the field of view spans there.
	 */
	public float getUnit_pixel() {
		return surfaceHeight / (2 * Math.abs(scene.camera().position.z) * TAN_HALF_FOV);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		scene.init();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		scene.update();
		if (logFps) {
			long now = SystemClock.uptimeMillis();
			frames++;
			if (fpsStart == 0) {
				fpsStart = now;
				frames = 0;
			} else if (now - fpsStart >= 1000) {
				Log.i("min3d", "fps: " + frames * 1000f / (now - fpsStart));
				fpsStart = now;
				frames = 0;
			}
		}
	}
}
