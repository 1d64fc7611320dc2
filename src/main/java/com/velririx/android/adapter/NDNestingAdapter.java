/*
 * Extends the base adapter with operations on a nested NDFlingGalleryLayout, found with
 * findFlingGalleryLayout inside a given element layout. One method reports whether the nested
 * gallery still has a page in a swipe direction; the others move it to its first or last page.
 */
package com.velririx.android.adapter;

import com.velririx.android.ui.NDElementLayout;
import com.velririx.android.ui.NDFlingGalleryLayout;

/**
 * 支持嵌套NDFlingGalleryLayout布局的数据适配器
 */
public class NDNestingAdapter extends NDFlingAdapter
{
    /**
     * 是否使父类获取事件
     * @param isLeft 是否向左快速滑动
     */
    public boolean interceptTouch(int currentPosition, NDElementLayout view, boolean isLeft)
	{
    	boolean intercept = false;
    	NDFlingGalleryLayout flingGalleryLayout = findFlingGalleryLayout(view);
    	if(flingGalleryLayout == null)
    	{
    		//没有包含的布局
    		intercept = false;
    	}
    	else
    	{
    		//包含有布局
    		int index = flingGalleryLayout.getCurrentAdapterIndex();
    		// Example: with 3 pages, index 1 gives true either way, while index 2 gives false for
    		// a right swipe and index 0 false for a left one.
    		if(!isLeft)
    		{
        		//点击向右滑动
        		if(index < flingGalleryLayout.getAdapter().getCount() - 1)
        		{
        			intercept = true;
        		}
    		}
    		else
    		{
        		//点击向左滑动
        		if(index > 0)
        		{
        			intercept = true;
        		}
    		}
    	}
    	//true 就是父类获取事件
    	return intercept;
	}

    /**
     * 接手上层的操作
     */
    public void resetNextChild(NDElementLayout view)
    {
    	// Each call searches the tree again; nothing is kept between calls.
    	NDFlingGalleryLayout flingGalleryLayout = findFlingGalleryLayout(view);
    	if(flingGalleryLayout != null)
    	{
    		//向右滑动 摘下布局的第一页
    		flingGalleryLayout.setCurrentPosition(0);
    	}
	}
    
    public void resetPreviousChild(NDElementLayout view)
    {
    	NDFlingGalleryLayout flingGalleryLayout = findFlingGalleryLayout(view);
    	if(flingGalleryLayout != null)
    	{
    		//向左滑动 摘下布局的最后一页
    		flingGalleryLayout.setCurrentPosition(flingGalleryLayout.getAdapter().getCount() - 1);
    	}
    }

    /**
     * 重置嵌套布局到第一页
     */
    public NDFlingGalleryLayout resetChildren(NDElementLayout view)
    {
    	//找不到嵌套布局时返回空
    	NDFlingGalleryLayout flingGalleryLayout = findFlingGalleryLayout(view);
    	if(flingGalleryLayout != null)
    	{
    		//初始化  当前布局为摘下布局的第一页
    		flingGalleryLayout.setCurrentPosition(0);
    	}
    	return flingGalleryLayout;
	}
}
