/*
 * Shows a paged book as a full-screen view: horizontal drags move between pages and vertical drags
 * move between the screens of one page. Three BitmapTexture slots (previous, current, next) hold
 * the current image and its two neighbours. Touch input goes through a GestureDetector, which
 * fills slideDistance and locks a scroll direction. On release, processScrollSnap chooses between
 * snapping to a neighbour and rolling back, and sizes the animation. processGesture then runs a
 * Timer that steps slideDistance and invalidates the view. onDraw renders both textures at each
 * offset, and once the animation ends it rotates the slots or changes screen, then notifies the
 * ImageCallback.
 */
package com.solderel.nddaily.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solderel.nddaily.R;
import com.solderel.nddaily.business.TextureExecutorService;
import com.solderel.nddaily.model.BookPage;
import com.velririx.android.util.StringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NDGallery extends View {

	/**
	 * Direction codes are set from the sign of slideDistance: LEFT means X >= 0, which reveals the
	 * previous page, and RIGHT means X < 0, which reveals the next page.
	 */
	public static final int SCROLL_LEFT = 1;
	public static final int SCROLL_RIGHT = 3;
	/**
	 * TOP means Y >= 0, which reveals the screen above; BOTTOM means Y < 0, which reveals the
	 * screen below.
	 */
	public static final int SCROLL_TOP = 2;
	public static final int SCROLL_BOTTOM = 4;
	public static final int SCROLL_NONE = 0;
	private int scrollDirection = SCROLL_NONE;
	/**
	 * False from processScrollSnap until the animation timer cancels. While false, onTouchEvent
	 * drops all input.
	 */
	private volatile boolean isFinished = true;
	/**
	 * Cleared when processGesture starts its timer and set again in cancel(). onDraw commits a
	 * page or screen change only after it is set.
	 */
	private boolean isAnimaFinished = true;
	
	public static final int  FRAMERATE_SAMPLEINTERVAL_MS = 1000;
    private static final String TAG = "FlingImageView";
	/**
	 * Per-tick step sizes for the timer. The timer recomputes them on every tick, so the constants
	 * set in processScrollSnap are only starting values.
	 */
	private float inner_hori_rollback_speed;
	private float inner_hori_fling_speed;
	private float inner_vertical_rollback_speed;
	private float inner_vertical_fling_speed;
	
	/**
	 * True when the release should carry the slide on to a full screen width or height. False
	 * makes the timer roll slideDistance back towards 0.
	 */
	boolean mIsValidFling = false;

	/**
	 * -1 when idle, 0 after ACTION_DOWN, and 1 once a release animation has been started whose
	 * result onDraw must still commit.
	 */
	private int touchEvent = -1;
	private boolean mIsDragging = false;
	
	/**
	 * Static, so it is shared by every instance. Each constructor reloads it, and clearData
	 * recycles it and sets it to null.
	 */
	public static Bitmap loadingBitmap;
	private BitmapTexture currentTexture;
	private BitmapTexture nextTexture;
	private BitmapTexture previousTexture;
	private int currentPosition;
	
	private float whProportion;
    private boolean mCanVertScroll = true;
    private GestureDetector mGestureDetector;
    private int screenWidth;
    private int screenHeight;
	private List<BookPage> bookPageList;
	private Handler uiHandler;
	private ImageCallback imgCallback;

	/**
	 * Finger offset from downPoint in pixels during a drag. The animation timer then moves it
	 * until it reaches 0 or a full screen size.
	 */
	private FPoint slideDistance;
	/**
	 * Horizontal layout written by calHoriPosition: the current texture is drawn from rectfLeft to
	 * rectfRight.
	 */
	private int rectfLeft;
	private int rectfRight;
	private int rectfTop;
	private int rectfBottom;
	/**
	 * Vertical layout written by calVerticalPosition and read by drawVerticalTexture.
	 */
	private int rectTop;
	private int rectBottom;
	private FPoint downPoint;
	/**
	 * Remaining animation time in ms. Each timer tick lowers it by 100 and turns its square into
	 * the step size.
	 */
	private long animation_time;
	private Timer animationTimer;
	private int textureLeft;
	private int textureRight;

  
	private ActivityManager          _activityManager;
    private ActivityManager.MemoryInfo _memoryInfo;
    private boolean                  _logFps = false;
    private float                    _fps = 0;
    private long                     _frameCount = 0;
    private long                     _timeLastSample = System.currentTimeMillis();
	/**
	 * Set to true by onDown, and by ignored touches, so that the first horizontal onScroll of a
	 * drag notifies onMoveStarted and starts neighbour loading once.
	 */
	private boolean ontimes = false;
    private long animation_end_time;
    
	public NDGallery(Context context){
		super(context);
		loadingBitmap = getLoadingBitmap();
		
    	mGestureDetector = new  GestureDetector(new ChangeGestureDetector());
		_initContext(context);
	}
	public NDGallery(Context context, FrameLayout.LayoutParams layoutParams,
			List<BookPage> bookPageList){
		this(context, layoutParams, bookPageList, 0, null);
	}
	public NDGallery(Context context, FrameLayout.LayoutParams layoutParams,
			List<BookPage> bookPageList, int initPosition, Handler uiHandler){
		// The one-argument constructor must run first, because it creates the GestureDetector,
		// slideDistance and the loading bitmap that the textures use.
		this(context); 
    	screenWidth = layoutParams.width;
		screenHeight = layoutParams.height;
		// Height-to-width ratio, used to scale the horizontal fling threshold to the vertical
		// axis. For example, a 480x800 view gives 800/480 ≈ 1.667.
		whProportion = (float) screenHeight / screenWidth;
		// Half the width. The field initializer runs while screenWidth is still 0, so the real
		// value is only set here. For example, a width of 480 gives 240.
		swipe_max_distance = screenWidth / 2;
		this.bookPageList = bookPageList;
		this.uiHandler = uiHandler;
		currentPosition = initPosition;
		
		initTexture(initPosition);
	}
	
	void _initContext(Context context)
    {
		slideDistance = new FPoint();
        _activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        _memoryInfo = new ActivityManager.MemoryInfo();
    }
	/**
	 * Points the three slots at initPosition, initPosition+1 and initPosition-1, all at screen 0.
	 * It reuses existing slots rather than creating new ones, and resets their display status.
	 * Only the current slot is loaded right away; the page is then handed to the background loader
	 * after TextureExecutorService.releaseCache for that position.
	 */
	void initTexture(int initPosition){
		long stime = System.currentTimeMillis();
		if(currentTexture == null) {
			currentTexture = new BitmapTexture(initPosition, screenWidth,
					screenHeight, loadingBitmap);
		} else {
			currentTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
			currentTexture.setIndex(initPosition);
			currentTexture.setCurrScreen(0);
		}
		if(nextTexture == null) {
			nextTexture = new BitmapTexture(initPosition + 1,
					screenWidth, screenHeight, loadingBitmap);
		} else {
			nextTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
			nextTexture.setIndex(initPosition + 1);
			nextTexture.setCurrScreen(0);
		}
		if(previousTexture == null) {
			previousTexture = new BitmapTexture(initPosition - 1,
					screenWidth, screenHeight, loadingBitmap);
		} else {
			previousTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
			previousTexture.setIndex(initPosition - 1);
			previousTexture.setCurrScreen(0);
		}
		currentTexture.loadBitmap();
		TextureExecutorService.releaseCache(initPosition);
		preaddBitmapLoader(initPosition);
		System.err.println("initTexture end " + (System.currentTimeMillis() - stime));
	}


	/**
	 * Tries a file on external storage first and falls back to the bundled drawable. An
	 * OutOfMemoryError yields null instead of crashing the constructor.
	 */
	Bitmap getLoadingBitmap() {
		Bitmap loadingMap;
		try {
			loadingMap = BitmapFactory.decodeFile("/sdcard/sdcard_ext/data/com.solderel.nddaily/resource/loading.png");
			if(loadingMap ==null)
				loadingMap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_info_img);
		} catch (OutOfMemoryError e) {
			loadingMap = null;
		}
		return loadingMap;
	}
	
	/**
	 * Does nothing when the position is already current. Otherwise it rebuilds the slots around
	 * the new page, redraws, and reports the selection.
	 */
	public synchronized void setSelectedPosition(int selectedPos){
		if (currentTexture.getIndex() != selectedPos){
			initTexture(selectedPos);
			postInvalidate();
			callItemSelected();
		}
	}

	/**
	 * Moves to the screen above by faking a 1-pixel downward drag and running the normal release
	 * path. It returns false without any change when already on screen 0.
	 */
	public synchronized boolean snapToVertPrevious() {
		boolean snapped = true;
		if (currentTexture.mCurrScreen > 0) {
			touchEvent = 1;
			scrollDirection = SCROLL_BOTTOM;
			// A 1-pixel slide makes calVerticalPosition pick SCROLL_TOP. processScrollSnap then
			// animates the remaining height − 1 pixels.
			slideDistance = new FPoint(0, 1);
			verticalMove();
			calVerticalPosition();
			processScrollSnap(true);
			processGesture(0, 0);
		} else {
			snapped = false;
		}
		return snapped;
	}
	
	public synchronized boolean snapToVertNext() {
		boolean snapped = true;
		// The last screen index is getTotalScreen() − 1. Beyond it, the method returns false.
		if (currentTexture.mCurrScreen < currentTexture.getTotalScreen() - 1) {
			touchEvent = 1;
			scrollDirection = SCROLL_TOP;
			slideDistance = new FPoint(0, -1);
			verticalMove();
			calVerticalPosition();
			processScrollSnap(true);
			processGesture(0, 0);
		} else {
			snapped = false;
		}
		return snapped;
	}
	
	/**
	 * Has no page-bounds check of its own. On the last page, processScrollSnap clears
	 * mIsValidFling, so the 1-pixel slide rolls back instead of turning the page.
	 */
	public synchronized void snapToHoriNext() {
		touchEvent = 1;
		scrollDirection = SCROLL_RIGHT;
		// -1 makes calHoriPosition choose SCROLL_RIGHT, which shows the next texture to the right.
		slideDistance = new FPoint(-1, 0);
		horizontalMove();
		calHoriPosition();
		int incre = scrollDirection==SCROLL_RIGHT?-1:1;
		preaddBitmapLoader(currentTexture.getIndex() + incre);
		processScrollSnap(true);
		processGesture(0, 0);
	}
	
	public synchronized void snapToHoriPrevious() {
		touchEvent = 1;
		scrollDirection = SCROLL_LEFT;
		slideDistance = new FPoint(1, 0);
		horizontalMove();
		calHoriPosition();
		int incre = scrollDirection==SCROLL_RIGHT?-1:1;
		preaddBitmapLoader(currentTexture.getIndex() + incre);
		processScrollSnap(true);
		processGesture(0, 0);
	}
	
	private void callItemSelected() {
		if(imgCallback != null){
			imgCallback.onItemSelected(currentTexture.getIndex());
		}
	}
	
   /**
    * Returns null for a negative or out-of-range position, or when StringUtil.isNull reports the
    * list.
    */
   public BookPage getFromBookPageList(int position) {
		return ((position>=0)&&!StringUtil.isNull(bookPageList) && (position < bookPageList.size()))
				? bookPageList.get(position)
				: null;
	}
	
   public String getLocalPathFromBookPageList(int position) {
		BookPage page = getFromBookPageList(position);
		return page != null ?  page.getHori_content_local_path() : null;
	}
	
	/**
	 * Counts frames and, once at least FRAMERATE_SAMPLEINTERVAL_MS has passed, logs the rate and
	 * the available memory. For example, 45 frames over 1500 ms gives 45 / 1.5 = 30 FPS.
	 */
	private void doFps ()
    {
        _frameCount++;
        long now = System.currentTimeMillis();
        long diff = now-_timeLastSample;
        if ( diff >= FRAMERATE_SAMPLEINTERVAL_MS )
        {
           _fps = _frameCount/(diff/1000.0f);
           _activityManager.getMemoryInfo(_memoryInfo);
           // availMem is in bytes, so dividing by 1024*1024 gives whole megabytes.
           Log.v( TAG, "FPS: "+Math.round(_fps) + ", availMem: " + Math.round(_memoryInfo.availMem / (1024*(long)1024)) + "MB");
           // reset the last sample time, and frame count
           _timeLastSample = now;
           _frameCount = 0;
        }
    }

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While scrolling horizontally, the current and neighbour textures are laid out from
		// slideDistance on every frame. After the animation ends, a pending release (touchEvent ==
		// 1) is committed once.
		if ((scrollDirection == SCROLL_LEFT || scrollDirection == SCROLL_RIGHT)) {
			System.out.println(" onDraw.scroll horizontal is runing slideDistance.x:" + slideDistance.X + " slideDistance.Y: " + slideDistance.Y
					+ " isAnimaFinished: " + isAnimaFinished + " touchEvent: " + (touchEvent == 1) + " recycleTexture: " + (Math.abs(slideDistance.X) == screenWidth));
			calHoriPosition();
			drawHoriTexture(canvas);
			if (isAnimaFinished && touchEvent == 1) {
				isFinished = true;
				touchEvent = -1;
                animation_end_time = System.currentTimeMillis();
				// A page change happens only when the timer clamped the slide to exactly one
				// screen width. A roll back to 0 leaves the slots as they were.
				if (Math.abs(slideDistance.X) == screenWidth) {
					if (scrollDirection == SCROLL_RIGHT) {
						// Rotates the slots forward. The old previous bitmap is handed to the next
						// slot, which is then reloaded for the page after the new current one.
						Bitmap tempmap = previousTexture.getTextureBitmap();
						previousTexture.copyFrom(currentTexture);
						currentTexture.copyFrom(nextTexture);
						nextTexture.setTextureBitmap(tempmap);
						currentPosition = currentTexture.getIndex() + 1;
						reloadBitmapTexture(currentTexture.getIndex() + 1,
								nextTexture);
					} else {
						// Mirror of the forward rotation: the slots shift back and the previous
						// slot is reloaded for the page before the new current one.
						Bitmap tempmap = nextTexture.getTextureBitmap();
						nextTexture.copyFrom(currentTexture);
						currentTexture.copyFrom(previousTexture);
						previousTexture.setTextureBitmap(tempmap);
						currentPosition = currentTexture.getIndex() - 1;
						reloadBitmapTexture(currentTexture.getIndex() - 1,
								previousTexture);
					}
					// Reloads or blanks both neighbours for the new current page. Each neighbour
					// is blanked when the new page is at the start or end of the list.
					recycleTexture();
					callItemSelected();
					postInvalidate();
				}
				scrollDirection = SCROLL_NONE;
				if (imgCallback != null) {
					imgCallback.loadImgCompleted(currentTexture.getIndex());
				}
			}
		} else if ((scrollDirection == SCROLL_TOP || scrollDirection == SCROLL_BOTTOM)) {
			System.out.println(" onDraw.scroll vertical is runing slideDistance.x:" + slideDistance.X + " slideDistance.Y: " + slideDistance.Y);
			calVerticalPosition();
			drawVerticalTexture(canvas);
			if (isAnimaFinished && touchEvent == 1) { 
				isFinished = true;
				touchEvent = -1;
				animation_end_time = System.currentTimeMillis();
				// A full-height slide changes the screen within the same page. SCROLL_TOP showed
				// the screen above, so mCurrScreen goes down; SCROLL_BOTTOM goes up.
				if(Math.abs(slideDistance.Y) == screenHeight) {
					if (scrollDirection == SCROLL_TOP) {
						currentTexture.mCurrScreen--;
					} else if (scrollDirection == SCROLL_BOTTOM) {
						currentTexture.mCurrScreen++;
					}
					currentTexture.loadBitmap(currentTexture.getIndex(),
							currentTexture.mCurrScreen);
				}
				scrollDirection = SCROLL_NONE;
			}
		} else {
			// When idle, only the current texture is drawn, at the origin.
			currentTexture.drawBitmapTexture(canvas,0,0,null);
		}
		if (_logFps){
			doFps();
		}
	}

	/**
	 * Splits the view at the slide offset. For example, H = 800 and Y = -200 give rectBottom 200
	 * and rectfTop 600. The current texture gets the rectangles (0,200,W,800) and (0,0,W,600), and
	 * the next texture gets (0,0,W,200) and (0,600,W,800). So the next screen fills the strip the
	 * current one has left.
	 */
	private void drawVerticalTexture(Canvas canvas) { 
		Rect currentTextureTop = null;
		Rect currentTextureBottom = null;
		Rect nextTextureTop = null;
		Rect nextTextureBottom = null;
		if (slideDistance.Y < 0) {
			currentTextureTop = new Rect(0, rectBottom, screenWidth, rectfBottom);
			currentTextureBottom = new Rect(0, rectTop, screenWidth, rectfTop);
			nextTextureTop = new Rect(0, rectTop, screenWidth, rectBottom);
			nextTextureBottom = new Rect(0, rectfTop, screenWidth, rectfBottom);
		} else {
			currentTextureTop = new Rect(0, rectTop, screenWidth, rectBottom);
			currentTextureBottom = new Rect(0, rectfTop, screenWidth, rectfBottom);
			nextTextureTop = new Rect(0, rectBottom, screenWidth, rectfBottom);
			nextTextureBottom = new Rect(0, rectTop, screenWidth, rectfTop);
		}
		System.out.println("drawVerticalTexture.scrollDirection: " + scrollDirection
				+ " currentTexture.rect: " + currentTextureTop.toShortString()
				+ " rectf: " + currentTextureBottom.toShortString()
				+ " rect2: " + nextTextureTop.toShortString() 
				+ " rectf2: "+ nextTextureBottom.toShortString());
		currentTexture.drawBitmap(canvas, currentTextureTop, currentTextureBottom,
				null);
		if (scrollDirection == SCROLL_BOTTOM) {
			nextTexture.drawBitmap(canvas, nextTextureTop,
					nextTextureBottom, null);
		} else if (scrollDirection == SCROLL_TOP) {
			previousTexture.drawBitmap(canvas, nextTextureTop,
					nextTextureBottom, null);
		}
	}
    
	/**
	 * Blanks the previous slot on the first page and the next slot on the last page, and loads
	 * each of them otherwise. This keeps the rubber-band check in calHoriPosition in step with the
	 * list bounds.
	 */
	private void recycleTexture() {
		if (currentTexture.getIndex() == 0) {
			previousTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
		} else {
			previousTexture.loadBitmap();
		}

		if (currentTexture.getIndex() == bookPageList.size() - 1) {
			nextTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
		} else {
			nextTexture.loadBitmap();
		}
	}
	
	/**
	 * Clearing the textures and recycling the shared loading bitmap may throw. Even so, the
	 * finally block always nulls the bitmap and requests a garbage collection.
	 */
	public void clearData() {
		try {
			previousTexture.clear();
			currentTexture.clear();
			nextTexture.clear();
			if(loadingBitmap != null)
				loadingBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			loadingBitmap = null;
			System.gc();
		}
	}

	/**
	 * The current texture is drawn between rectfLeft and rectfRight. The neighbour sits right next
	 * to it: on the right when the slide is negative, on the left otherwise. For example, W = 480
	 * and rectfLeft = -100 place the current texture at -100..380 and the next texture at
	 * 380..860.
	 */
	private void drawHoriTexture(Canvas canvas) {
		long stime = System.currentTimeMillis();
		Rect currentTextureLeft = null;
		Rect currentTextureRight = null;
		Rect nextTextureLeft = null;
		Rect nextTextureRight = null;
		if (slideDistance.X < 0) {
			currentTextureLeft = new Rect(textureLeft, 0, textureRight, screenHeight);
			currentTextureRight = new Rect(rectfLeft, 0, rectfRight, screenHeight);
			nextTextureLeft = new Rect(textureLeft, 0, textureRight, screenHeight);
			nextTextureRight = new Rect(rectfRight, 0, rectfRight + screenWidth,
					screenHeight);
		} else {
			currentTextureLeft = new Rect(textureLeft, 0, textureRight, screenHeight);
			currentTextureRight = new Rect(rectfLeft, 0, rectfRight, screenHeight);
			nextTextureLeft = new Rect(textureLeft, 0, textureRight, screenHeight);
			nextTextureRight = new Rect(rectfLeft - screenWidth, 0, rectfLeft,
					screenHeight);
		}
		currentTexture.drawBitmap(canvas, currentTextureLeft, currentTextureRight, null);
		if (scrollDirection == SCROLL_RIGHT) {
			nextTexture.drawBitmap(canvas, nextTextureLeft,
					nextTextureRight, null);
		} else if (scrollDirection == SCROLL_LEFT) {
			previousTexture.drawBitmap(canvas, nextTextureLeft,
					nextTextureRight, null);
		}
		System.out.println("drawHoriTexture.scrollDirection: " + scrollDirection
				+ " currentTexture.rect: " + currentTextureLeft.toShortString()
				+ " rectf: " + currentTextureRight.toShortString()
				+ " rect2: " + nextTextureLeft.toShortString() 
				+ " rectf2: "+ nextTextureRight.toShortString()
				+ " cast: " + (System.currentTimeMillis() - stime));
	}

	/**
	 * Simulates the timer in 100 ms steps, subtracting G·t²/1e6 from length until it runs out, and
	 * returns the elapsed steps in ms. For example, G = 190 and length = 120 subtract 0, 1.9, 7.6,
	 * 17.1, 30.4, 47.5 and 68.4, which returns 700. A length of 0 or less returns 0.
	 */
	public long getMovementTimes(float G, float length) {
		long times= 0;
		float pertime= 100; 
		while(length > 0) {
			float h = times * times * G/1000000;
			length -= h; 
			times += pertime;
		}
		System.out.println("getMovementTimes: " + times);
		return times;
	}
	
	/**
	 * Called on release. It blocks new touches and decides where the slide ends up, which sets
	 * mIsValidFling and the animation time taken from the remaining distance. A snap with an
	 * existing neighbour page or screen travels the rest of the screen. Otherwise the covered
	 * distance is rolled back.
	 */
	synchronized void processScrollSnap(boolean snap) {
		Log.e("-------isFinished------>", "-------11111111111111111-------->"+isFinished);
		isFinished = false;
		inner_hori_rollback_speed = 20;
		inner_hori_fling_speed = 100;
		inner_vertical_rollback_speed = 30;
		inner_vertical_fling_speed = 100;
		System.err.println(" processScrollSnap:>> scrollDirection: " + scrollDirection + "  slideDistance: "
				+ slideDistance);
		if ((scrollDirection == SCROLL_LEFT || scrollDirection == SCROLL_RIGHT)) {
			if (snap) {
				if (scrollDirection == SCROLL_LEFT) {
					if (currentTexture.getIndex() > 0) {
						mIsValidFling = true;
						// Time to cover what is left of the width. For example, with W = 480 after
						// a 200-pixel drag, the remaining distance is 280.
						animation_time = getMovementTimes(
								G, screenWidth
										- Math.abs(slideDistance.X));
					} else {

						mIsValidFling = false;
						float distance = Math.abs(slideDistance.X);
						// At the first or last page a snap cannot turn, so the covered distance is
						// undone. Drags of 120 pixels or more use the slower 95 constant, and
						// shorter drags use G.
						animation_time = getMovementTimes(
								(distance) < swipe_min_distance ? G
										: 95f, distance);
						Log.d(TAG, "touchUp left and this is the first  ");
					}
				} else {
					if (currentTexture.getIndex() < bookPageList.size() - 1) {
						mIsValidFling = true;
						animation_time = getMovementTimes(
								G, screenWidth
										- Math.abs(slideDistance.X));
					} else {
						mIsValidFling = false;
						float distance = Math.abs(slideDistance.X);
						animation_time = getMovementTimes(
								(distance) < swipe_min_distance ? G
										: 95f, distance);
						Log.d(TAG, "touchUp right and this is the end   ");
					}
				}
			} else {
				Log.e(TAG, "touchUp hor and scrollDirection: " + scrollDirection);
				animation_time = getMovementTimes(G,
						Math.abs(slideDistance.X));
				mIsValidFling = false;
			}
		} else if ((scrollDirection == SCROLL_TOP || scrollDirection == SCROLL_BOTTOM)) {
			if (snap) {
				if (scrollDirection == SCROLL_TOP) {
					if (currentTexture.mCurrScreen > 0) {
						mIsValidFling = true;
						animation_time = getMovementTimes(
								G, screenHeight
										- Math.abs(slideDistance.Y));
					} else {
						float distance = Math.abs(slideDistance.Y);
						animation_time = getMovementTimes(
								(distance) < swipe_min_distance ? G
										: 95f,
								distance);
						mIsValidFling = false;
						Log.e(TAG, "touchUp top and this is the top   ");
					}
				} else {
					if (currentTexture.mCurrScreen < currentTexture
							.getTotalScreen() - 1) {
						mIsValidFling = true;
						animation_time = getMovementTimes(
								G, screenHeight
										- Math.abs(slideDistance.Y));
					} else {
						float distance = Math.abs(slideDistance.Y);
						animation_time = getMovementTimes(
								(distance) < swipe_min_distance ? G
										: 95f,
								distance);
						mIsValidFling = false;
						Log.d(TAG, "touchUp top and this is the bottom   ");
					}
				}
			} else {
				animation_time = getMovementTimes(G,
						Math.abs(slideDistance.Y));
				mIsValidFling = false;
				Log.d(TAG, "touchUp ver and scrollDirection: " + scrollDirection);
			}
		} else if (scrollDirection == SCROLL_NONE) {
			Log.d(TAG, "touchUp onclick and scrollDirection: " + scrollDirection);
		}

	}

	/**
	 * Runs a Timer every 50 ms. Each tick lowers animation_time by 100, turns it into a step of
	 * G·t²/1e6 (or 95·t²/1e6 for long roll backs), and moves slideDistance away from 0 for a fling
	 * or towards 0 for a roll back. For example, at t = 600 the step is 190·360000/1e6 = 68.4
	 * pixels. The velocity arguments are not used.
	 */
	private void processGesture(final float velocityX, final float velocityY) {
		System.out.println(" scroll processGesture >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				mIsDragging = false;
				isAnimaFinished = false;
				animationTimer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						animation_time = animation_time - 100;
						if ((scrollDirection == SCROLL_LEFT || scrollDirection == SCROLL_RIGHT)) {
							float distance = Math.abs(slideDistance.X);
							inner_hori_rollback_speed = ((distance) < swipe_min_distance ? G
									: 95f)
											* (animation_time * animation_time)
											/ 1000000;
							inner_hori_fling_speed = G
									* (animation_time * animation_time)
									/ 1000000;
							if (slideDistance.X < 0) {
								if (!mIsValidFling) {
									slideDistance.X += inner_hori_rollback_speed;
								} else {
									slideDistance.X -= inner_hori_fling_speed;
								}
								// When the slide passes a full width or reaches 0, it is clamped
								// to exactly -screenWidth or 0. onDraw needs those exact values to
								// decide whether to change the page.
								if (slideDistance.X <= -screenWidth
										|| slideDistance.X >= 0) {
									slideDistance.X = slideDistance.X <= -screenWidth ? -screenWidth
											: 0;
									Log.d(TAG, " actionUp left is end -----");
									cancel();
									return;
								}
							} else if (slideDistance.X >= 0) {
								if (!mIsValidFling) {
									slideDistance.X -= inner_hori_rollback_speed;
								} else {
									slideDistance.X += inner_hori_fling_speed;
								}
								if (slideDistance.X >= screenWidth
										|| slideDistance.X <= 0) {
									slideDistance.X = slideDistance.X >= screenWidth ? screenWidth
											: 0;
									Log.d(TAG, " actionUp right scroll is end -----");
									cancel();
									return;
								}
							}
						} else if ((scrollDirection == SCROLL_TOP || scrollDirection == SCROLL_BOTTOM)) {
							float distance = Math.abs(slideDistance.Y);
							inner_vertical_rollback_speed = ((distance) < swipe_min_distance ? G
									: 95f)
											* (animation_time * animation_time)
											/ 1000000;
							inner_vertical_fling_speed = G
									* (animation_time * animation_time)
									/ 1000000;
							if (slideDistance.Y < 0) {
								if (!mIsValidFling) {
									slideDistance.Y += inner_vertical_rollback_speed;
								} else {
									slideDistance.Y -= inner_vertical_fling_speed;
								}
								if (slideDistance.Y <= -screenHeight
										|| slideDistance.Y >= 0) {

									slideDistance.Y = slideDistance.Y <= -screenHeight ? -screenHeight
											: 0;
									Log.d(TAG, " actionUp bottom scroll is end -----");
									cancel();
									return;
								}
							} else if (slideDistance.Y >= 0) {
								if (!mIsValidFling) {
									slideDistance.Y -= inner_vertical_rollback_speed;
								} else {
									slideDistance.Y += inner_vertical_fling_speed;
								}
								if (slideDistance.Y >= screenHeight
										|| slideDistance.Y <= 0) {
									slideDistance.Y = slideDistance.Y >= screenHeight ? screenHeight
											: 0;
									Log.d(TAG, " actionUp top scroll is end -----");
									cancel();
									return;
								}
							}
						} else {
							Log.e(TAG,
									" this is wrong , =============scrollDirection value is "
											+ scrollDirection);
							cancel();
						}
						// Asks for a redraw from the timer thread. onDraw then reads the updated
						// slideDistance.
						postInvalidate();
					}

					@Override
					public boolean cancel() {
						long stime = System.currentTimeMillis();
						super.cancel();
						isFinished = true;
						mIsValidFling = false;
						animation_time = 0;
						downPoint = new FPoint();
						isAnimaFinished = true;
						postInvalidate();
						animationTimer.cancel();
						System.out.println(" onDraw scroll processGesture end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>: " + (System.currentTimeMillis() - stime));
						return true;
					}
				};
				animationTimer.schedule(task, 0, anim_period_times);
	}

	private final long anim_period_times = 50;
	private final int swipe_min_distance = 120;
	/**
	 * Field initializers run before the constructor body, while screenWidth is still 0, so this
	 * starts at 0.
	 */
	private int swipe_max_distance = screenWidth / 2;
	private final int swipe_threshold_velocity = 400;
	private final float G = 190;
    /**
     * Rubber-band factor applied when the neighbour in the drag direction is empty.
     */
    float max_distance = 0.5f;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result=true;
        // Drops input while an animation runs and for 150 ms after it ends. This keeps a new touch
        // from disturbing the slot rotation that onDraw commits.
        if(isFinished && (System.currentTimeMillis() - animation_end_time) >= 150){
			System.err.println(" onTouchEventBefore:>> " + event + " slideDistance: " + slideDistance + " isFinished: " + isFinished);
			// Gives the gesture callbacks a valid origin even when ACTION_DOWN was not seen, for
			// example when it fell inside the blocked window.
			if(downPoint == null || downPoint.isNull()) {
				slideDistance = new FPoint();
				downPoint = new FPoint(event.getX(), event.getY());
			}
			// The detector runs first, so onDown, onScroll or onFling for this event have already
			// updated slideDistance and the flags before the release checks below.
			boolean gestureHandled = mGestureDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
	            System.out.println("onTouchEventBefore ACTION_UP " + isAnimaFinished + " distance: " + ((Math.abs(downPoint.X - event.getX()) + Math.abs(downPoint.Y - event.getY()))));
				// A release within 2 pixels of the down point (horizontal plus vertical distance),
				// with no animation running, counts as a tap.
				if(isAnimaFinished && imgCallback != null && ((Math.abs(downPoint.X - event.getX()) + Math.abs(downPoint.Y - event.getY())) <= 2)) {
					imgCallback.onClickCompleted((int)event.getX(), (int)event.getY());
				}
				// A drag released without an active fling still needs a snap or a roll back. More
				// than 120 pixels on either axis counts as a snap.
				if(mIsDragging && !mIsValidFling) {
					touchEvent = 1;
					result = Math.abs(slideDistance.X) > swipe_min_distance || Math.abs(slideDistance.Y) > swipe_min_distance;
					processScrollSnap(result);
					processGesture(0, 0);
				}
			}
			result = gestureHandled;
		} else {
			ontimes = true;
		}
		return result;
	}

	public interface ImageCallback {
		public void onMoveStarted(int direction, int currentX, int currentY);
		public void onMoveFinish(int direction, int currentX, int currentY);
		public void onClickCompleted(int currentX, int currentY);
		public void onItemSelected(int position);
		public void loadImgCompleted(int position);
	}

	public class ChangeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Starts a new gesture. It resets the slide, the origin and the direction, and re-arms the
		 * once-per-drag preload.
		 */
		public boolean onDown(MotionEvent e) {
			System.out.println("onDownPoint: " + e);
			ontimes = true;
			slideDistance = new FPoint();
			downPoint = new FPoint(e.getX(), e.getY());
			touchEvent = 0;
			if(scrollDirection != SCROLL_NONE) {
				scrollDirection = SCROLL_NONE;
			}
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean result = true;
			// The slide is measured from downPoint, not from e1, so it includes any offset
			// gathered before the direction locked.
			slideDistance.X = e2.getX() - downPoint.X;
			slideDistance.Y = e2.getY() - downPoint.Y;
			if (e1 == null || e2 == null) {
				return result;
			}
			// Moves that average under 5 pixels across both axes are ignored, so small jitter does
			// not lock a direction.
			if (((Math.abs(e2.getX() - e1.getX())+Math.abs(e2.getY() - e1.getY()))/2) < 5) {
				return true;
			}
			System.out.println("onScroll:   MotionEvent1 " + e1 + ", MotionEvent2 "
					+ e2 + ", float " + distanceX + ", float "
					+ distanceY);
			mIsDragging = true;
			// After a horizontal lock, the first real move reports onMoveStarted and loads both
			// neighbours. It then queues the page being revealed for loading: one before the
			// current page for LEFT, one after it for RIGHT.
			if ((scrollDirection == SCROLL_LEFT || scrollDirection == SCROLL_RIGHT)) {
				calHoriPosition();
				if (ontimes) {
					System.err.println("preaddBitmapLoader>>>>>>>>>>>>>>>>> " + (scrollDirection==SCROLL_LEFT?"SCROLL_LEFT":"SCROLL_RIGHT")
							+ " currIndex: " + currentTexture.getIndex());
					if(imgCallback != null) {
						imgCallback.onMoveStarted(scrollDirection, (int)e2.getX(), (int)e2.getY());
					}
					recycleTexture();
					int incre = scrollDirection==SCROLL_LEFT?-1:1;
					preaddBitmapLoader(currentTexture.getIndex() + incre);
					ontimes = false;
				}

			} else if ((mCanVertScroll && scrollDirection == SCROLL_TOP)
					|| scrollDirection == SCROLL_BOTTOM) {
				calVerticalPosition();
			}  else {
				System.err.println("onScroll>>>>>>>>>>>>>>>>> " + scrollDirection);
				ontimes = true;
				// Locks the direction by the dominant axis. Vertical movement is only accepted
				// when mCanVertScroll is set.
				if(Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					horizontalMove();
					calHoriPosition();
				} else if(mCanVertScroll) {
					verticalMove();
					calVerticalPosition();
				}
			} 
			result = false;
			postInvalidate();
			return result;
		}

		/**
		 * Snaps when the slide passes 120 pixels at more than 400 px/s, or when it passes half the
		 * screen size. For example, with a 480x800 view the horizontal limit is 240 and the
		 * vertical limit is 240·1.667 = 400.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			slideDistance.X = e2.getX() - downPoint.X;
			slideDistance.Y = e2.getY() - downPoint.Y; 
			touchEvent = 1;
			boolean snap = false;
			if ((scrollDirection == SCROLL_LEFT || scrollDirection == SCROLL_RIGHT)) {
				snap = (Math.abs(slideDistance.X) > swipe_min_distance
						&& Math.abs(velocityX) > swipe_threshold_velocity)
						|| (Math.abs(slideDistance.X) > swipe_max_distance);
			} else if (scrollDirection == SCROLL_TOP
					|| scrollDirection == SCROLL_BOTTOM) {
				snap = (Math.abs(slideDistance.Y) > swipe_min_distance
						&& Math.abs(velocityY) > swipe_threshold_velocity)
						|| (Math.abs(slideDistance.Y) > (swipe_max_distance*whProportion));
			}
			if(imgCallback != null) {
				imgCallback.onMoveFinish(scrollDirection, (int)e2.getX(), (int)e2.getY());
			}
			System.out.println(" onFling: " + snap);
			processScrollSnap(snap);
			processGesture(velocityX, velocityY);
			return false;
		};

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// Clears mIsValidFling so that the ACTION_UP path in onTouchEvent can still snap or
			// roll back after a long press.
			mIsValidFling = false;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			System.err.println(" onSingleTapUp :.." + e);
			return false;
		}

	}

	/**
	 * Also sets the direction from the sign of the slide, so a drag may switch between LEFT and
	 * RIGHT without leaving the horizontal mode.
	 */
	private void calHoriPosition() {
		if (slideDistance.X < 0) {
			scrollDirection = SCROLL_RIGHT;
			textureLeft = 0;
			textureRight = screenWidth;
			int left = (int) slideDistance.X;
			if (scrollDirection == SCROLL_RIGHT && nextTexture.isEmptyStatus()) {
				// With no next page, the slide is damped. For example, W = 480 and X = -240 give
				// -240·(480/720)·0.5 = -80, so the current texture is drawn at -80..400.
				left = (int) ((left * (screenWidth / (screenWidth - slideDistance.X))) * max_distance);
			}
			rectfLeft = left;
			rectfRight = screenWidth + left;
		} else {
			scrollDirection = SCROLL_LEFT;
			textureLeft = 0;
			textureRight = screenWidth;
			int left = (int) slideDistance.X;
			if (scrollDirection == SCROLL_LEFT && previousTexture.isEmptyStatus()) {
				left = (int) ((left * (screenWidth / (screenWidth + slideDistance.X))) * max_distance);
			}
			rectfLeft = left;
			rectfRight = screenWidth + left;
		}
	}
	
	/**
	 * Loads both horizontal neighbour slots and blanks the one past either end of the book.
	 */
	private void horizontalMove() {
		if (currentTexture.getIndex() == 0) {
			previousTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
		} else {
			long stime = System.currentTimeMillis();
			previousTexture.loadBitmap();
			System.err.println(">>>>>>>>>scroll previous position: " + previousTexture.getIndex() + "  load time : " + (System.currentTimeMillis() - stime));
		}
		if (currentTexture.getIndex() == bookPageList.size() - 1) {
			nextTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
		} else {
			long stime = System.currentTimeMillis();
			nextTexture.loadBitmap();
			System.err.println(">>>>>>>>>scroll next position: " + nextTexture.getIndex() + " load time : " + (System.currentTimeMillis() - stime));
		}
	}
	  
	/**
	 * For an upward slide, the lower part of the current screen is shown at the top. For a
	 * downward slide, it moves down by the slide. A missing neighbour screen damps the offset in
	 * the same way as calHoriPosition.
	 */
	private void calVerticalPosition() {
		if (slideDistance.Y < 0) {
			scrollDirection = SCROLL_BOTTOM;
			rectTop = 0;
			int top = (int) slideDistance.Y;
			if (scrollDirection == SCROLL_BOTTOM && nextTexture.isEmptyStatus()) {
				top = (int) ((top * (screenHeight / (screenHeight - slideDistance.Y))) * max_distance);
			}
			rectBottom = -top;
			rectfTop = screenHeight + top;
			rectfBottom = screenHeight;
		} else {
			scrollDirection = SCROLL_TOP;
			rectTop = 0;
			int top = (int) slideDistance.Y;
			if (scrollDirection == SCROLL_TOP && previousTexture.isEmptyStatus()) {
				top = (int) ((top * (screenHeight / (screenHeight + slideDistance.Y))) * max_distance);
			}
			rectBottom = screenHeight - top;
			rectfTop = top;
			rectfBottom = screenHeight;
		}
	}

	/**
	 * Fills the previous and next slots with the screens above and below within the same page. At
	 * the first and last screen the slot is blanked instead.
	 */
	private void verticalMove() {
		if (currentTexture.mCurrScreen > 0) {
			long stime = System.currentTimeMillis();
			previousTexture.loadBitmap(currentTexture.getIndex(), currentTexture.mCurrScreen - 1);
			System.out.println("scroll bottom mId: " + null + " srcY: " + ((currentTexture.mCurrScreen - 1) * screenHeight) + " load time :" + (System.currentTimeMillis() - stime));
		} else {
			previousTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
		}

		if (currentTexture.mCurrScreen < currentTexture.getTotalScreen() - 1) {
			long stime = System.currentTimeMillis();
			nextTexture.loadBitmap(currentTexture.getIndex(), currentTexture.mCurrScreen + 1);
			System.out.println("scroll top mId: " + null + " srcY: " + ((currentTexture.mCurrScreen + 1) * screenHeight) + " load time :" + (System.currentTimeMillis() - stime));
		} else {
			nextTexture.setDisplayStatus(BitmapTexture.DISPLAY_STATUS_NONE);
		}
	}
	
	/**
	 * Changes the slot's index before loading it, so that loadBitmap reads the new page.
	 */
	public void reloadBitmapTexture(final int position,
			BitmapTexture bitmapTexture) {
			bitmapTexture.setIndex(position);
			bitmapTexture.loadBitmap();
	}

	/**
	 * Positions outside the list are ignored. Valid ones are handed to TextureExecutorService on a
	 * new thread, together with the current scroll direction and the UI handler.
	 */
	public void preaddBitmapLoader(final int position) {
		if (!(position < 0 || position >= bookPageList.size())) {
			new Thread() {
				@Override
				public void run() {
					try {
						TextureExecutorService.addBitmapLoaderExecutor(position, bookPageList, 
								scrollDirection, uiHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	public void drawPage(int displayPosition) {
		System.err
				.println("HANDLER_TYPE_REFRESH_BITMAP: " + displayPosition + " scrollDirection: "
						 + " displayPosition: " + displayPosition + " currPosition: " + (currentTexture.getIndex() + currentTexture.getCurrScreen()) + " currScreen: "
						+ currentTexture.getCurrScreen() + " totalScreen: " + currentTexture.getTotalScreen());
		// The current page's refresh redraws its first screen, into the current texture when that
		// screen is shown or into the previous one when it lies just above. Other pages only fill
		// a neighbour texture that has not been loaded yet.
		if (displayPosition == currentTexture.getIndex()) {
			if(displayPosition == (currentTexture.getIndex() + currentTexture.getCurrScreen())) {
				currentTexture.loadBitmap(displayPosition, 0);
			} else if(displayPosition == (currentTexture.getIndex() + currentTexture.getCurrScreen() - 1)) {
				previousTexture.loadBitmap(displayPosition, 0);
			} else if(displayPosition == (currentTexture.getIndex() + currentTexture.getCurrScreen() + 1)) {
				nextTexture.loadBitmap(displayPosition, 0);
			}
		} else {
			// The isLoaded checks keep a neighbour that is already loaded from being decoded
			// again.
			if (displayPosition == nextTexture.getIndex() && !nextTexture.isLoaded()) {
				nextTexture.loadBitmap();
			} else if (displayPosition == previousTexture.getIndex() && !previousTexture.isLoaded()) {
				previousTexture.loadBitmap();
			}
		}
		postInvalidate();
	}

	public int getSelectedPosition() {
		// Returns 0 before any texture exists.
		return currentTexture != null ? currentTexture.getIndex():0;
	}
    
    public int getScreenWidth() {
		return screenWidth;
	}
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	public void setImgCallback(ImageCallback imgCallback) {
		this.imgCallback = imgCallback;
	}
	public boolean isCanVertScroll() {
		return mCanVertScroll;
	}
	public void setCanVertScroll(boolean mCanVertScroll) {
		this.mCanVertScroll = mCanVertScroll;
	}
    
    
}
