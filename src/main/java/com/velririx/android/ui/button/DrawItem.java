/*
 * Holds one popup entry: an image resource id shown in the list, a name, and the package and
 * activity class names the list adapter uses to launch that activity.
 */
package com.velririx.android.ui.button;

public class DrawItem
{
	int icon;
	String name;
	String packageName;
	String activity;
	
	public DrawItem(int icon,String name,String packageName,String activity){
		this.icon=icon;
		this.name=name;
		this.packageName=packageName;
		this.activity=activity;
	}
	
	public int getIcon(){
		return icon;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public String getActivity(){
		return activity;
	}
}
