/*
 * A FrameLayout that scrolls its child vertically and pages it in steps of
 * NDailyApplication.FULL_SCREEN_HEIGHT. While a finger moves, onTouchEvent drags the content, but
 * only when the child is taller than mHeight. On release, a fast fling goes one page back or
 * forward through snapToScreen. Otherwise doUp treats a tiny drag as a tap for BookPageActivity,
 * or settles onto a page. Both paths turn a target page into a remaining pixel distance for
 * actionUp, which animates it on a Timer by posting steps to the handler. mCurrentScreen and
 * finished are shared by all these paths.
 */
package com.solderel.nddaily.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.solderel.nddaily.BookPageActivity;
import com.solderel.nddaily.NDailyApplication;

import java.util.Timer;
import java.util.TimerTask;

public class SKDScrollView extends FrameLayout{
	/**
	 * Vertical speed in pixels per second, since velocity is computed over 1000 ms; a release
	 * faster than this changes the page.
	 */
	private static final int SNAP_VELOCITY = 800;

	private int mTouchSlop = 0;

	private int mScrollX = 0;
	private int mScrollY = 0;

	private int mTouchState = 0;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	// 当前的滚动到第几页
	private int mCurrentScreen = 0;
	private VelocityTracker mVelocityTracker;
	private Scroller mScroller;

	private float mLastMotionX;
	private float mLastMotionY;

	private boolean isNext = false;
	private boolean isPre = false;
	private int childHeight = 0;
	/**
	 * True while no animation timer runs; actionUp ignores requests while it is false, and a new
	 * drag cancels the running timer.
	 */
	private boolean finished = true;
	
	private int mHeight;
	private int mWidth;
	
	private float startY = 0;
	private float startX = 0;

	public SKDScrollView(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		// A fixed height rather than a measured one; dragging only happens when the child is
		// taller than this.
		mHeight = 768;
		mWidth = 1024;
	}

	public SKDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mHeight = 768;
		mWidth = 1024;
	}

	/**
	 * Timer ticks run on a background thread, so each scroll step is sent here to run scrollBy on
	 * the thread that built this view.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			SKDScrollView.this.scrollBy(0,
					((Integer) message.obj).intValue());

		}
	};
	private Timer timer = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		System.out.println("SKDScrollView.onTouchEvent: "+event.toString());
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			// Captured at touch-down; it bounds the last reachable page in doUp and snapToScreen.
			childHeight = getChildAt(0).getHeight();
			/**
			 * If being flinged and user touches, stop the fling. isFinished
			 * will be false if being flinged.
			 */
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			startY = y;
			startX = x;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Scroll to follow the motion event
			if (childHeight > mHeight){
				// A drag during an animation stops the timer so the finger takes over at once.
				if(!finished && timer!=null){
					timer.cancel();
					finished = true;
				}
				mScrollY = getScrollY();
				// Positive when the finger moves up, which scrolls the content further down.
				int deltaY = (int) (mLastMotionY - y);
				
				Log.d("deltaY","deltaY: "+deltaY);
				mLastMotionY = y;
				
				// Steps under 5 pixels are dropped rather than accumulated, because mLastMotionY
				// has already moved on.
				if(Math.abs(deltaY) >=5){
					if (deltaY < 0){
						// When scrolled down, a downward drag stops at the top, e.g. scrollY 30
						// with deltaY -50 scrolls only -30; at or above the top the full delta
						// applies.
						if ( mScrollY > 0 )
							scrollBy(0, Math.max(-mScrollY, deltaY));
						else
							scrollBy(0, deltaY);
					}else if(deltaY > 0){
						final int bottomEdge = getChildAt(getChildCount() - 1).getBottom();
						final int height = getHeight();
						final int screenBottom = mScrollY + height;
						final int availableToScroll = bottomEdge - screenBottom;
						// E.g. bottom 2000, scrollY 1200 and height 768 leave 32, so a deltaY of
						// 50 scrolls 32; with nothing left the full delta is applied.
						if (availableToScroll > 0){
							scrollBy(0, Math.min(availableToScroll, deltaY));
						}else
							scrollBy(0, deltaY);
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);

			int velocityY = (int) velocityTracker.getYVelocity();

			mScrollY = getScrollY();
			
			// A positive velocity (finger moving down) goes back a page; a negative one goes
			// forward.
			if (velocityY > SNAP_VELOCITY){
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityY < -SNAP_VELOCITY){
				snapToScreen(mCurrentScreen + 1);
			} else {
				// Total drag since touch-down, positive when the finger moved down.
				doUp((int) (mLastMotionY - startY),(int)y);
				startY = 0;
				startX = 0;
			}

			// Recycled only on ACTION_UP; after ACTION_CANCEL the same tracker carries into the
			// next gesture.
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;

			break;

		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;

		default:
			break;
		}

		// Consumes every event so the whole gesture keeps coming to this view.
		return true;
	}
	
	public void setOffset(int offset){
		scrollBy(0,offset);
	}

	//点击消息
	private void doUp(int deltaY, int y){
		int scrollY = getScrollY();
		// Under 5 pixels of total drag counts as a tap, and the touch-down position goes to
		// BookPageActivity.onClick when that activity is the context.
		if(Math.abs(deltaY)<5){
			if(getContext() instanceof BookPageActivity){
				scrollBy(0,deltaY);
				((BookPageActivity)getContext()).onClick((int)startX,(int)startY);
			}
		}else{
			// A downward drag on page 0 only returns an overscroll above the top to 0; on later
			// pages it steps back one. If FULL_SCREEN_HEIGHT were 768, going from scrollY 1600 to
			// page 1 gives 768 - 1600 = -832.
			if (deltaY > 0){
				if(mCurrentScreen == 0){
					if(scrollY<0)
						deltaY = -scrollY;
				}else{
					mCurrentScreen--;
					deltaY = mCurrentScreen * NDailyApplication.FULL_SCREEN_HEIGHT -scrollY;
				}
			}else{
				mCurrentScreen++;
				// The forward step is undone when the new page would start at or past the child's
				// height, e.g. child 2000 and page 768: page 3 would start at 2304, so the view
				// stays on page 2.
				if(mCurrentScreen*NDailyApplication.FULL_SCREEN_HEIGHT >= childHeight)
					mCurrentScreen--;
				deltaY = mCurrentScreen * NDailyApplication.FULL_SCREEN_HEIGHT -scrollY;
			}
			this.actionUp(deltaY);
			invalidate();
		}
	}
	//判断上下翻转
	public void snapToScreen(int whichScreen){
		int deltaY = 0;
		// Any target above mCurrentScreen moves exactly one page forward; any other target moves
		// one page back, however far whichScreen is.
		isNext = whichScreen > mCurrentScreen;
		if (isNext) {
			mCurrentScreen++;
			if( mCurrentScreen*NDailyApplication.FULL_SCREEN_HEIGHT >= childHeight)
				mCurrentScreen--;
			// Uses the mScrollY captured on ACTION_UP, not a fresh getScrollY().
			deltaY = mCurrentScreen * NDailyApplication.FULL_SCREEN_HEIGHT-mScrollY;
		} else {
			if(mCurrentScreen == 0){
				if(mScrollY<0)
					deltaY = -mScrollY;
			}else{
				mCurrentScreen--;
				deltaY = mCurrentScreen * NDailyApplication.FULL_SCREEN_HEIGHT -mScrollY;
			}
		}

		this.actionUp(deltaY);
		invalidate();

	}
	//控制上下移动
	private void actionUp(final int delta) {
		// A request that arrives while an animation runs is dropped.
		if (finished) {
			timer = new Timer();
			finished = false;
			TimerTask task = new TimerTask() {
				int start = 0;

				@Override
				public void run() {
					if (delta < 0) {
						// Moves 50 pixels per tick and sends the remainder last. For delta -120 it
						// sends -50 and -50, then start reaches -150, so the last step is -120 +
						// 150 - 50 = -20, for a total of -120.
						if ((start -= 50) > delta) {
							Message message = handler.obtainMessage(0,
									Integer.valueOf(-50));
							handler.sendMessage(message);
						} else {
							finished = true;
							Message message = handler.obtainMessage(0,
									Integer.valueOf(delta - start - 50));
							handler.sendMessage(message);
							start = 0;
							cancel();
							timer.cancel();
						}
					} else {
						// For delta 120 it sends 50 and 50, then start reaches 150, so the last
						// step is 120 - 150 + 50 = 20. A delta of 0 sends a single 0.
						if ((start += 50) < delta) {
							Message message = handler.obtainMessage(0,
									Integer.valueOf(50));
							handler.sendMessage(message);
						} else {
							finished = true;
							Message message = handler.obtainMessage(0,
									Integer.valueOf(delta - start + 50));
							handler.sendMessage(message);
							cancel();
							timer.cancel();
						}
					}
					postInvalidate();
				}
			};
			// The first tick runs after 1 ms, then one every 40 ms.
			timer.schedule(task, 1, 40);
		}
	}
	
	/**
	 * Jumps without animation and uses the view's current height rather than FULL_SCREEN_HEIGHT as
	 * the page size.
	 */
	public void setToScreen(int whichScreen){
		mCurrentScreen = whichScreen;
		int newY = whichScreen * getHeight();
		scrollTo(0, newY);
		invalidate();
	}

}
