// Stand-in for the min3d library's min3d.core.TextureManager: hands out texture ids and keeps the
// live ones (no GL upload; the caller may recycle the bitmap afterwards).
package min3d.core;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

public class TextureManager {
	private final Set<String> ids = new HashSet<String>();
	private static int counter;

	public synchronized String createTextureId(Bitmap bitmap, boolean generateMipMap) {
		String id = "texture" + (++counter);
		ids.add(id);
		return id;
	}

	public synchronized boolean contains(String id) {
		return ids.contains(id);
	}

	public synchronized void deleteTexture(String id) {
		ids.remove(id);
	}

	public synchronized void reset() {
		ids.clear();
	}
}
