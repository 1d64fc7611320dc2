/*
 * Holds one launchable application's display data: integer head and app icon ids plus the app name
 * and the package and class names of its component, all set by the constructor and changeable
 * afterwards through setters.
 */
package com.velririx.android.ui;

public class GroupApplication {
	private int app_icon;
	private String app_name;
	private String package_name;
	private String class_name;
	private int head_icon;
	
	public GroupApplication(int head_icon,int app_icon, String app_name, String package_name, String class_name) {
		super();
		// The head icon goes through its setter while the other fields are assigned directly; both
		// store the value unchanged.
		this.setHead_icon(head_icon);
		this.app_icon = app_icon;
		this.app_name = app_name;
		this.package_name = package_name;
		this.class_name = class_name;
	}

	public int getApp_icon() {
		return app_icon;
	}

	public void setApp_icon(int app_icon) {
		this.app_icon = app_icon;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public String getClass_name() {
		return class_name;
	}

	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}

	public void setHead_icon(int head_icon) {
		this.head_icon = head_icon;
	}

	public int getHead_icon() {
		return head_icon;
	}
}
