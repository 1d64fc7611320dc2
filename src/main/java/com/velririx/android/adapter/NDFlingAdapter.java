/*
 * Provides a base BaseAdapter whose overridable methods return empty defaults, plus static helpers
 * that search view trees depth-first. Each search walks a ViewGroup's children in index order,
 * recurses into nested ViewGroups and returns the first match in that order. recycleBitmap ties
 * these together: it gathers the String tags of every ImageView under a gallery layout, then
 * recycles and drops each cached bitmap whose key is not among them, using the map from
 * getBitMapCache. With the default null cache, recycleBitmap returns at once.
 */
package com.velririx.android.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velririx.android.ui.NDElementLayout;
import com.velririx.android.ui.NDFlingGalleryLayout;
import com.velririx.android.ui.NDFlingHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * 所有的数据适配器的父类
 */
public class NDFlingAdapter extends BaseAdapter
{

    /** 
     * getCount  获取所有的大项目  
     * @return 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
		// The base reports zero items, and getItem, getItemId and getView likewise return empty
		// defaults unless overridden.
		return 0;
	}

    /** 
     * getItem  获取大项目中的某一项
     * @param position
     * @return 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
		return null;
	}

    /** 
     * getItemId
     * @param position
     * @return 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
		return 0;
	}

    /** 
     * getView  大项目的界面
     * @param position
     * @param convertView
     * @param parent
     * @return 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position , View convertView , ViewGroup parent)
    {
		return null;
	}

    /** 
     * makeView  制作大项目中的某一项界面
     * @param view
     * @param service
     * @param currentPosition
     * @return 
     */
    public boolean makeView(NDElementLayout view, ExecutorService service , int currentPosition)
    {
    	// Returns true without using view or service.
    	return true;
    }
    
    /** 
     * delayLoadImage  加载差异化
     */
    public void delayLoadImage()
    {
    }
    
    /** 
     * getHandler  获取Handler
     * @return 
     */
    public NDFlingHandler getHandler()
    {
		return null;
	}

    public void showProgress()
    {
		// Only logs the call with the current time at error level; nothing is shown on screen.
		Log.e(getClass().getName() , "showProgress:" + System.currentTimeMillis());
	}
    public void hideProgress()
    {
		Log.e(getClass().getName() , "hideProgress:" + System.currentTimeMillis());
	}


    /** 
     * recycleBitmap  回收内存
     * @param galleryLayout 
     */public void recycleBitmap(NDFlingGalleryLayout galleryLayout)
    {
    // galleryLayout must not be null, since its children are walked below. Example: cache keys a,
    // b and c with on-screen tags a and c leave b to be recycled and removed.
    if(getBitMapCache() == null)
    {
    	return;
    }
	List<String> usedTags = new ArrayList<String>();
	List<String> deleteList = new ArrayList<String>();
	findAllImageStringTag(usedTags,galleryLayout);
	for(String string : usedTags)
	{
		Log.e(getClass().getName() , "string:" + string);
	}
	// getBitMapCache() is called afresh at each step, so an override must keep returning the same
	// map for these removals to reach the scanned keys.
	Set<String> set = getBitMapCache().keySet();
	for(Iterator<String> iterator = set.iterator();iterator.hasNext();)
	{
		String key = iterator.next();
		Log.e(getClass().getName() , "key:" + key);
		// contains is a linear scan of usedTags, so each cache key costs time in proportion to the
		// number of tags found.
		if(!usedTags.contains(key))
		{
			deleteList.add(key);
		}
	}
	Log.e(getClass().getName() , "key:---------------------------------------");
	// Keys are collected first and removed here, so the key set is not changed while it is being
	// iterated.
	for(String string : deleteList)
	{
		Bitmap bitmap = getBitMapCache().get(string);
		// A null entry is still removed below, and a failure in recycle is printed with the key
		// removed anyway.
		if(bitmap != null)
		{
			try
			{
				bitmap.recycle();
				System.gc();
				Log.e(getClass().getName() , "do recycleBitmap:" + string);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		getBitMapCache().remove(string);
	}
}
    
    /** 
     * getBitMapCache  获取图片缓存子类实现
     * @return 
     */
    public Map<String,Bitmap> getBitMapCache()
    {
    	return null;
    }

    public void endSetCurrentPosition(NDElementLayout view, int currentAdapterIndex)
    {
	}

    /** 
     * 日志系统
     * @param elementViews
     * @param currentAdapterIndex 
     */public void flingGalleryLog(NDElementLayout elementViews , int currentAdapterIndex)
    {
    // Logs the index, then every String tag of the ImageViews under elementViews, each at error
    // level.
    Log.e(getClass().getName() , "flingGalleryLog index:" + currentAdapterIndex);
    List<String> tags = new ArrayList<String>();
    findAllImageStringTag(tags , elementViews);
    for(String string : tags)
    {
    	Log.e(getClass().getName() , "log Image error!" + string);
    }
    
}

    /** 
     * findFlingGalleryLayout  找到最近的NDFlingGalleryLayout布局
     * @param parent
     * @return 
     */
    public static NDFlingGalleryLayout findFlingGalleryLayout(ViewGroup parent)
    {
    	//如果是自己 直接返回
    	if(parent instanceof NDFlingGalleryLayout)
    	{
    		return (NDFlingGalleryLayout)parent;
    	}
    	// Each ViewGroup child is searched depth-first in index order and the first layout found
    	// is returned; other children are skipped.
    	for(int index = 0; index < parent.getChildCount(); index++)
    	{
    		View view = parent.getChildAt(index);
    		if(view instanceof ViewGroup)
    		{
    			NDFlingGalleryLayout layout = findFlingGalleryLayout((ViewGroup)view);
    			if(layout != null)
    			{
    				return findFlingGalleryLayout((ViewGroup)view);
    			}
    		}
    	}
    	return null;
    }
    

    /** 
     * findImageViewByStringTag  通过string标签找到ImageView
     * @param parent
     * @param tag
     * @return 
     */
    public static ImageView findImageViewByStringTag(ViewGroup parent , String tag)
    {
    	// parent itself is not tested. An ImageView is checked but never descended into; a match
    	// needs a String tag equal to tag, so a null tag never matches.
    	ImageView imageView = null;
    	for(int index = 0; index < parent.getChildCount(); index++)
    	{
    		View view = parent.getChildAt(index);
    		if(view instanceof ImageView)
    		{
    			imageView = (ImageView)view;
    			Object objectTag = view.getTag();
    			if(objectTag != null)
    			{
    				if(objectTag instanceof String && objectTag.equals(tag))
    				{
    					return imageView;
    				}
    			}
    		}
    		else if(view instanceof ViewGroup)
    		{
    			imageView = findImageViewByStringTag((ViewGroup)view , tag);
    			if(imageView != null)
    			{
    				return imageView;
    			}
    		}
    	}
    	return null;
    }
    
    /** 
     * findImageViewByObjectTag  通过其他类型标签找到ImageView
     * @param parent
     * @param tag
     * @return 
     */
    public static ImageView findImageViewByObjectTag(ViewGroup parent , Object tag)
    {
    	// Same walk as the String version, but any tag type matches through the view tag's equals,
    	// so an argument of Integer 5 matches an Integer tag of 5; a null argument never matches.
    	ImageView imageView= null;
    	for(int index = 0; index < parent.getChildCount(); index++)
    	{
    		View view = parent.getChildAt(index);
    		if(view instanceof ImageView)
    		{
    			imageView = (ImageView)view;
    			Object object = view.getTag();
    			if(object != null)
    			{
    				if(object.equals(tag))
    				{
    					return imageView;
    				}
    			}
    		}
    		else if(view instanceof ViewGroup)
    		{
    			imageView = findImageViewByObjectTag((ViewGroup)view , tag);
    			if(imageView != null)
    			{
    				return imageView;
    			}
    		}
    	}
    	return null;
    }
    
    /** 
     * findAllImageStringTag  查找所有tag
     * @param tags
     * @param parent
     */
    public static void findAllImageStringTag(List<String> tags , ViewGroup parent)
    {
    	// Appends to tags without clearing it. Duplicate tags are kept, and non-String tags
    	// are ignored.
    	for(int index = 0; index < parent.getChildCount(); index++)
    	{
    		// Only ViewGroups are recursed into, so the search stops at each ImageView.
    		View view = parent.getChildAt(index);
    		if(view instanceof ImageView)
    		{
    			Object objectTag = view.getTag();
    			if(objectTag != null)
    			{
    				if(objectTag instanceof String)
    				{
    		    		tags.add((String) objectTag);
    				}
    			}
    		}
    		else if(view instanceof ViewGroup)
    		{
    			findAllImageStringTag(tags,(ViewGroup)view );
    		}
    	}
    }
    /** 
     * findLinearLayoutByStringTag  通过tag查找LinearLayout
     * @param parent
     * @param tag
     * @return 
     */
    public static LinearLayout findLinearLayoutByStringTag(ViewGroup parent , String tag)
    {
    	// Unlike the other searches, parent itself is tested first, so a matching root is returned
    	// before any descendant.
    	Object object = parent.getTag();
    	if(parent instanceof LinearLayout )
    	{
    		if(object != null && object instanceof String && object.equals(tag))
    		{
    			return (LinearLayout)parent;
    		}
    	}
    	LinearLayout layout= null;
    	// Children are searched in pre-order; only a ViewGroup can be or contain a LinearLayout,
    	// so other views are skipped.
    	for(int index = 0; index < parent.getChildCount(); index++)
    	{
    		View view = parent.getChildAt(index);
    		if(view instanceof ViewGroup)
    		{
    			layout = findLinearLayoutByStringTag((ViewGroup)view , tag);
    			if(layout != null)
    			{
    				return layout;
    			}
    		}
    	}
    	return null;
    }
}
