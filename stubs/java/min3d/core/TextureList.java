// Stand-in for the min3d library's min3d.core.TextureList: the texture ids an Object3d is drawn with.
package min3d.core;

import java.util.ArrayList;
import java.util.List;

public class TextureList {
	private final List<String> ids = new ArrayList<String>();

	public boolean addById(String id) {
		return ids.add(id);
	}

	public boolean removeById(String id) {
		return ids.remove(id);
	}

	public void removeAll() {
		ids.clear();
	}

	public int size() {
		return ids.size();
	}
}
