// Stand-in for the min3d library's min3d.Shared (library-wide context, renderer and texture manager).
package min3d;

import android.content.Context;

import min3d.core.Renderer;
import min3d.core.TextureManager;

public class Shared {
	private static Context _context;
	private static Renderer _renderer;

	public static Context context() {
		return _context;
	}

	public static void context(Context context) {
		_context = context;
	}

	public static void renderer(Renderer renderer) {
		_renderer = renderer;
	}

	/** The shared renderer's texture manager, or null before a renderer is shared. */
	public static TextureManager textureManager() {
		return _renderer == null ? null : _renderer.textureManager();
	}

	/** Drops every texture of the shared renderer. */
	public static void resetTexture() {
		if (textureManager() != null) {
			textureManager().reset();
		}
	}
}
