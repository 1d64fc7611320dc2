package com.velririx.android.ui.button;

/**
 * Icon resource plus the package and activity class used to launch an app.
 */
public class DrawItem
{
	int icon;
	String name;
	String pacakage;
	String activity;
	
	public DrawItem(int icon,String name,String pacakage,String activity){
		this.icon=icon;
		this.name=name;
		this.pacakage=pacakage;
		this.activity=activity;
	}
	
	public int getIcon(){
		return icon;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPacakage(){
		return pacakage;
	}
	
	public String getActivity(){
		return activity;
	}
}
