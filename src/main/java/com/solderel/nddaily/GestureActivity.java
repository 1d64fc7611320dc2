/*
 * Base activity for a four-finger pinch that shrinks the screen away. Once four or more pointers
 * are down, it copies the window content into a bitmap, shows it full screen in a system-alert
 * overlay, and 50 ms later makes the real window transparent. Moving the fingers scales and fades
 * the overlay image about the screen center by the ratio of the current finger distance to a
 * baseline, kept between 0.1 and 1. On release, AnimationThread steps previous_scale by 0.1 every
 * 30 ms and posts to uiHandler, which redraws the image and at the end removes the overlay and
 * either finishes the activity or makes the window visible again. Touches are ignored while that
 * thread runs.
 */
package com.solderel.nddaily;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GestureActivity extends BaseActivity {

	/**
	 * savedMatrix holds the image matrix from when the overlay appeared; every update copies it
	 * into matrix and applies one postScale, so scales never compound.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM_IN = 2;
	private static final int ZOOM_OUT = 3;
	/**
	 * NONE until the overlay is shown; then ZOOM_IN when the last applied scale did not grow and
	 * ZOOM_OUT when it grew, which picks the release animation.
	 */
	private int gesture_mode = NONE;

	/**
	 * Pointers recorded when the current baseline distance was taken; their count is compared with
	 * the event's to notice fingers added or lifted.
	 */
	List<PointF> oPoints = new ArrayList<PointF>();
	private float original_dist = 0;
	/**
	 * Scale currently applied to the overlay, 0 at start; AnimationThread and uiHandler read and
	 * write it too.
	 */
	private float previous_scale = 0;
	/**
	 * When the pointer count changes mid-gesture, the baseline is re-taken and action_up_scale
	 * keeps the scale reached so far; later ratios are multiplied by it so the image does not jump
	 * back to full size.
	 */
	private boolean action_up_flag = false;
	private float action_up_scale = 1f;
	private final int min_dist = 150;

	private final int MSG_TYPE_SCALE_IMAGE = 1;
	private final int MSG_TYPE_EXIT_SCALE = 2;

	private int screen_width;

	private int screen_height;

	/**
	 * Black full-screen container for screenshot_view; it is the view added to and removed from
	 * the WindowManager as the overlay.
	 */
	private LinearLayout translayout;

	private WindowManager mWindowManager;

	private WindowManager.LayoutParams wmParams;

	private ImageView screenshot_view;

	private Bitmap screenshot_bitmap;

	public GestureActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Fills the metrics with the display size; its center is the pivot for every scale.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;

		translayout = new LinearLayout(GestureActivity.this);
		translayout.setBackgroundColor(Color.BLACK);

		screenshot_view = new ImageView(GestureActivity.this);
		// MATRIX scale type makes setImageMatrix drive how the screenshot is drawn.
		screenshot_view.setScaleType(ScaleType.MATRIX);

		translayout.setGravity(Gravity.CENTER);
		translayout.addView(screenshot_view,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Returns an empty list for fewer than two pointers; otherwise one point per pointer in
	 * pointer-index order.
	 */
	List<PointF> recordMotionEvent(MotionEvent event) {
		List<PointF> points = new ArrayList<PointF>();
		int count = event.getPointerCount();
		if (count >= 2) {
			for (int i = 0; i < count; i++) {
				points.add(new PointF(event.getX(i), event.getY(i)));
			}
		}
		return points;
	}
	
	private  AnimationThread animationThread;
	/**
	 * exit_flag true shrinks previous_scale toward 0, false grows it toward 1. Example growing
	 * from 0.65: steps give 0.75, 0.85, 0.95, then 1.05 is clamped to 1, which posts the exit
	 * message and stops the loop.
	 */
	private class AnimationThread extends Thread{
		
		 private boolean exit_flag=false;		 
		 private final float anim_scale = 0.1f;		
		 public AnimationThread(boolean exit_flag){
			 this.exit_flag=exit_flag;
		 }

		@Override
		public void run() {
			try {    		
                while (true) {  
                	if(exit_flag){
                		previous_scale 
                		= previous_scale - anim_scale < 0 ? 0 :  previous_scale - anim_scale;
                	}else{
                		previous_scale 
                		= previous_scale + anim_scale > 1 ? 1 :  previous_scale + anim_scale;
                	}

                	// Clamping keeps the value in range, so each step posts a redraw.
                	if(previous_scale >= 0 && previous_scale <= 1){
                		uiHandler.sendEmptyMessage(MSG_TYPE_SCALE_IMAGE); 
                	}               										
					if(previous_scale <= 0.05f || previous_scale >= 1){
						uiHandler.sendEmptyMessage(MSG_TYPE_EXIT_SCALE); 
						break;						
					}
					Thread.sleep(30);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Clearing the reference lets onTouchEvent handle touches again.
				animationThread = null;
			}
		}
	}
	
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		List<PointF> newPoints;
		// Touches are swallowed while the release animation runs.
		if(animationThread != null){
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			System.out
					.println("onTouchEvent. ACTION_POINTER_DOWN .count: "
							+ event.getPointerCount() + " gesture_mode: "
							+ gesture_mode);
			// A new finger changes the pointer count, so the baseline points and distance are
			// re-taken.
			if (event.getPointerCount() != oPoints.size()) {
				oPoints = recordMotionEvent(event);
				original_dist = getDist(oPoints);
			}
			// Starts the gesture only once: with no overlay yet, capture the screen, show it in
			// the overlay, and after 50 ms make the activity's own window transparent.
			if (event.getPointerCount() >= 4 && gesture_mode == NONE) {
				screenshot_bitmap = takeScreenShot(this);
				screenshot_view.setImageBitmap(screenshot_bitmap);
			
				attachCaptureView(translayout);
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {						
						updateWindow(0f);
					}
				}, 50);
				// savedMatrix stays fixed from here while matrix is rebuilt on each update.
				matrix.set(screenshot_view.getImageMatrix());
				savedMatrix.set(screenshot_view.getImageMatrix());
				gesture_mode = ZOOM_IN;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if ((gesture_mode == ZOOM_IN || gesture_mode == ZOOM_OUT)
					&& event.getPointerCount() > 1) {
				long start_time = System.currentTimeMillis();
				// Re-bases on a pointer count change: the new distance becomes the baseline and
				// the scale reached so far is carried on.
				if (event.getPointerCount() != oPoints.size()) {
					oPoints = recordMotionEvent(event);
					original_dist = getDist(oPoints);
					action_up_scale = previous_scale;
					action_up_flag = true;

				}
				newPoints = recordMotionEvent(event);
				float newDist = getDist(newPoints);
				// Example: baseline 600 and distance 300 give 0.5. After a re-base at scale 0.5, a
				// distance equal to the new baseline gives 1 x 0.5 = 0.5, so the image stays put.
				float dist_scale = (newDist / original_dist)
						* (action_up_flag ? action_up_scale : 1f);
				dist_scale = dist_scale < 0.1f ? 0.1f : dist_scale;
				dist_scale = dist_scale > 1 ? 1 : dist_scale;

				// Applied only for a non-zero distance and when the scale moves by less than 0.3
				// from the last applied one, or none has been applied yet, so a sudden jump is
				// dropped.
				if (newDist > 0
						&& (previous_scale == 0 || Math.abs(previous_scale
								- dist_scale) < 0.3f)) {
					gesture_mode = previous_scale >= dist_scale ? ZOOM_IN
							: ZOOM_OUT;
					matrix.set(savedMatrix);
					matrix.postScale(dist_scale, dist_scale, screen_width / 2,
							screen_height / 2);
					screenshot_view.setImageMatrix(matrix);
					// setAlpha(int) takes 0 to 255; at scale 0.5 both the image and the black
					// background are drawn at 127.
					screenshot_view.setAlpha((int) (255 * dist_scale));
					screenshot_view.postInvalidate();
					translayout.getBackground().setAlpha((int) (255 * dist_scale));
					previous_scale = dist_scale;
					System.err.println("onTouchEvent. ACTION_MOVE.err count: "
							+ event.getPointerCount() + " originalDist: "
							+ original_dist + " newDist: " + newDist
							+ " scale: " + dist_scale + " cast: "
							+ (System.currentTimeMillis() - start_time));
				}
				if (dist_scale > 1) {
					oPoints = newPoints;
					original_dist = newDist;
					action_up_scale = 1f;
					action_up_flag = false;
				}
				System.out.println("onTouchEvent. ACTION_MOVE. count: "
						+ event.getPointerCount() + " originalDist: "
						+ original_dist + " newDist: " + newDist + " scale: "
						+ dist_scale + " action_up_flag: " + action_up_flag
						+ " action_up_scale:  " + action_up_scale + " cast: "
						+ (System.currentTimeMillis() - start_time));
			}

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean isUp = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
			System.out.println("onTouchEvent." + " ACTION_" + (isUp ? "UP":"CANCEL") + " .count: " + event.getPointerCount()
					+ " actionIndex: " + event.getActionIndex()
					+ (isUp ? " zoom_mode: " + gesture_mode : ""));
			// Without an overlay (a plain tap) nothing animates. Releasing at or below 0.3, or
			// while shrinking, animates out and finishes; otherwise the overlay animates back to
			// full size.
			if (gesture_mode == NONE) {
				break;
			}
			if(previous_scale <= 0.3f || gesture_mode == ZOOM_IN){
				animationThread = new AnimationThread(true);
			}else{
				animationThread = new AnimationThread(false);
			}
			animationThread.start();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When fewer pointers are reported than were recorded, the baseline is re-taken and
			// the current scale kept, as in ACTION_MOVE.
			if (event.getPointerCount() < oPoints.size()) {
				oPoints = recordMotionEvent(event);
				original_dist = getDist(oPoints);
				action_up_scale = previous_scale;
				action_up_flag = true;
			}
			System.out.println("onTouchEvent. ACTION_POINTER_UP .count: "
					+ event.getPointerCount() + " actionIndex: "
					+ event.getActionIndex() + " original_dist: "
					+ original_dist + " gesture_mode: " + gesture_mode);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Created on the main thread, so it handles messages there; AnimationThread changes views only
	 * through it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MSG_TYPE_SCALE_IMAGE == msg.what) {
				// Same transform as the move path but driven by previous_scale; only the image
				// alpha is changed here, not the background's.
				matrix.set(savedMatrix);
				matrix.postScale(previous_scale, previous_scale,
						screen_width / 2, screen_height / 2);
				screenshot_view.setAlpha((int) (255 * previous_scale));
				screenshot_view.setImageMatrix(matrix);
				screenshot_view.postInvalidate();
			} else if (MSG_TYPE_EXIT_SCALE == msg.what) {
				// Shrunk away: remove the overlay, keep the window transparent and finish. Grown
				// back: remove the overlay and make the window fully visible again.
				if (previous_scale <= 0.05f) {
					exitScale();
					updateWindow(0f);
					GestureActivity.this.finish();
				} else if (previous_scale >= 1) {
					exitScale();
					updateWindow(1f);
				}

			}
		}
	};

	/**
	 * Replaces the window flags with FLAG_KEEP_SCREEN_ON alone, then sets the whole window's
	 * alpha: 0 hides the activity behind the overlay, 1 shows it.
	 */
	private void updateWindow(float alpha) {
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		wl.alpha = alpha;
		window.setAttributes(wl);
	}
	
	/**
	 * Resets the gesture state for the next gesture; the overlay is removed only when a gesture
	 * had added it.
	 */
	private void exitScale() {
		if (mWindowManager != null && gesture_mode != NONE) {
			mWindowManager.removeView(translayout);
		}
		previous_scale = 1f;
		action_up_scale = 1f;
		action_up_flag = false;
		gesture_mode = NONE;
	}

	/**
	 * Adds the view full screen from the top-left as a system alert window, which needs the
	 * overlay permission; FLAG_NOT_FOCUSABLE leaves key input with the activity.
	 */
	private void attachCaptureView(View capture_view) {
		mWindowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		wmParams = new WindowManager.LayoutParams();

		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		wmParams.format = PixelFormat.RGBA_8888;

		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.flags = wmParams.flags
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		wmParams.flags = wmParams.flags
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		wmParams.alpha = 1.0f;

		wmParams.gravity = Gravity.LEFT | Gravity.TOP;

		wmParams.x = 0;
		wmParams.y = 0;

		wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		mWindowManager.addView(capture_view, wmParams);
	}

	/**
	 * Copies the decor view's drawing cache from the top of the visible frame, below the status
	 * bar, to the bottom of the display at full display width. Example: a 1080x1920 display with a
	 * 63-pixel status bar gives 1080x1857.
	 */
	private static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap drawingCache = view.getDrawingCache();

		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		Log.i("TAG", "statusBarHeight: " + statusBarHeight);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		Bitmap screenshot = Bitmap
				.createBitmap(drawingCache, 0, statusBarHeight, width, activity
						.getWindowManager().getDefaultDisplay().getHeight()
						- statusBarHeight);
		view.destroyDrawingCache();
		return screenshot;
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap at its measured size, falling back to the layout
	 * params before it is measured.
	 */
	private static Bitmap captureView(View view) {
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
		if (w <= 0) {
			w = view.getLayoutParams().width;
		}
		if (h <= 0) {
			h = view.getLayoutParams().height;
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/**
	 * Two points give their distance; any other count gives the absolute shoelace area of the
	 * polygon in list order. Example: (0,0), (4,0), (4,3) give cross terms 0, 12 and 0, so area 6.
	 */
	private float getAreaOrDist(List<PointF> list) {
		float area = 0.0000f;
		if (list.size() != 2) {
			for (int i = 0; i < list.size(); i++) {
				if (i < list.size() - 1) {
					PointF p1 = list.get(i);
					PointF p2 = list.get(i + 1);
					area = area + ((p1.x * p2.y) - (p2.x * p1.y));
				} else {
					PointF pn = list.get(i);
					PointF p0 = list.get(0);
					area = area + ((pn.x * p0.y) - (p0.x * pn.y));
				}
			}
			area = area / 2f;
		} else {
			float dx = list.get(0).x - list.get(1).x;
			float dy = list.get(0).y - list.get(1).y;
			area = FloatMath.sqrt(dx * dx + dy * dy);
		}
		return Math.abs(area);
	}

	// Sum of the distances around the touch points, minus min_dist per segment (at least 1)
	private float getDist(List<PointF> list) {
		float dist = 0f;
		int size = list.size();
		if (size == 2) {
			float dx = list.get(0).x - list.get(1).x;
			float dy = list.get(0).y - list.get(1).y;
			dist = FloatMath.sqrt(dx * dx + dy * dy);
		} else {
			for (int i = 0; i < size; i++) {
				if (i < list.size() - 1) {
					float dx = list.get(i).x - list.get(i + 1).x;
					float dy = list.get(i).y - list.get(i + 1).y;
					dist += FloatMath.sqrt(dx * dx + dy * dy);
				} else {
					float dx = list.get(i).x - list.get(0).x;
					float dy = list.get(i).y - list.get(0).y;
					dist += FloatMath.sqrt(dx * dx + dy * dy);
				}
			}
		}
		dist = Math.abs(dist);
		// Example: two fingers 400 apart give 400 - 150 = 250; four fingers on a 300-pixel square
		// give perimeter 1200 - 3 x 150 = 750. The result is always positive, so the ratio in
		// onTouchEvent never divides by zero.
		if (dist > (size - 1) * min_dist) {
			dist = dist - (size - 1) * min_dist;
		} else {
			dist = 1f;
		}
		return dist;
	}
}
