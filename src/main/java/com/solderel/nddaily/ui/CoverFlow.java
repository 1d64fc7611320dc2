/*
 * Renders adapter items as a 3D cover flow on an OpenGL surface with the min3d scene graph, acting
 * as the scene's controller. After initScene sets up the camera, light and touch area, each
 * updateScene rebuilds the background when flagged and lays out every cover, its shadow and its
 * reflection from one float, mOffset, whose integer part is the centered item. Drags, taps,
 * flings, pad keys, setSelection and scrollProgress change mOffset on the UI thread. A release
 * starts a decelerating animation, reposted through the view's queue, that stops on a whole index
 * and notifies the selection listener. Cover, shadow and reflection objects are created through
 * the adapter on first use and cached by index.
 */
package com.solderel.nddaily.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.velririx.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import min3d.Shared;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.core.Scene;
import min3d.interfaces.ISceneController;
import min3d.objectPrimitives.Rectangle;
import min3d.vos.Color4;
import min3d.vos.Light;
import min3d.vos.LightType;

public class CoverFlow extends GLSurfaceView implements ISceneController {

	// 开始触摸后移动的最小距离
	private final int TOUCH_MINIMUM_MOVE = 3;

	/**
	 * The left-hand loop spaces covers by COVER_W, while the right-hand loop and the neighbor of
	 * the center use COVER_DISTANCE; both are 1, so the spacing is one unit on either side.
	 */
	private final float COVER_W = 1.0f; // 封面的宽度
	private final float COVER_Z = 1.0f; // 封面之间的Z间隔

	private final float COVER_ANGLE = 60.0f; // 封面倾斜角度
	private final float CENTER_COVER_REF_YPOS = -1.41f; // CenterCover的Y坐标
	private final float SUB_COVER_REF_YPOS = 0.4f; // SubCover的Y坐标
	/**
	 * Reflection height as a fraction of its page's height; getReflect also subtracts it from the
	 * texture v to pick the mirrored band.
	 */
	private final float COVER_REFLECT_HEIGHT = 0.2f; // 反射面的高度

	private final float COVER_DISTANCE = 1.0f; // 封面之间的间隔

	private final float SUB_COVER_SCALE = 1.0f; // SubCover的缩放值
	private final float CENTER_COVER_SCALE = 1.0f; // CenterCover的缩放值

	// Property
	private final float MAX_SPEED = 10.0f;

	/**
	 * Deceleration in offset units per second squared; startAnimation and updateAnimationAtElapsed
	 * both use it, so the animation ends exactly on the target that startAnimation chose.
	 */
	private final float FRICTION = 5.0f;

	private final float TAN45 = 0.4142f;

	/**
	 * Besides hiding covers whose x passes ±5, these borders map a touch x to a position from -2.5
	 * at the left edge to 2.5 at the right: pos = (x/width*10 - 5)/2, so x at 0.8 of the width
	 * gives 1.5.
	 */
	private final float MAX_LEFTBORDER = -5.0f; // 屏幕表示范围的最左位置
	private final float MAX_RIGHTBORDER = 5.0f; // 屏幕表示范围的最右位置
	
	private final int ARENA_WIDTH = 4;
	private final int ONEUNIT_PIXEL = 206;

	private int mScreenWidthPixel;
	private int mScreenHeightPixel;
	
	/**
	 * Set by initScene to the full width minus 100 px at top and bottom; while it is null, every
	 * touch is refused.
	 */
	private RectF mTouchRect;
	private Handler mChangeCoverHandler;
	
	private boolean mTranslucentBackground = true;
	private boolean mAnimationChangeCover = false;
	private float mTempOffset = 0;
	// 速度跟踪
	private VelocityTracker mVelocity;
	// 触摸开始的x
	private float mTouchStartX;
	// 触摸开始的y
	private float mTouchStartY;
	/**
	 * Touch-down x in the same -2.5..2.5 units as pos, so moving the finger one unit moves mOffset
	 * by one item.
	 */
	private float mTouchStartPos;

	//移动
	private boolean mTouchMoved;
	// 开始时的偏移
	private float mStartOffset;
	/**
	 * Scroll position in items: the integer part is the centered item and the fraction is progress
	 * toward the next one. checkValid keeps it within 0..count-1, and it is written on the UI
	 * thread and read while frames are laid out.
	 */
	private float mOffset;
	private float mStartSpeed;
	private float mDuration;
	private long mStartTime;
	/**
	 * Non-null exactly while an animation runs; startAnimation refuses to start another, and
	 * endAnimation uses null as its idle test.
	 */
	private Runnable mAnimationRunnable;
	

	private Object3dAdapter mAdapter;

	/**
	 * Copied from the adapter in setAdapter; the layout loops use it, while checkValid asks the
	 * adapter directly, so a change in the count reaches the two at different times.
	 */
	private int itemCount; // 项目数量
	// 选择事件侦听器
	private OnItemSelectedListener onItemSelectedListener;
	// 点击事件侦听器
	private OnItemClickListener onItemClickListener;

	private Light mLight = new Light();

	@Deprecated
	private Object3dContainer[] pages = new Object3dContainer[8]; // 对象的容器
	@Deprecated
	private Object3dContainer[] reflects = new Object3dContainer[8]; // 反射图像的容器

	private boolean mreflectionFlag = true; // 反射图像的有无

	/**
	 * Keyed by item index; each object is added to the scene once, when first created, and
	 * afterwards only repositioned on each frame.
	 */
	private Map<Integer, Object3d> shadowCaches = new HashMap<Integer, Object3d>();
	private Map<Integer, Object3d> pageCaches = new HashMap<Integer, Object3d>();
	private Map<Integer, Object3d> reflectCaches = new HashMap<Integer, Object3d>();
	
	private ViewGroup.LayoutParams layoutParams;

	// 背景图像资源ID
	private int mBackgroundResource;
	// 背景
	private Drawable mBackgroundDrawable;
	// 是否描画背景
	private boolean isDrawBackground = false;

	private String backgroundTextureKey;
	private Object3d backgroundObject3d;

	/**
	 * Fraction of the power-of-two texture filled by the last bitmap passed to getTexture2D;
	 * initBackGroundTexture reads it for the UVs right after that call.
	 */
	private float maxU;

	private float maxV;

	private boolean backgroundFlagChanged = false;

	/**
	 * Staging: the first updateScene only requests another frame, the next draw_covers pass
	 * requests one more, and the pass after that calls lazyLoadTexture and sets
	 * load_complete_flag, which onTouchEvent waits for.
	 */
	private boolean first_draw = true;
	private boolean lazy_load_flag = false;
	private boolean load_complete_flag = false;

	// 上一次触摸结束的时间
	private long preTouchTimes = 0;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Keeps layoutParams, which initBackgroundObject3d reads to size the background; the
	 * attribute-set constructor leaves it null.
	 */
	public CoverFlow(Context context, ViewGroup.LayoutParams layoutParams) {
		super(context);
		this.layoutParams = layoutParams;
		init(context);
	}

	// 共通の初期化
	void init(Context context) {

		// Stores the context library-wide; initBackGroundTexture later reads resources through
		// Shared.context().
		Shared.context(context);

		// 8-bit RGBA with a 16-bit depth buffer and no stencil; together with the translucent
		// surface format and the all-zero background color set in initScene, views behind show
		// through wherever nothing is drawn.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// for OpenGL: 3D发生面的容器
		screenScene = new Scene(this);
		renderer = new min3d.core.Renderer(screenScene);
		renderer.logFps(true);
		// ! Share renderer accross a library-wide scope
		Shared.renderer(renderer);
		setRenderer(renderer);
		// 增加只有换图像的时候显示的动作
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void initScene() {
		printf("initScene");
		// The camera sits at z 5; the center cover is at z 0 minus its fraction, side covers sit
		// one unit further back per step, and the background sits at -6.
		screenScene.camera().position.setAll(0.0f, 0.0f, 5);
		screenScene.backgroundColor().setAll(0);

		mLight.ambient.setAll(0x88001100);
		mLight.diffuse.setAll(0xFFFFFFFF);
		mLight.position.setAll(0, 0, -3);
		mLight.type(LightType.POSITIONAL);
		screenScene.lights().add(mLight);

		mOffset = 0;
		// getWidth and getHeight are 0 before layout, and the touch mapping divides by this width.
		mScreenWidthPixel = getWidth();
		mScreenHeightPixel = getHeight();
		mTouchRect = new RectF(0, 100, mScreenWidthPixel, mScreenHeightPixel-100);
	}

	/**
	 * The left and right pad keys step the selection by one without animation; the key is consumed
	 * even at either end, where nothing changes.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		System.err.println("onKeyUp: " + keyCode + " event: " + event);
		if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
			if (getSelectedItemPosition() > 0) {
				setSelection(getSelectedItemPosition() - 1);
			}
			handled = true;
		} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
			if (getSelectedItemPosition() < getCount() - 1) {
				setSelection(getSelectedItemPosition() + 1);
			}
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	// 更新对象。在每一个帧中被调用。
	public void updateScene() {
		System.currentTimeMillis();
		// Any exception during layout is swallowed, so one bad frame does not stop later frames.
		try {
			if (mAdapter != null) {
				// 获取背景图像
				if (backgroundFlagChanged) {
					// The background is handled before the covers and only when flagged, so
					// ordinary frames do not reload its texture.
					drawBackground();
					backgroundFlagChanged = false;
				}
				// On the first frame nothing is laid out; only another frame is requested.
				if (first_draw) {
					first_draw = false;
					requestRender();
				} else {
					draw_covers(); // 显示封面
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		// A zero id always counts as a change, so drawBackground still reapplies visibility,
		// although initBackGroundTexture loads only ids above zero. The View method is not called,
		// so the id selects only the 3D background texture.
		if (resid == 0 || resid != mBackgroundResource) {
			mBackgroundResource = resid;
			backgroundFlagChanged = true;
		}
	}

	/**
	 * Copies the bitmap into the top-left corner of a power-of-two RGB_565 bitmap and records the
	 * filled fraction in maxU and maxV. For example, 480x800 becomes 512x1024 with maxU 0.9375 and
	 * maxV 0.78125.
	 */
	private Bitmap getTexture2D(Bitmap original_bitmap) {
		int w = original_bitmap.getWidth();
		int h = original_bitmap.getHeight();
		int mPow2Height = pow2(h);
		int mPow2Width = pow2(w);
		maxU = (float)w / mPow2Width;
		maxV = (float)h / mPow2Height;
		Bitmap bitmap = Bitmap.createBitmap(mPow2Width, mPow2Height,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(original_bitmap, 0, 0, null);

		return bitmap;
	}

	// 2의 n승으로 변환해주는 함수
	public static int pow2(int size) {
		// Takes floor(log2(size)) from doubles; if rounding leaves 1<<small below size, the next
		// power is used. So 800 gives 9, then 512 < 800, then 1024; and 512 gives 512 whether the
		// log lands on 9 or on 8.
		int small = (int) (Math.log(size) / Math.log(2));
		if ((1 << small) >= size) {
			return 1 << small;
		} else {
			return 1 << (small + 1);
		}
	}

	/**
	 * Creates the background rectangle once, with its width-to-height ratio taken from the layout
	 * params, and adds it to the scene; later calls reuse it.
	 */
	void initBackgroundObject3d() {
		if (backgroundObject3d == null) {
			float height = Math.abs(layoutParams.height
					/ renderer.getUnit_pixel() + 5);
			float width = Math.abs(layoutParams.width * height /layoutParams.height);
			backgroundObject3d = new Rectangle(width, height, 1, 1,
					new Color4());
			backgroundObject3d.doubleSidedEnabled(true);
			backgroundObject3d.normalsEnabled(false);
			backgroundObject3d.pointSmoothing(false);
			backgroundObject3d.lineSmoothing(true);
			backgroundObject3d.vertexColorsEnabled(false);
			screenScene.addChild(backgroundObject3d);
		}
	}

	// 初始化背景
	private void initBackGroundTexture() {
		long t1 = System.currentTimeMillis();
		// Only positive ids load. The old texture is removed from both the texture manager and the
		// object before the new one is added, so the rectangle holds at most one background
		// texture.
		if (mBackgroundResource > 0) {
			Bitmap original_texture = null;
			Bitmap bitmap_texture = null;
			try {
				initBackgroundObject3d();

				if (!StringUtil.isNull(backgroundTextureKey)) {
					Shared.textureManager().deleteTexture(backgroundTextureKey);
					backgroundObject3d.textures().removeById(
							backgroundTextureKey);
					backgroundTextureKey = null;
				}

				original_texture = BitmapFactory.decodeResource(Shared
						.context().getResources(), mBackgroundResource);
				bitmap_texture = this.getTexture2D(original_texture);
				backgroundTextureKey = Shared.textureManager().createTextureId(
						bitmap_texture, false);
				if (!StringUtil.isNull(backgroundTextureKey)) {
					backgroundObject3d.textures().addById(
							backgroundTextureKey);

					// Limiting the UVs to maxU and maxV keeps the padding from getTexture2D off
					// screen; this has to follow getTexture2D, which sets those fields.
					backgroundObject3d.uvs().set(0, 0,
							maxV);
					backgroundObject3d.uvs().set(1, maxU,
							maxV);
					backgroundObject3d.uvs().set(2, 0, 0);
					backgroundObject3d.uvs().set(3, maxU, 0);
				}
			} catch (Exception e) {
				// On failure the rectangle leaves the scene and the field is cleared, so the next
				// attempt builds a new one.
				screenScene.removeChild(backgroundObject3d);
				backgroundObject3d = null;
				e.printStackTrace();
			} catch (OutOfMemoryError ome) {
				if (backgroundObject3d != null) {
					backgroundObject3d = null;
				}
				ome.printStackTrace();
			} finally {
				if (bitmap_texture != null) {
					bitmap_texture.recycle();
				}
				if (original_texture != null) {
					original_texture.recycle();
				}
				System.gc();
				System.gc();
			}
		}
		System.out.println("initBackGroundTexture cast: "
				+ (System.currentTimeMillis() - t1));
	}

	private void drawBackground() {

		if (backgroundFlagChanged) {
			if (isDrawBackground) {
				initBackGroundTexture();
			}
		}

		// The texture is reloaded only while drawing is on; turning drawing off just hides the
		// existing rectangle.
		if (backgroundObject3d != null) {
			backgroundObject3d.isVisible(isDrawBackground);
			backgroundObject3d.position().x = 0;
			backgroundObject3d.position().y = 0;
			// 把背景换到最里面，以免覆盖其他元素
			backgroundObject3d.position().z = -6.0f;
		}
	}

	// //////Aminate////////////////////////////////////////
	// 开始作成滚动显示
	public boolean scrollProgress(float pos) {

		// Jumps the offset by pos items, then animates onward with pos*0.5 as the fling speed. For
		// example, pos 2 from 3 jumps to 5, then startAnimation(1) adds 0.1, which rounds back to
		// 5. While an animation is running, the jump still happens but no animation starts and
		// false is returned.
		mStartOffset += pos;
		mStartOffset = checkValid(mStartOffset);
		mOffset = mStartOffset;

		float speed = (float) (-pos * 0.5);

		if (speed > MAX_SPEED)
			speed = MAX_SPEED;
		else if (speed < -MAX_SPEED)
			speed = -MAX_SPEED;

		if (mAnimationRunnable != null)
			return false;
		startAnimation(-speed);
		return true;
	}

	// 判断OFF后的值是否合法
	private float checkValid(float off) {
		// With no adapter, or with zero items, max is 0, so every offset then clamps to 0.
		int max = mAdapter == null ? 0 : Math.max(mAdapter.getCount() - 1, 0);
		if (off < 0)
			off = 0;
		else if (off > max)
			off = max;

		return off;
	}

	// 想要滚动的接触画面开始时
	// 动作为:Touch
	private void startTouch(MotionEvent event) {

		// A running animation is stopped and snapped to the nearest index first, because
		// endAnimation rounds; with no animation this does nothing.
		endAnimation();

		mTouchStartX = event.getX();
		mTouchStartY = event.getY();
		mStartTime = System.currentTimeMillis();
		mStartOffset = mOffset;

		mTouchMoved = false;

		float pos = (mTouchStartX / mScreenWidthPixel * 2 * MAX_RIGHTBORDER + MAX_LEFTBORDER) / 2;

		mTouchStartPos = pos;

		mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(event);
	}

	// 移动时

	private void touchMoved(MotionEvent event) {

		float pos = (event.getX() / mScreenWidthPixel * 2 * MAX_RIGHTBORDER + MAX_LEFTBORDER) / 2;

		if (!mTouchMoved) {
			float dx = Math.abs(event.getX() - mTouchStartX);
			float dy = Math.abs(event.getY() - mTouchStartY);

			// Only the x distance decides. Until 3 px is first reached, moves are ignored; after
			// that every move counts, even one back inside the threshold.
			if (dx < TOUCH_MINIMUM_MOVE)
				return; // 不能生效
			else {
				mTouchMoved = true;
			}
		}

		// Dragging left lowers pos and so raises the offset: from start offset 2, moving from pos
		// 1.0 to 0.0 gives 3.
		mOffset = checkValid(mStartOffset + mTouchStartPos - pos);

		mVelocity.addMovement(event);
	}

	private void stopTouch(MotionEvent event) {

		float pos = (event.getX() / mScreenWidthPixel * 2 * MAX_RIGHTBORDER + MAX_LEFTBORDER) / 2;
		// 如果触摸正常移动之后
		if (mTouchMoved) {
			// 作为滚动条

			mStartOffset += mTouchStartPos - pos;
			mStartOffset = checkValid(mStartOffset);
			mOffset = mStartOffset;

			mVelocity.addMovement(event);
			// Pixels per second become offset units per second, using the same 10 units per width
			// as the touch mapping; for example, -1000 px/s on a 1000 px view is -10, which is at
			// the cap.
			mVelocity.computeCurrentVelocity(1000);

			double speed = mVelocity.getXVelocity();
			speed = speed / mScreenWidthPixel * (2 * MAX_RIGHTBORDER);

			if (speed > MAX_SPEED)
				speed = MAX_SPEED;
			else if (speed < -MAX_SPEED)
				speed = -MAX_SPEED;

			printf(" stopTouch speed: " + speed);
			// The sign is flipped so that a leftward fling, like a leftward drag, moves toward
			// higher indices.
			startAnimation(-speed);
		} else {
			
			// 点击左右区域也可以滑动封面
			if(mTouchRect.contains(event.getX(), event.getY())) {
				// A tap needs the centered page to exist already.
				Object3d currPage = pageCaches.get((int)mOffset);
				if(currPage == null) {
					return;
				}
				float x = pos;
				// Taps in the outer strips, where pos is beyond ±1.5 (the outer 20% of the width
				// on each side), become a fling of -pos*2. Pos 2.0 calls startAnimation(4), which
				// moves two items forward from a whole offset.
				if (x > 1.5f || x < -1.5f) {
					mStartOffset += mTouchStartPos - pos;
					mStartOffset = checkValid(mStartOffset);
					mOffset = mStartOffset;
					
					mVelocity.addMovement(event);
					mVelocity.computeCurrentVelocity(1000);
					
					float speed = (float) (-pos * 2);

					if (speed > MAX_SPEED) {
						speed = MAX_SPEED;
						}
					else if (speed < -MAX_SPEED) {
						speed = -MAX_SPEED;
					}

					printf(" stopTouch pos: " + pos + " speed: " + speed);
					startAnimation(-speed);
				} else {
					if (onItemClickListener != null && !mTouchMoved) {
						onItemClickListener.onItemClick((int) mOffset);
					}
				}
			}
		}
	}

	// 开始进行动画
	private void startAnimation(double speed) {

		if (mAnimationRunnable != null)
			return;

		// speed²/(2F) is the distance covered while decelerating at F from that speed. The target
		// is that distance away, rounded to a whole index and clamped, and the start speed is then
		// recomputed as sqrt(2F·Δ) so that deceleration stops exactly on it after |v|/F seconds.
		// Example: speed 4 from 2 gives 3.6, then 4, Δ 2, v ≈ 4.47, duration ≈ 0.89 s.
		double duration = speed * speed / (2 * FRICTION);

		if (speed < 0)
			duration = -duration;

		double off = mStartOffset + duration;

		off = Math.floor(0.5 + off);

		off = checkValid((float) off);

		double acceleration = FRICTION * 2;
		mStartSpeed = (float) Math.sqrt(acceleration
				* Math.abs(off - mStartOffset));

		if (off < mStartOffset)
			mStartSpeed = -mStartSpeed;

		mDuration = Math.abs(mStartSpeed / FRICTION);
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mAnimationRunnable = new Runnable() {
			public void run() {
				driveAnimation();
			}
		};

		// driveAnimation reposts this same runnable after each step until mDuration has passed.
		post(mAnimationRunnable);
	}

	// 调用移动处理
	private void driveAnimation() {
		float time = (AnimationUtils.currentAnimationTimeMillis() - mStartTime) / 1000.0f;

		if (time >= mDuration)
			endAnimation();
		else {
			updateAnimationAtElapsed(time);
			post(mAnimationRunnable);
		}
	}

	private void endAnimation() {

		if (mAnimationRunnable == null)
			return;

		// Rounds to the nearest index before notifying, so a stopped animation rests on a whole
		// item.
		mOffset = (float) Math.floor(mOffset + 0.5);
		mOffset = checkValid(mOffset);
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected((int) mOffset);
		}
		requestRender();

		removeCallbacks(mAnimationRunnable);
		mAnimationRunnable = null;
	}

	private void updateAnimationAtElapsed(float time) {
		if (time > mDuration)
			time = mDuration;

		// Position under constant deceleration, |v|t - Ft²/2, which at t = mDuration equals the
		// full distance: for v ≈ 4.47 at 0.894 s it is about 4.0 - 2.0 = 2.0.
		float num = Math.abs(mStartSpeed) * time;
		float sub = FRICTION * time * time / 2;

		float off = num - sub;

		if (mStartSpeed < 0)
			off = -off;

		mOffset = checkValid(mStartOffset + off);

		requestRender();
	}

	// //////描画////////////////////////////////////////

	// 描画封面
	// 参数
	// idx 图像索引
	// texture_flag 是否加载材质
	// vis 显示标记
	// x, y, z, angle, scale, color, pos 图像属性
	// refy 反射图像Y坐标
	private void draw_cover(int idx, boolean texture_flag, boolean vis,
			float x, float y, float z, float angle, float scale, float color,
			int pos, float refy) {
		// Indices outside 0..itemCount-1 are ignored, so callers may pass neighbors of the ends.
		if (idx < 0 || idx > itemCount - 1) {
			return;
		}

		Object3d shadowPage = shadowCaches.get(idx);
		// 获取单亲对象
		Object3d currPage = pageCaches.get(idx);

		// A cached page with no texture asks the adapter again with texture loading on, on every
		// frame until it has one; the returned object is used for this frame without replacing the
		// map entry.
		if (currPage != null && currPage.textures().size() <= 0)
			currPage = mAdapter.getObject3d(idx, currPage, true);
		// 第一次（当currPage为null时），或者当currPage重来没有执行过加载材质操作时，尝试加载currPage对应的材质
		if (currPage == null && mAdapter != null) {
			// The first time an index is seen, its page is built with the caller's texture_flag,
			// cached, added to the scene and given a shadow.
			currPage = mAdapter.getObject3d(idx, currPage, texture_flag);
			pageCaches.put(idx, currPage);
			screenScene.addChild(currPage);
			shadowPage = getShadow(currPage, idx);
		}

		if (currPage != null) {
			if (shadowPage != null) {
				// The shadow shows only while its cover is turned less than 10 degrees, which is
				// the center cover or one passing through the center. Its x is shifted by half of
				// its extra 2% width plus |z|/50.
				shadowPage.isVisible(Math.abs(angle)<10.0f);
				// 位置和方向设置
				shadowPage.position().x = x
						+ (((Rectangle) shadowPage).getWidth() - (((Rectangle) currPage)
								.getWidth())) / 2f + Math.abs(z / 50);
				shadowPage.position().y = y;
				// The shadow is pushed back by 5% of z beyond -1 and by 10% nearer the camera, so
				// it stays behind its page; at z 0 it shares the page's depth.
				if (z < -1) {
					shadowPage.position().z = z * 1.05f;
				} else {
					shadowPage.position().z = z * 1.1f;
				}

				shadowPage.rotation().y = angle;
				shadowPage.rotation().z = 180f;
				shadowPage.scale().x = -scale;
				shadowPage.scale().y = scale;
			}

			// 位置和方向设置
			currPage.isVisible(vis);
			currPage.position().x = x;
			currPage.position().y = y;
			currPage.position().z = z;
			currPage.rotation().y = angle;
			currPage.scale().x = scale;
			currPage.scale().y = scale;

			// 设定反射BG
			if (mreflectionFlag) {
				// 获取单亲反射BG对象
				Object3d reflect = getReflect(currPage, idx);

				if (reflect != null) {
					// 设定位置与方向
					reflect.isVisible(vis);
					reflect.position().x = x;
					// Reflection y depends only on the two heights: its top edge sits 0.01 below
					// the bottom of a page centered at y 0, which is where draw_covers places
					// every page.
					reflect.position().y = -(((Rectangle) reflect).getHeight() + ((Rectangle) currPage)
							.getHeight()) / 2 - 0.01f;
					reflect.position().z = z;
					reflect.rotation().y = angle;
					reflect.scale().x = scale;
					reflect.scale().y = scale;
				}
			}
		}
	}

	private Object3d getShadow(Object3d currPage, int index) {
		Object3d shadowPage = shadowCaches.get(index);
		if (shadowPage == null) {
			// On any failure nothing is cached and null is returned, so draw_cover positions no
			// shadow for that page.
			try {
				// The shadow is 2% wider than the page and split into 24 by 30 segments, so that
				// vertex colors can fade at the border.
				shadowPage = new Rectangle(((Rectangle) currPage).getWidth() * 1.02f,
						((Rectangle) currPage).getHeight(), 24, 30,
						new Color4());
				shadowPage.doubleSidedEnabled(true);
				shadowPage.normalsEnabled(false);
				shadowPage.pointSmoothing(false);
				shadowPage.lineSmoothing(true);
				shadowPage.vertexColorsEnabled(true);

				// 设置颜色
				Color4 col1 = new Color4(0, 0, 0, 0);
				Color4 col2 = new Color4(120, 120, 120, 255);
				// Walks the 25-column, 31-row vertex grid at index i*25 + j: border vertices get
				// transparent black and inner ones opaque gray 120, so the shadow fades out at its
				// edges.
				for (int i = 0; i <= 30; ++i) {
					int t = i * 24;
					for (int j = 0; j <= 24; ++j) {
						if (i != 0 && i != 30 && j != 0 && j != 24) {
							shadowPage.colors().set(t + i + j, col2);
						} else {
							shadowPage.colors().set(t + i + j, col1);
						}
					}
				}

				// 在对象容器中设定
				shadowCaches.put(index, shadowPage);

				// 添加到scene中
				screenScene.addChild(shadowPage);
			} catch (Exception e) {

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				System.gc();
			}
		}
		return shadowPage;
	}

	private Object3d getReflect(Object3d currPage, int index) {

		Object3d reflect = reflectCaches.get(index);

		// Built once per index, with the page's width, 0.2 of its height and a single segment,
		// giving four vertices.
		if (reflect == null) {
			// 创建反射BG
			reflect = new Rectangle(((Rectangle) currPage).getWidth(),
					((Rectangle) currPage).getHeight() * COVER_REFLECT_HEIGHT, 1, 1, new Color4());

			reflect.doubleSidedEnabled(true);
			reflect.normalsEnabled(false);
			reflect.vertexColorsEnabled(true);

			// 设定颜色
			Color4 col1 = new Color4(90, 90, 90, 90);
			// Vertices 0 and 1 are dim and partly transparent, while 2 and 3 are brighter and
			// opaque, so the reflection fades from one edge to the other.
			reflect.colors().set(0, col1);
			reflect.colors().set(1, col1);

			Color4 col2 = new Color4(180, 180, 180, 255);
			reflect.colors().set(2, col2);
			reflect.colors().set(3, col2);
			// 添加到scene中
			screenScene.addChild(reflect);
			// 在容器中设定
			reflectCaches.put(index, reflect);
		}
		// 设置反射面的纹理
		if (currPage.textures().size() > 0 && reflect.textures().size() < 1
				&& !TextUtils.isEmpty(mAdapter.getItemKey(index))) {
			// The texture is attached once, after the page has one, using the adapter's key for
			// that index as the id. Vertices 2 and 3 take the v of the page's vertices 0 and 1,
			// and vertices 0 and 1 take 0.2 less, so the band next to that page edge is mapped in
			// reversed order, mirroring it.
			reflect.textures().addById(mAdapter.getItemKey(index));
			reflect.uvs().set(2, 0,
					currPage.uvs().getAsUv(0).v);
			reflect.uvs().set(3,
					currPage.uvs().getAsUv(1).u,
					currPage.uvs().getAsUv(1).v);
			reflect.uvs().set(0,
					0,
					currPage.uvs().getAsUv(1).v
							- COVER_REFLECT_HEIGHT);
			reflect.uvs().set(
					1,
					currPage.uvs().getAsUv(3).u,
					currPage.uvs().getAsUv(1).v
							- COVER_REFLECT_HEIGHT);
		}

		return reflect;
	}

	// 描画封面
	private void draw_covers() {
		float ypos = 0, color = 1.0f;

		// 如果在切换动画中则为0
		float off = mAnimationChangeCover ? 0 : mOffset;

		// 中央封面ID
		int centerIndex = (int) off;

		// 在Scroll中求出中央现位置
		float fixpos = off - centerIndex;

		// Left covers, drawn from the far end inward, end up at x = z = (i - centerIndex) - fixpos
		// and are tilted 60 degrees; offset 5.3 puts item 3 at -2.3.
		float xpos = -centerIndex * COVER_W;
		float zpos = -centerIndex * COVER_Z;

		// texture_flag matters only when a page is first created: for center 6, items 3 to 5 get
		// true; for a center up to 4, items from 1 on get true.
		int left_count = (centerIndex - 4 < 0) ? 0 : (centerIndex - 4);

		// 先从左开始描画
		for (int i = 0; i < centerIndex; i++) {
			float cur_x = xpos - fixpos;
			boolean vis = (cur_x > MAX_LEFTBORDER);
			if (i > left_count)
				draw_cover(i, true, vis, cur_x, ypos, zpos - fixpos, COVER_ANGLE, SUB_COVER_SCALE,
						color, i, ypos + SUB_COVER_REF_YPOS);
			else
				draw_cover(i, false, vis, cur_x, ypos, zpos - fixpos, COVER_ANGLE, SUB_COVER_SCALE,
						color, i, ypos + SUB_COVER_REF_YPOS);
			xpos += COVER_DISTANCE;
			zpos += 1.0f;
			color += 0.1f;
		}

		// 从右侧开始描画
		xpos = (itemCount - centerIndex - 1) * COVER_DISTANCE;
		zpos = (itemCount - centerIndex - 1) * -1.0f;

		// Right covers, drawn from the far end inward, sit at x = (i - centerIndex) - fixpos and z
		// = -(i - centerIndex) + fixpos, tilted -60 degrees. Only while item 0 is centered are
		// items from index 5 on created without textures; they get them on a later frame through
		// the retry in draw_cover.
		int right_max_count = (centerIndex + 5 > itemCount) ? itemCount
				: (centerIndex + 5);
		for (int i = itemCount - 1; i > centerIndex + 1; i--) {
			float cur_x = xpos - fixpos;
			boolean vis = (cur_x < MAX_RIGHTBORDER);
			if (i >= right_max_count && centerIndex == 0)
				draw_cover(i, false, vis, cur_x, ypos, zpos + fixpos, -COVER_ANGLE, SUB_COVER_SCALE,
						color, i, ypos + SUB_COVER_REF_YPOS);
			else
				draw_cover(i, true, vis, cur_x, ypos, zpos + fixpos, -COVER_ANGLE, SUB_COVER_SCALE,
						color, i, ypos + SUB_COVER_REF_YPOS);
			xpos = xpos - COVER_DISTANCE;
			zpos += 1.0f;
			color += 0.1f;
		}

		// 中央右侧
		if (centerIndex < itemCount - 1)
			draw_cover(centerIndex + 1, true, true, COVER_DISTANCE - fixpos,
					ypos, -COVER_DISTANCE + fixpos, -COVER_ANGLE
							+ (COVER_ANGLE * fixpos),
					CENTER_COVER_SCALE, color, centerIndex + 1, ypos
							+ SUB_COVER_REF_YPOS);

		// 显示中央封面
		draw_cover(centerIndex, true, true, 0 - COVER_DISTANCE * fixpos,
				ypos, 0 - COVER_Z * fixpos, COVER_ANGLE * fixpos,
				CENTER_COVER_SCALE, color, centerIndex, ypos
						+ CENTER_COVER_REF_YPOS);
		if (!lazy_load_flag) {
			lazy_load_flag = true;
			requestRender();
		} else if(!load_complete_flag) {
			load_complete_flag = true;
			lazyLoadTexture(right_max_count, itemCount);
		}
	}

	void lazyLoadTexture(int start_idx, int end_idx) {
		// An out-of-range span is refused as a whole. Within the span, only indices without a
		// cached page are built, with their shadow and reflection, and the first exception stops
		// the rest.
		if (start_idx < 0 || end_idx > itemCount) {
			return;
		}
		for (int i = start_idx; i < end_idx; i++) {
			try {
				// 获取单亲对象
				Object3d page = pageCaches.get(i);
				// 第一次（当currPage为null时），或者当currPage重来没有执行过加载材质操作时，尝试加载currPage对应的材质
				if (page == null && mAdapter != null) {
					page = mAdapter.getObject3d(i);
					pageCaches.put(i, page);
					screenScene.addChild(page);
					getShadow(page, i);

					// 设定反射BG
					if (mreflectionFlag) {
						// 获取单亲反射BG对象
						getReflect(page, i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		int eventaction = event.getAction();
		// 如果当前点没有在设置的touchRect中，怎不能触发
		// 如果没有加载到对象，不触发
		// 如果touch事件距上次结束不到500毫秒，那么按下不触发
		// Moves and releases count only after a press that was taken; a refused press drops the
		// earlier gesture's tracker.
		if (mTouchRect != null && mTouchRect.contains(event.getX(), event.getY()) && load_complete_flag
				&& (eventaction != MotionEvent.ACTION_DOWN ? mVelocity != null
						: System.currentTimeMillis() - preTouchTimes >= 500)) {
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMoved(event);
				break;
			case MotionEvent.ACTION_UP:
				stopTouch(event);
				// Recorded on release, so a press within 500 ms of it is refused.
				preTouchTimes = System.currentTimeMillis();
				break;
			}
			requestRender();
		} else {
			if (eventaction == MotionEvent.ACTION_DOWN)
				mVelocity = null;
			handled = false;
		}

		return handled;
	}

	public Handler getInitSceneHandler() {
		return null;
	}

	public Handler getUpdateSceneHandler() {
		return null;
	}

	public Runnable getInitSceneRunnable() {
		return null;
	}

	public Runnable getUpdateSceneRunnable() {
		return null;
	}

	/**
	 * A null adapter keeps the previous itemCount, and pages cached from an earlier adapter stay
	 * in the maps.
	 */
	public void setAdapter(Object3dAdapter adapter) {
		mAdapter = adapter;
		if (mAdapter != null) {
			itemCount = mAdapter.getCount();
		}
	}

	public Object3dAdapter getAdapter() {
		return this.mAdapter;
	}

	/**
	 * Truncates, so mid-scroll at 2.7 this reports 2.
	 */
	public int getSelectedItemPosition() {
		return (int) mOffset;
	}

	public int getFirstVisiblePosition() {
		return 0;
	}

	// 返回数量
	public int getCount() {
		return itemCount;
	}

	// 设置选择的项目ID
	public void setSelection(int position) {
		// Jumps without animation and notifies with the clamped index; mStartOffset is left as it
		// is and is refreshed from mOffset on the next press.
		mOffset = position;
		mOffset = checkValid(mOffset);
		requestRender();
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected((int) mOffset);
		}
	}

	public void setReflectionFlag(boolean flag) {
		mreflectionFlag = flag;
	}

	public boolean isReflectionFlag() {
		return mreflectionFlag;
	}

	// 事件处理系列
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	public OnItemSelectedListener getOnItemSelectedListener() {
		return onItemSelectedListener;
	}

	public boolean isDrawBackground() {
		return isDrawBackground;
	}

	// 参数：isDrawBackground : 是否描画背景
	public void setDrawBackground(boolean isDrawBackground) {
		if (this.isDrawBackground != isDrawBackground) {
			this.isDrawBackground = isDrawBackground;

			backgroundFlagChanged = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void reset() {
		// The adapter, renderer and cache references are nulled in finally, so they are dropped
		// even if scene cleanup throws; backgroundFlagChanged is set only when cleanup succeeds.
		try {
			screenScene.reset();
			if (!StringUtil.isNull(backgroundTextureKey)
					&& backgroundObject3d != null) {
				if (Shared.textureManager() != null) {
					Shared.textureManager().deleteTexture(backgroundTextureKey);
				}
				backgroundObject3d.textures().removeAll();
				backgroundObject3d.clear();
			}
			backgroundFlagChanged = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			backgroundObject3d = null;
			mAdapter = null;
			renderer = null;
			mChangeCoverHandler = null;
			shadowCaches = null;
			pageCaches = null;
			reflectCaches = null;
			backgroundTextureKey = null;
			System.gc();
			System.gc();
		}
	}

	private long miTimePrev;

	private void updateInput() {
		long iTime = SystemClock.uptimeMillis();
		// miTimePrev starts at 0, so the first call logs the whole uptime.
		long iDeltaTime = iTime - miTimePrev;
		miTimePrev = iTime;

		Log.i("", "time = " + iDeltaTime);
	}

	private Scene screenScene;

	// Renderer
	private min3d.core.Renderer renderer;

	/**
	 * Receives the centered index when a tap lands in the middle of the touch area.
	 */
	public interface OnItemClickListener {
		void onItemClick(int idx);
	}

	/**
	 * Called with a whole index when an animation ends and on setSelection, including pad-key
	 * steps.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(int idx);
	}

	public void printf(String str) {
		Log.w("NDDaily." + String.valueOf(getClass()), "###---| " + str
				+ " |---");
	}

	@Deprecated
	private class Cover {
		public float x;
		public float y;
		public float z;
		public float angle;
		public float scale;
		public float color;
		public int pos;
		public float refy;
		public boolean visible;

		public void copy(Cover c) {
			x = c.x;
			y = c.y;
			z = c.z;
			angle = c.angle;
			scale = c.scale;
			color = c.color;
			pos = c.pos;
		}

	};

}
