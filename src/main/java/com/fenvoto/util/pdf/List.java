/*
 * Holds an ordered string list for subclasses; renderList joins the entries with no separator, and
 * clear empties the list.
 */
package com.fenvoto.util.pdf;

import java.util.ArrayList;

abstract class List extends Base {
	protected ArrayList<String> mList = new ArrayList<String>();

	String renderList() {
		StringBuilder sb = new StringBuilder();

		for (int x = 0; x < mList.size(); x++)
			sb.append(mList.get(x).toString());
		return sb.toString();
	}

	@Override
	void clear() {
		mList.clear();
	}
}
