/*
 * A sideways-swiping gallery that cycles three element views over an adapter's items. The shown
 * view rests at scroll 0, the previous one at +(width+padding) and the next one at the negative of
 * that, and parallelMove shifts all three together. Touches pass through onInterceptTouchEvent,
 * which claims a gesture unless a nesting adapter keeps it, and then through a GestureDetector
 * whose listener drags the views or calls move on a fast fling. On release, processFling picks a
 * target view and a duration and submits a FlingScrollThread, which posts per-frame offsets and a
 * stop message back to a Handler. stopFlingScroll then updates both indices and reloads the view
 * that wrapped around, waiting on a Monitor thread when the adapter has a handler.
 */
package com.velririx.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.velririx.android.adapter.NDFlingAdapter;
import com.velririx.android.adapter.NDNestingAdapter;
import com.velririx.android.adapter.NDSpanAdapter;
import com.velririx.android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 左右滑动的Gallery，由三个视图循环复用。
 */
public class NDFlingGalleryLayout extends FrameLayout {
	/**
	 * Milliseconds for a full-width snap; processFling scales this by the fraction of distance
	 * still to travel.
	 */
	private int mAnimationDuration = 500; // 动画持续时间
	private float mSnapBorderRatio = 0.5f; // 判断滑动距离的比例

	FlingGestureListener gestureListener; 
	private GestureDetector gestureDetector;
	private FlingScrollThread animationThread;

	/**
	 * Fixed ring of three views; getPrevViewIndex and getNextViewIndex wrap through indices 0..2.
	 */
	NDElementLayout[] elementViews;
	NDFlingAdapter mAdapter;
	NDNestingAdapter mNestingAdapter;
	NDSpanAdapter mSpanAdapter;

	// 左右View之间保留的空隙
	private int mPaddingWidth;

	OnItemSelectedListener onItemSelectedListener;

	protected volatile  boolean interceptFlag;

	/** 标记从哪个位置开始 */
	int currentAdapterIndex = 0;
	/**
	 * Which of the three elementViews shows currentAdapterIndex.
	 */
	int currentViewIndex = 0;

	private int mWidth = 0;

	/**
	 * Set on ACTION_DOWN in the intercept path and read as the gesture's start point by onScroll,
	 * onFling and the intercept offsets.
	 */
	private float initX;// 记录手指按下时的横坐标。
	private float initY;// 记录手指按下时的纵坐标。
	
	/**
	 * A single worker runs each FlingScrollThread's run method as a plain task, so queued scrolls
	 * run one after another.
	 */
	private ExecutorService executorService;
	private int currentPosition;
	private Monitor monitor;
	/**
	 * Blocks a thread on its own lock until gotMessage is called, then runs runHandle once on that
	 * thread. The while loop on go means a signal that arrives before run starts is not lost, and
	 * a spurious wakeup does not count as a signal.
	 */
	class Monitor implements Runnable {
		private volatile boolean go = false;
		RunHandle runHandle;

		/**
		 * Synchronized so that setting go and the notify happen under the same lock that run waits
		 * on.
		 */
		public synchronized void gotMessage() throws InterruptedException {
			go = true;
			notify();
		}

		public void run() {
			synchronized (this) {
				try {
					while (!go) {
						System.out.println("He has wait");
						wait();
					}
					if (runHandle != null) {
						System.out.println("He has gone.");
						runHandle.doAction();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public NDFlingGalleryLayout(Context context) {
		super(context);
		init();
	}

	public NDFlingGalleryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Handler and GestureDetector are not built here; initContantHandler creates them on the first
	 * touch or key.
	 */
	private void init() {
		System.out.println("-------------------hello-------------------------");
		elementViews = new NDElementLayout[3];
		for (int i = 0; i < elementViews.length; i++) {
			// 三个视图循环复用，其他各函数用到该数组时，都必须与之一致。
			elementViews[i] = new NDElementLayout(this);
		}
		gestureListener = new FlingGestureListener();
		animationThread = new FlingScrollThread();
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * 设置属性
	 * 
	 * @param mPaddingWidth
	 *            视图左右间距，为0则表示无左右间距
	 * @param mAnimationDuration
	 *            动画的持续时间
	 * @param mSnapBorderRatio
	 *            滑动动作判断的比例，范围为0-1，范围大容易滑动但左右图片会有部分显示出来，范围小不易滑动
	 */
	public void setInitParam(int mPaddingWidth, int mAnimationDuration, float mSnapBorderRatio) {
		// For padding, duration and ratio, a zero argument keeps the current value.
		if (mPaddingWidth != 0) {
			this.mPaddingWidth = mPaddingWidth;
		}
		if (mAnimationDuration != 0) {
			this.mAnimationDuration = mAnimationDuration;
		}
		if (mSnapBorderRatio != 0) {
			this.mSnapBorderRatio = mSnapBorderRatio;
		}
		this.mPaddingWidth = mPaddingWidth;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width drives parallelMove, judgeDirection and processFling, and stays 0 until the first
		// layout pass.
		mWidth = right - left;
		// 已经确定下宽度
		// 判断是否需要重建视图布局，只有当Layout大小发生变化才更新
		if (changed) {
			// Puts the three views back at their rest offsets around the current view after a size
			// change.
			parallelMove(0, currentViewIndex);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		switch (keyCode) {
		// move(-1) sets moveDirection to +1, which goes to the previous item. Right goes to the
		// next item.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			move(-1);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			move(1);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {	
		// The animation thread flips tInScrollProgress, and LOCK keeps this check and the dispatch
		// together as one step.
		synchronized (LOCK) {
			// 滚动动画进行中时拦截所有触摸事件
			if(this.animationThread.tInScrollProgress){
				return true;
			}
			return onInterceptTouchEventDispatch(ev);
		}
	} 
	private final Object LOCK = new Object();
	/**
	 * On DOWN, records the start point and does not intercept, so children receive the down event.
	 * On MOVE and UP, the decision uses the offset from that start.
	 */
	private boolean onInterceptTouchEventDispatch(MotionEvent ev) {
			// ------------------------分发拦截事件-----------------------
			int x = (int) (ev.getX() - initX);// 获取移动的水平方向上的偏移量。
			int y = (int) (ev.getY() - initY);// 获取移动的竖直方向上的偏移量。
			switch (ev.getAction()) {
			// 手指按下的时候，记录当前按下点的坐标。
			case MotionEvent.ACTION_DOWN:
				initX = ev.getX();
				initY = ev.getY();
				interceptFlag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				interceptTouchEventDispatch(x, y);
				break;
			case MotionEvent.ACTION_UP:
				interceptTouchEventDispatch(x, y);
				break;
			}
		return this.interceptFlag;
	}
	private void interceptTouchEventDispatch(int x, int y) {
		// Movement inside a 10px box does not intercept; for example, x=8, y=-3 gives false.
		// Beyond that box, a nesting adapter can keep the gesture for its child, where x>0 means
		// the finger moved right. Otherwise the gallery intercepts.
		if(Math.abs(x) < 10 && Math.abs(y) < 10){
			interceptFlag = false;
		}else if(this.mNestingAdapter != null 
				&& this.mNestingAdapter.interceptTouch(currentAdapterIndex
						, this.elementViews[currentViewIndex]
						, x > 0)){
			interceptFlag = false;
		}else{
			interceptFlag = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {			
		// Creates the Handler and detector on first use, on the thread that handles touches.
		initContantHandler();
		if (animationThread.isAlive()
				&& animationThread.getState() != Thread.State.NEW){
			return true;
		}
		if(this.animationThread.tInScrollProgress){
			return true;
		}
		// 如果没有Item，那么不处理。
		// 如果只有一个Item，也不需要处理
		if (mAdapter.getCount() <= 1)
			return true;
		boolean result = gestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {// 监听手指抬起的动作。
			// A drag that ended without a fling snaps or bounces here. A fling has already started
			// its own scroll through move.
			if (gestureListener.dragging && !gestureListener.fling) {
				// 进入水平滚动，启动边界处理
				int moveDirection = judgeDirection();
				processFling(moveDirection);
			}
		}
		return result;
	}
	private void initContantHandler() {		
		if(this.animationThread.myHandler == null){
			// what 3 carries a pixel delta for one frame in arg1; what 2 ends the scroll. Both run
			// on the thread that created this Handler, so the views are scrolled there and not on
			// the animation worker.
			animationThread.myHandler = new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					if(msg.what == 2){
						animationThread.stopFlingScroll();
					}else if(msg.what == 3){
						animationThread.flingScroll(msg.arg1);		
					}
				}
			};
		}
		if(gestureDetector == null){
			gestureDetector = new GestureDetector(gestureListener);
		}
	}

	/**
	 * 让一组View统一滚动，以指定的View为基准，其前后的View被带动滚动。
	 * 
	 * @param scrollOffset
	 * @param initialIndex
	 */
	private void parallelMove(int scrollOffset, int initialIndex) {
			// Each view gets a base offset of 0, +(w+p) for the previous view or -(w+p) for the
			// next view, plus scrollOffset. For example, with w=720, p=20 and offset -100, the
			// current view is at -100, the previous at 640 and the next at -840.
			for (int i = 0; i < elementViews.length; i++) {
				int offsetWidth = 0;
				// 取得前一个位置
				if (i == getPrevViewIndex(initialIndex)) {
					offsetWidth = mWidth + mPaddingWidth;
				}
				// 取得后一个位置
				else if (i == getNextViewIndex(initialIndex)) {
					offsetWidth = -(mWidth + mPaddingWidth);
				}
		
				// 拖动数值 = 绝对数值 + 偏移数值
				elementViews[i].scrollTo(scrollOffset + offsetWidth, 0);
				if(i == 0 && this.currentAdapterIndex % 3 == 0){
					Log.debug(getClass().getName(), "move:(scrollOffset + offsetWidth)+" + i + "____:____" + (scrollOffset + offsetWidth));
				}else if(i == 1 && this.currentAdapterIndex % 3 == 1){
					Log.debug(getClass().getName(), "move:(scrollOffset + offsetWidth)+" + i + "____:____" + (scrollOffset + offsetWidth));
				}else if(i == 2 && this.currentAdapterIndex % 3 == 2){
					Log.debug(getClass().getName(), "move:(scrollOffset + offsetWidth)+" + i + "____:____" + (scrollOffset + offsetWidth));
				}
			}

	}

	/**
	 * 手指离开屏幕时，判断手指的移动方向。
	 */
	private int judgeDirection() {
		// Snap threshold example: width 800 and ratio 0.5 give 400. An offset of -400 or less
		// selects the previous item (+1), and 400 or more selects the next item (-1). Anything in
		// between leaves moveDirection as onScroll set it (0), so the view bounces back. A larger
		// ratio gives a smaller threshold.
		int rollOffset = mWidth - (int) (mWidth * mSnapBorderRatio);
		int currentOffset = elementViews[currentViewIndex].getScrollX();

		if (currentOffset <= rollOffset * -1) {
			gestureListener.moveDirection = 1;
		}
		if (currentOffset >= rollOffset) {
			gestureListener.moveDirection = -1;
		}
		return gestureListener.moveDirection;
	}

	/**
	 * 手指离开屏幕时，根据拖动的方向进行相应的反应。
	 * 
	 * @param moveDirection
	 * 
	 */
	private void processFling(int moveDirection) {
		// Clears the drag state so the next gesture starts a fresh drag in onScroll.
		gestureListener.dragging = false;
		gestureListener.fling = false;
		int pos = currentViewIndex;
		float initialOffset = Math.abs(elementViews[pos].getScrollX());
		// Durations scale against 1024px, or the view width when it is wider. For example, an
		// offset of 256 gives percent 0.75, so 500ms becomes 375ms.
		float perX = Math.max(1024, mWidth);
		float percent = (perX - initialOffset) / perX;
		// 向上
		if (moveDirection > 0 && currentAdapterIndex > 0) {
			pos = getPrevViewIndex(currentViewIndex);
		}
		// 向下
		else if (moveDirection < 0 && currentAdapterIndex < getLastAdapterIndex()) {
			pos = getNextViewIndex(currentViewIndex);
		}
		// 回弹
		else {
			// Bounce time is proportional to the offset. For example, 256px of offset with perX
			// 1024 gives about 0.25, so 500ms becomes 125ms. An offset of 0 gives a duration that
			// truncates to 0.
			percent = (0.1f + initialOffset) / perX;
		}

		// 根据距离完成相应的比例
		long duration = (long) (mAnimationDuration * percent);
		// With zero duration nothing is submitted, and tInScrollProgress stays false.
		if (duration > 0) {
			if (animationThread.getState() == Thread.State.TERMINATED) {
				animationThread.interrupt();
				animationThread = new FlingScrollThread();
			}
			// The fields and tInScrollProgress are set on the calling thread before the task is
			// queued, so touches and keys are blocked at once.
			animationThread.prepareScroll(pos, duration);

			executorService.submit(animationThread);
		}
	}

	public FlingScrollThread getAnimationThread() {
		return animationThread;
	}

	public class FlingScrollThread extends Thread {
		private float tDuration;
		private int tToViewIndex;
		private int tNextViewIndex;
		/**
		 * tToOffset is left at 0, so every scroll ends with the target view at its rest offset.
		 */
		private int tFromOffset;
		private int tToOffset;
		private int tCurrentViewIndex;
		private int tCurrentAdapterIndex;
		private int reloadViewNumber;
		private int reloadPosition;
		private FlingGestureListener tGestureListener;
		/**
		 * True from prepareScroll until finishLoadView. While it is set, touches are swallowed and
		 * move ignores keys.
		 */
		boolean tInScrollProgress;
		private Handler myHandler;
		/**
		 * Frame interval in milliseconds; run sleeps this long between frames.
		 */
		private int per_times = 80;// 每隔80ms移动一帧

		public void prepareScroll(int position, long duration) {
			this.tCurrentAdapterIndex = currentAdapterIndex;// 备份，从这个位置开始
			this.tCurrentViewIndex = currentViewIndex;// 备份，从这个位置开始
			this.tDuration = duration;// 移动时间
			this.tNextViewIndex = position;// 要记录将要去到的位置
			this.tGestureListener = gestureListener;
			if (tToViewIndex != tNextViewIndex) {
				tToViewIndex = tNextViewIndex;
			}
			// The start is the target view's current offset. For example, going to the next view
			// after dragging 300px with w=720 and p=0 starts at 300-720=-420 and animates to 0.
			this.tFromOffset = elementViews[tToViewIndex].getScrollX(); // 得到当前位置的偏移量
			this.tInScrollProgress = true;// 进入预备运行状态
		}

		public void flingScroll(int interpolatedTime) {
			// Adds up the deltas. Values within 20px of 0 snap to 0, so rounding does not leave a
			// gap.
			tFromOffset += interpolatedTime;
			// 填补空隙
			if (Math.abs(tFromOffset) <= 20) {
				tFromOffset = 0;
			}
			// Moves the other views relative to the target view so that they follow it.
			parallelMove(tFromOffset, tToViewIndex);
		}

		public void stopFlingScroll() {
			// 归位
			parallelMove(0, tToViewIndex);
			Log.debug(getClass().getName(),"move:-------------------------------------------------------------------");
			boolean isRelease = false;
			// 如果要修改当前位置
			if (tNextViewIndex != tCurrentViewIndex) {
				isRelease = true;
				reloadPosition = 0;
				reloadViewNumber = 0;
				
				if (tGestureListener.moveDirection > 0 && tCurrentAdapterIndex > 0) {
					currentAdapterIndex = getPrevAdapterIndex(tCurrentAdapterIndex);
					reloadViewNumber = getNextViewIndex(tCurrentViewIndex);
					reloadPosition = getPrevAdapterIndex(getPrevAdapterIndex(tCurrentAdapterIndex));
				}
				// 向下
				else if (tGestureListener.moveDirection < 0
						&& tCurrentAdapterIndex < getLastAdapterIndex()) {
					currentAdapterIndex = getNextAdapterIndex(tCurrentAdapterIndex);
					reloadViewNumber = getPrevViewIndex(tCurrentViewIndex);
					reloadPosition = getNextAdapterIndex(getNextAdapterIndex(tCurrentAdapterIndex));
				}
				currentViewIndex = tNextViewIndex;
				if(mAdapter.getHandler() != null){
					mAdapter.showProgress();
				}
				elementViews[reloadViewNumber].refreshView(reloadPosition);
			}
			// With an adapter handler, finishLoadView and resetting moveDirection wait on a
			// Monitor thread and then run on that handler. Until then, tInScrollProgress stays
			// true.
			if(isRelease && mAdapter.getHandler() != null){
				monitor = new Monitor();
				elementViews[reloadViewNumber].setMonitor(monitor);
				monitor.runHandle = new RunHandle() {
					 public void doAction() {
						mAdapter.getHandler().post(new Runnable() {
							public void run() {
								finishLoadView();
								// 释放
								tGestureListener.moveDirection = 0;
								mAdapter.hideProgress();
							}
						});
						
					}
				};
				new Thread(monitor).start();
			}else{
				finishLoadView();
				// A bounce that still has a direction means the drag pushed past the first or last
				// item, so a span adapter is told to go on through.
				if(!isRelease){
					if (tGestureListener.moveDirection > 0) {
						if(mSpanAdapter != null){
							mSpanAdapter.throughToPrevious();
						}
					}else if (tGestureListener.moveDirection < 0) {
						if(mSpanAdapter != null){
							mSpanAdapter.throughToNext();
						}
					}
				}
				tGestureListener.moveDirection = 0;
			}
		}
		private void finishLoadView() {
			// tInScrollProgress is cleared last, so input stays blocked while focus, nesting
			// resets and bitmap recycling run.
			elementViews[currentViewIndex].requestFocusDelegate();
			if(mNestingAdapter != null){
				mNestingAdapter.resetNextChild(elementViews[getNextViewIndex(currentViewIndex)]);
				mNestingAdapter.resetPreviousChild(elementViews[getPrevViewIndex(currentViewIndex)]);
				for (int i = 0; i < elementViews.length; i++) {
					if (currentViewIndex != i) {
						mNestingAdapter.resetChildren(elementViews[i]);
					}
				}
			}
			// 缓存回收
			if(mAdapter != null){
				mAdapter.recycleBitmap(NDFlingGalleryLayout.this);
			}
			tInScrollProgress = false;
		}

		@Override
		public void run() {

			try {
				// 按时间匀减速运动
				float offset = tToOffset - tFromOffset;
				float a = (offset * 2) / (tDuration * tDuration);
				tDuration -= per_times;
				float remain;
				while (!(tDuration < 0)) {
					// 剩余时间对应的剩余距离
					remain = (a * tDuration * tDuration) / 2;
					myHandler.sendMessage(myHandler.obtainMessage(3, Math.round(offset - remain), 0));
					offset = remain;
					tDuration -= per_times;
					// 控制移动频率
					Thread.sleep(per_times);
				}
				myHandler.sendMessage(myHandler.obtainMessage(2));
			} catch (Exception e) {// 可能是发生的中断异常，必须try语句

				e.printStackTrace();
			}
		}

	}

	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * onFling ignores anything slower than this, in pixels per second as reported by
		 * GestureDetector.
		 */
		private final int moveSpeed = 400;// 划动的最小加速度
		/**
		 * onFling ignores horizontal travel from initX that is not greater than this many pixels.
		 */
		private final int moveMinDistance = 80;// 划动的最小距离
		/**
		 * +1 means previous, -1 means next, and 0 means stay.
		 */
		int moveDirection = 0;
		boolean dragging = false;
		boolean fling = false;

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true on down lets the detector go on to deliver scroll and fling
			// callbacks.
			return true;
		}

		/**
		 * 手指在屏幕上滑动时
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float currentOffset = 0;
			// 水平滚动
			if (!dragging) {
				dragging = true;
				moveDirection = 0;
				// 初始化拖动值
				currentOffset = elementViews[currentViewIndex].getScrollX();
			}
			int scrollOffset = (int) (initX + currentOffset - e2.getX());

			parallelMove(scrollOffset, currentViewIndex);
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 过渡处理，这里速度的实现会受到ALP效果的影响
			if (Math.abs(e2.getX() - initX) <= 0) {
				return false;
			}
			// 忽略拖动过程
			if (Math.abs(initY - e2.getY()) >= Math.abs(initX - e2.getX())) {
				return false;
			}
			// 速度太慢则不执行
			if (Math.abs(velocityX) <= moveSpeed) {
				return false;
			}
			// 距离太小也不执行
			if (!(Math.abs(e2.getX() - initX) > moveMinDistance)) {
				return false;
			}
			fling = true;
			// 此处没用的e1.getX()，因为有时候拖动很慢，速度却达到le400，又不想直出当前面的情况
			move(-(int) (velocityX / Math.abs(velocityX)));
			return false;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}
	
	/**
	 * 
	 * @param dir 只可以为1或者-1
	 */
	public void move(int dir) {
		// The scroll thread posts its frames to this handler; a key may come before any touch.
		initContantHandler();
		// A running scroll still reads its fields and moveDirection, so a key during it is ignored.
		if (animationThread.tInScrollProgress)
			return;
		// dir 1 becomes moveDirection -1, which means next, matching the sign that judgeDirection
		// uses.
		this.gestureListener.moveDirection = -1 * dir;
		processFling(this.gestureListener.moveDirection);
	}
	
	public int getLastAdapterIndex() {
		// An empty or unset adapter gives 0.
		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		return (count != 0) ? count - 1 : 0;
	}

	/**
	 * 取当前立面索引的前一个位置
	 */
	private int getPrevAdapterIndex(int index) {
		// Any result below 0 becomes -1.
		int result = index - 1;
		if (result < 0) {
			result = -1;
		}
		return result;
	}

	/**
	 * 取当前立面索引的后一个位置
	 */
	private int getNextAdapterIndex(int index) {
		// 在允许值范围内，闭合处理
		int result = index + 1;
		// Clamps at count. For example, with 5 items next(4)=5 and next(5)=5.
		if (result > getLastAdapterIndex()) {
			result = getLastAdapterIndex() + 1;
		}
		return result;
	}

	private int getPrevViewIndex(int index) {
		return (index == 0) ? 2 : index - 1;
	}

	private int getNextViewIndex(int index) {
		return (index == 2) ? 0 : index + 1;
	}

	// =====================对外提供的方法================================
	public void setAdapter(final NDFlingAdapter adapter) {
		// 传递．
		mAdapter = adapter;
		// One adapter can fill both roles; each cast is kept for its own callbacks.
		if(mAdapter instanceof NDNestingAdapter){
			mNestingAdapter = (NDNestingAdapter) mAdapter;
		}
		if(mAdapter instanceof NDSpanAdapter){
			mSpanAdapter = (NDSpanAdapter) mAdapter;
		}
	}
	public void setChildPosition(int childPosition) {
		this.childPosition = childPosition;
	}
	/**
	 * Passed to the nesting adapter's endSetCurrentPosition once all three views are loaded.
	 */
	int childPosition;
	/**
	 * Loads view 0 with the item, then view 2 with the previous one and view 1 with the next, each
	 * after the one before signals its monitor. The last step tells a nesting adapter, if set.
	 */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
		// In the handler path, progress stays visible until the last step. Each step runs on its
		// own Monitor thread and posts the next load to the adapter's handler.
		if(mAdapter.getHandler() != null){

			// 初始化索引
			currentAdapterIndex = currentPosition;
			currentViewIndex = 0;
			
			mAdapter.showProgress();
			// 先刷新当前需要显示的数据
			elementViews[0].refreshView(currentAdapterIndex);
			// 设置当前保留正常的视图刷新流
			
			monitor = new Monitor();
			// Because the Monitor loop checks go, a signal that comes before new
			// Thread(monitor).start() is still acted on.
			elementViews[0].setMonitor(monitor);
			monitor.runHandle = new RunHandle() {
				 public void doAction() {
					mAdapter.getHandler().post(new Runnable() {
						public void run() {
							// 再刷新另外两个视图，
							elementViews[2].refreshView(getPrevAdapterIndex(currentAdapterIndex));
							
							monitor = new Monitor();
							elementViews[2].setMonitor(monitor);
							monitor.runHandle = new RunHandle() {
								 public void doAction() {
									mAdapter.getHandler().post(new Runnable() {
										public void run() {
											// 再刷新另外两个视图，
											elementViews[1].refreshView(getNextAdapterIndex(currentAdapterIndex));
											monitor = new Monitor();
											elementViews[1].setMonitor(monitor);
											monitor.runHandle = new RunHandle() {
												 public void doAction() {
													mAdapter.getHandler().post(new Runnable() {
														public void run() {
															mAdapter.hideProgress();
															parallelMove(0, currentViewIndex);
															if(mNestingAdapter != null)
																mNestingAdapter.endSetCurrentPosition(elementViews[currentViewIndex], childPosition);
														}
													});
												}
											};
											new Thread(monitor).start();
										}
									});
									
								}
							};
							new Thread(monitor).start();
						}
					});
					
				}
			};
			new Thread(monitor).start();
		}else{
	
			// 初始化索引
			currentAdapterIndex = currentPosition;
			currentViewIndex = 0;
				// 先刷新当前需要显示的数据
				elementViews[0].refreshView(currentAdapterIndex);
				// 再刷新另外两个视图，
				elementViews[1].refreshView(getNextAdapterIndex(currentAdapterIndex));
				// Without a handler, all three views load synchronously. View 1 is next and view 2
				// is previous, matching getNextViewIndex(0) and getPrevViewIndex(0).
				elementViews[2].refreshView(getPrevAdapterIndex(currentAdapterIndex));
				// 再初始化视图至居中
			parallelMove(0, currentViewIndex);
		}
	}

	public NDElementLayout getCurrentElementLayout() {
		return elementViews[currentViewIndex];
	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	public static interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);
	}
	
	public NDFlingAdapter getAdapter() {
		return mAdapter;
	}

	public int getCurrentAdapterIndex() {
		return currentAdapterIndex;
	}

	/**
	 * 获得所有元素View
	 */
	public NDElementLayout[] getElementViews() {
		return elementViews;
	}

	/**
	 * Callback that a Monitor runs on its own thread once signalled. The callbacks here post their
	 * work to the adapter's handler.
	 */
	public static  interface RunHandle {
		public abstract void doAction();
	}
}
