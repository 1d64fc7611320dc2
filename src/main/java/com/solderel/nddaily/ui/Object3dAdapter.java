/*
 * Contract for indexed items, each with a string key and a min3d Object3d; one getObject3d
 * overload also takes an existing object and a texture flag.
 */
package com.solderel.nddaily.ui;

import min3d.core.Object3d;

public interface Object3dAdapter { 
	public int getCount();
	public Object getItem(int index);
	public Object3d getObject3d(int index);
	public Object3d getObject3d(int index, Object3d object, boolean texture_flag);
	public String getItemKey(int index);
}
