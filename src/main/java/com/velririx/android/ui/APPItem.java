/*
 * Holds one application entry for display: text identifiers for the app and the package and
 * activity of the component to launch, three integer ids for a head image and normal and clicked
 * icons, and three bitmaps for those same roles. The fields are public and also reachable through
 * getters and setters, so either route reads and changes the same state. Neither constructor sets
 * the bitmaps, so they stay null until a setter or direct assignment fills them.
 */
package com.velririx.android.ui;

import android.graphics.Bitmap;

public class APPItem {
	
	
	public String idX;
	public String appName;
	public String appCode;
	public String packageName;
	public String activityName;
	public int headID;
	public int normalID;
	public int clickID;
	
	public Bitmap headIconBitmap;
	public Bitmap appIconNormalBitmap;
	public Bitmap appIconClickBitmap;
	
	/**
	 * Leaves every field at its default: null strings and bitmaps, zero ids.
	 */
	public APPItem() {
		super();
	}  

	/**
	 * Sets every text and integer field in parameter order; the three bitmaps are left null.
	 */
	public APPItem(String idX, String appName,String appCode, String packageName,
			String activityName, int headID,int normalID, int clickID) {
		super();
		this.idX = idX;
		this.appName = appName;
		this.appCode = appCode;
		this.packageName = packageName;
		this.activityName = activityName;
		this.headID = headID;
		this.normalID = normalID;
		this.clickID = clickID;
	}



	public String getIdX() {
		return idX;
	}



	public void setIdX(String idX) {
		this.idX = idX;
	}



	public String getAppName() {
		return appName;
	}



	public void setAppName(String appName) {
		this.appName = appName;
	}



	public String getAppCode() {
		return appCode;
	}



	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}



	public String getPackageName() {
		return packageName;
	}



	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}



	public String getActivityName() {
		return activityName;
	}



	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}



	public Bitmap getHeadIconBitmap() {
		return headIconBitmap;
	}



	public void setHeadIconBitmap(Bitmap headIconBitmap) {
		this.headIconBitmap = headIconBitmap;
	}



	public Bitmap getAppIconNormalBitmap() {
		return appIconNormalBitmap;
	}



	public void setAppIconNormalBitmap(Bitmap appIconNormalBitmap) {
		this.appIconNormalBitmap = appIconNormalBitmap;
	}



	public Bitmap getAppIconClickBitmap() {
		return appIconClickBitmap;
	}



	public void setAppIconClickBitmap(Bitmap appIconClickBitmap) {
		this.appIconClickBitmap = appIconClickBitmap;
	}



	public int getHeadID() {
		return headID;
	}



	public void setHeadID(int headID) {
		this.headID = headID;
	}



	public int getNormalID() {
		return normalID;
	}



	public void setNormalID(int normalID) {
		this.normalID = normalID;
	}



	public int getClickID() {
		return clickID;
	}



	public void setClickID(int clickID) {
		this.clickID = clickID;
	}
	
	
	
	  
}
