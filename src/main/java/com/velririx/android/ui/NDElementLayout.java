/*
 * Fills its NDFlingGalleryLayout parent, to which it adds itself on construction, and shows the
 * adapter view for one position. refreshView builds that view on the calling thread when the
 * adapter has no handler; otherwise it submits AsyncAction to this element's single-thread
 * executor, which runs the adapter's makeView and posts endMakeView back through the handler. Both
 * paths fall back to an empty placeholder frame when the position is out of range or the adapter
 * returns null, and endMakeView then signals the monitor.
 */
package com.velririx.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NDElementLayout extends FrameLayout {
	
	
	private NDFlingGalleryLayout flingGallery;
	private FrameLayout invalidView;
	private int position;
	private NDFlingGalleryLayout.Monitor monitor;
	private View integrityView;
	/**
	 * One worker thread per element, so its AsyncAction jobs run one at a time in submission
	 * order; it is also handed to makeView and exposed by the getter.
	 */
	private ExecutorService executorService;
	
	 
	public NDElementLayout(NDFlingGalleryLayout flingGallery) {  
		super(flingGallery.getContext());
		this.flingGallery = flingGallery;
		invalidView = new FrameLayout(flingGallery.getContext());
		invalidView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
				FrameLayout.LayoutParams.FILL_PARENT));
		flingGallery.addView(this);
	 
		executorService = Executors.newSingleThreadExecutor();
	}
	
	public ExecutorService getExecutorService() {
		return executorService;
	}
	
	public void setMonitor(NDFlingGalleryLayout.Monitor monitor) {
		this.monitor = monitor;
	}
	
	
	 
	/**
	 * Every layout pass calls the adapter's delayLoadImage, if an adapter is set.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, 
			int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(flingGallery.mAdapter!=null) {
			flingGallery.mAdapter.delayLoadImage();
		}
		
		
		
	}
	
	/**
	 * position is stored in a field before the job is submitted because AsyncAction and
	 * endMakeView read it later; a second call before the job runs changes which position they
	 * build.
	 */
	public void refreshView(int position) {
		this.position = position;
		if(flingGallery.mAdapter!=null && flingGallery.mAdapter.getHandler()!=null) {
			//异步操作生成新的view
			executorService.submit(new AsyncAction());
		} else {
			//同步操作生成新的view
			//判断之前是否有view,如果有视图则先移除视图
			if(integrityView!=null) {
				removeView(integrityView);
			}
			if(flingGallery.mAdapter!=null) {
				// The valid range is 0 through getLastAdapterIndex inclusive; anything outside it
				// shows invalidView.
				if(position>=0 && position<=flingGallery.getLastAdapterIndex()) {
					integrityView = flingGallery.mAdapter.getView(position, null, this);
				} else {
					integrityView = null;
				}
				if(integrityView==null) {
					integrityView = invalidView;
				}
				if(integrityView.getParent()!=null) {
					((ViewGroup)(integrityView.getParent())).removeView(integrityView);
				}
				addView(integrityView);
			}
		}
	}
	
	/**
	 * Touches the view hierarchy, which is why AsyncAction posts it through the adapter's handler
	 * instead of calling it on the worker thread.
	 */
	public void endMakeView() {
		//判断之前是否有view,如果有视图则先移除视图
		if(integrityView!=null) {
			removeView(integrityView);
		}
		if(position>=0 && position<=flingGallery.getLastAdapterIndex()) {
			integrityView = flingGallery.mAdapter.getView(position, null, this);
		} else {
			integrityView = null;
		}
		if(integrityView==null) {
			integrityView = invalidView;
		}
		// As on the sync path, an adapter view still in another parent is detached first. Other add
		// failures are only printed, so the monitor is still signalled below.
		if(integrityView.getParent()!=null) {
			((ViewGroup)(integrityView.getParent())).removeView(integrityView);
		}
		try {
			addView(integrityView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// setMonitor must have been called before this runs, since the monitor is used without
			// a null check.
			this.monitor.gotMessage();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives this element focus, reports the gallery's current adapter index to the selection
	 * listener with a null parent, and passes the view at currentViewIndex to the adapter's
	 * flingGalleryLog. The id argument is always getId(), since this is never null.
	 */
	public void requestFocusDelegate() {
		this.requestFocus(); 
		if (flingGallery.onItemSelectedListener != null) {
			flingGallery.onItemSelectedListener.onItemSelected(null,
					this,
					flingGallery.currentAdapterIndex,
					this != null ? getId() : -1);
		}
		flingGallery.mAdapter.flingGalleryLog(
				flingGallery.elementViews[flingGallery.currentViewIndex], 
				flingGallery.currentAdapterIndex);
	}
	
	public class AsyncAction implements Runnable {
 
		@Override
		public void run() {
			//异步操作生成新的view
			//判断position是否越界
			if(position<0 || position>flingGallery.getLastAdapterIndex()) {
				flingGallery.mAdapter.getHandler().post(new Runnable() {
					@Override
					public void run() {
						endMakeView();
					}
				});
				return;
			}
			// When makeView returns true the view is installed now through the handler; when it
			// returns false nothing is posted here.
			boolean suspend = flingGallery.mAdapter.makeView(NDElementLayout.this, executorService, position); 
			if(suspend) {
				flingGallery.mAdapter.getHandler().post(new Runnable() {
					@Override
					public void run() {
						endMakeView(); 
					}
				});
			}
		}
	}
	
}
