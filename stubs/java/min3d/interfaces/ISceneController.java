// Stand-in for the min3d library's min3d.interfaces.ISceneController: what a Scene calls back.
package min3d.interfaces;

import android.os.Handler;

public interface ISceneController {
	/** Called once when the surface is created. */
	void initScene();

	/** Called on every frame. */
	void updateScene();

	/** Optional handler that gets getInitSceneRunnable() after initScene(); may be null. */
	Handler getInitSceneHandler();

	Runnable getInitSceneRunnable();

	/** Optional handler that gets getUpdateSceneRunnable() after each updateScene(); may be null. */
	Handler getUpdateSceneHandler();

	Runnable getUpdateSceneRunnable();
}
