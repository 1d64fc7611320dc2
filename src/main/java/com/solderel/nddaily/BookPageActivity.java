/*
 * Shows the pages of a newspaper issue, or of the favourites list, in a full-screen swipeable
 * NDGallery with a thumbnail strip, sliding tool bars and video overlays placed over pages that
 * have media. onCreate reads the intent extras and computes a scale and margins that fit a
 * 1024x768 page frame to the screen. It then calls initView, which loads the page list, maps media
 * by page id and builds the gallery and the thumbnail adapter. Gallery callbacks, thumbnail
 * listeners, D-pad keys and section buttons post messages to uiHandler, which keeps the strip and
 * the gallery on the same page and starts, pauses or stops video. At most one NdVideoView sits in
 * galleryRootLayout: stopLastVideo removes it before page moves, and startVideoPlay builds a new
 * one when the field is null.
 */
package com.solderel.nddaily;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.solderel.imageutils.libjpegutils;
import com.solderel.nddaily.business.AnimationThread;
import com.solderel.nddaily.business.AsyncImageLoadThread;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.business.TextureExecutorService;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.PageMedia;
import com.solderel.nddaily.ui.CustomMediaController;
import com.solderel.nddaily.ui.NDGallery;
import com.solderel.nddaily.ui.NdVideoView;
import com.solderel.nddaily.util.DateUtil;
import com.velririx.android.util.StringUtil;
import com.solderel.ormlite.NDJHBaseDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 大报纸版面阅读主界面
 */
 public class BookPageActivity extends BaseToolsActivity {
	/**
	 * Widths in pixels of the bands along each screen edge; onClick ignores taps that land in them
	 * instead of toggling the tool bars.
	 */
	private static final int TOOLSBAR_TOUCH_TOP_SCOTOMA = 150;
	private static final int TOOLSBAR_TOUCH_BOTTOM_SCOTOMA = 150;
	private static final int TOOLSBAR_TOUCH_HORI_SCOTOMA = 150;
	
	public static final String INTENT_ARGUMENT_FAVORITE_FLAG = "_INTENT_ARGUMENT_FAVORITE_FLAG";
	public static final String INTENT_ARGUMENT_START_POSITION = "_INTENT_ARGUMENT_START_POSITION";
	/**
	 * Message codes read by uiHandler from msg.what; MSG_TYPE_INIT_VIEW has no case there.
	 */
	public static final int MSG_TYPE_SWITCH_THUMBS_GALLERY = 1;
	public static final int MSG_TYPE_SWITCH_GALLERY = 2;
	public static final int MSG_TYPE_PLAY_VIDEO = 3;
	public static final int MSG_TYPE_PREVIEW_BOOKPAGE = 4;
	public static final int MSG_TYPE_INIT_VIEW = 5;
	public static final int MSG_TYPE_REFRESH_BITMAP = 6;
	/**
	 * The index into this list is the page position shared by flingGallery, thumbs_gallery, the
	 * adapter and each message's arg1.
	 */
	private List<BookPage> bookPageList;
	/**缓存媒体集合**/
	private Map<Integer, PageMedia> pageMediaMap;
	private Gallery thumbs_gallery;
	/**
	 * Today's date in short form, joined to every tracked page view.
	 */
	private String curr_date;
	
	private AnimationThread thumbsAnimationThread;
	private Animation anim_alpha_in, anim_alpha_out;
	/**
	 * Start page index: taken from the intent, set to 0 by the favourites button, or replaced by
	 * findBookPagePosition when a positive book id is given.
	 */
	private int selected_position;
	/**
	 * The default is overwritten in onCreate by the dimension resource, and the value is also
	 * passed to each AnimationThread.
	 */
	private int top_tools_height = 120;
	private int bottom_tools_height;
	private LinearLayout top_thumbs_gallery_bar,top_navigation_tools,bottom_navigation;
	private int currScreenPosition = -1;
	private Map<String, Bitmap> bitmap = new HashMap<String, Bitmap>();
	private List<String> imgPathList = new ArrayList<String>();
	private String currShowImgPath = null;
	private Map<String, Integer> positionMap = new HashMap<String, Integer>();
	private AsyncImageLoadThread asyncImageLoader = null;
	/**
	 * True once an auto-play video starts; reset when the video is stopped or completes.
	 */
	boolean mediaIsPlaying =false;
	private NdVideoView ndVideoView;
	private BookSmallAdapter bookSmallAdapter = null;
	private FrameLayout galleryRootLayout = null;
	/**滑动图集*/
	private NDGallery flingGallery = null;
	
	/**
	 * Together with leftMargin and topMargin, this maps media rectangles given in the 1024x768
	 * page frame to screen pixels, in both startVideoPlay and onClick.
	 */
	private float scale;
	private int leftMargin;
	private int topMargin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_content);
		
		this.printf("BookPageActivity.onCreate\t?>>>>>");
		Intent intent = getIntent();
		// Inherited field; a missing extra gives 0, which initView treats as a month book to load.
		month_book_id = intent.getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID",0);
		int book_id = intent.getIntExtra("_INTENT_ARGUMENT_BOOK_PAGE_ID",0);
		selected_position = intent.getIntExtra(INTENT_ARGUMENT_START_POSITION,0);
		boolean favorite_flag = intent.getBooleanExtra(INTENT_ARGUMENT_FAVORITE_FLAG, false);
		
		curr_date = DateUtil.formatDate(new Date(),DateUtil.SHORT_DATE_PARSE);
		top_tools_height = getResources().getDimensionPixelSize(R.dimen.bookpage_top_tools_height);
		bottom_tools_height = getResources().getDimensionPixelSize(R.dimen.bookpage_bottom_tools_height);
		
		top_thumbs_gallery_bar = (LinearLayout) findViewById(R.id.thum_bar);
		thumbs_gallery = (Gallery) findViewById(R.id.galleryView);
		galleryRootLayout = (FrameLayout) findViewById(R.id.fling_gallery_root_layout);
		top_navigation_tools = (LinearLayout)findViewById(R.id.content_top_tools);
		// Both bars start pushed off screen by their own height through the negative margins set
		// below, so they are hidden until the slide animation moves them.
		bottom_navigation = (LinearLayout)findViewById(R.id.bottom_navigationnew);
		
		((RelativeLayout.LayoutParams)top_navigation_tools.getLayoutParams()).topMargin = -top_tools_height;
		((RelativeLayout.LayoutParams)bottom_navigation.getLayoutParams()).bottomMargin = -bottom_tools_height;
		
		// When both ratios are below 1 the larger is taken, otherwise the smaller. Example
		// 800x480: scale_W 0.78125, scale_H 0.625, so scale is 0.78125.
		float scale_W = NDailyApplication.FULL_SCREEN_WIDTH/1024.0f;
		float scale_H = NDailyApplication.FULL_SCREEN_HEIGHT/768.0f;
		if(scale_W<1 & scale_H<1){
			scale = Math.max(scale_W,scale_H);
		}else{
			scale = Math.min(scale_W,scale_H);
		}
		
		// Any scale from 0.9 to 1.1 inclusive snaps to exactly 1.0. Example 960x600: max(0.9375,
		// 0.78125) is 0.9375, which snaps to 1.0.
		scale = (scale < 0.9f ? scale  : (scale > 1.1f ? scale : 1.0f));
		// The page is centred horizontally only when the screen is wider than the scaled frame.
		// Example 1280x800 at scale 1.0: (1280-1024)/2 = 128.
		leftMargin = (int) ((NDailyApplication.FULL_SCREEN_WIDTH - 1024*scale  >0 ? (NDailyApplication.FULL_SCREEN_WIDTH - 1024*scale )/2.0f : 0));
		
		// This exact float comparison holds after the snap above, so a snapped scale always gets a
		// zero top margin.
		if(scale ==1){
			topMargin = 0;
		}else{
			// When the scaled frame is taller than the screen, the overflow itself is used.
			// Example 800x480 at 0.78125: 768*0.78125 = 600, which exceeds 480, giving 120.
			topMargin = (int) (NDailyApplication.FULL_SCREEN_HEIGHT - 768*scale  >0 ? (NDailyApplication.FULL_SCREEN_HEIGHT - 768*scale )/2.0f :768*scale  - NDailyApplication.FULL_SCREEN_HEIGHT);
		}

		
		long t1 = System.currentTimeMillis();
		// The bitmap engine is started before initView builds the gallery, and the load time is
		// printed.
		libjpegutils.initBitmapEngine();//初始化图片引擎
		System.out.println(" Load image engine complete,times: "+(System.currentTimeMillis() - t1));
		
		anim_alpha_in = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_in);
	    anim_alpha_out = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_out);
	    
	    initView(book_id,favorite_flag);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
			// D-pad keys return true without passing to the base class; every other key goes to
			// super.dispatchKeyEvent.
			boolean handlekey = true;
			int keyCode = event.getKeyCode(); 
			
         System.err.println("onKeyUp: "+keyCode+" event: " +event);
				
				// Acting on any action except ACTION_UP means a held key keeps moving pages. Left
				// and right stay within the list bounds and stop the video before the move.
				if(KeyEvent.KEYCODE_DPAD_LEFT==keyCode && event.getAction() != KeyEvent.ACTION_UP){
					if(flingGallery.getSelectedPosition()>0){
						stopLastVideo();
						flingGallery.snapToHoriPrevious();
						Log.e("-----------KEYCODE_DPAD_LEFT-------->", "---KEYCODE_DPAD_LEFT----------->");
					}
					flingGallery.requestFocus();//强制获取焦点
				}else if(KeyEvent.KEYCODE_DPAD_RIGHT==keyCode && event.getAction() != KeyEvent.ACTION_UP ){
					if(flingGallery.getSelectedPosition()<bookPageList.size()-1){
						stopLastVideo();
						flingGallery.snapToHoriNext();
						Log.e("----------KEYCODE_DPAD_RIGHT------>", "---KEYCODE_DPAD_RIGHT---------->");
					}
					flingGallery.requestFocus();//强制获取焦点
				}else if(KeyEvent.KEYCODE_DPAD_UP==keyCode && event.getAction() != KeyEvent.ACTION_UP ){
					// Vertical moves scroll within the current page, have no bounds check here,
					// and leave any video playing.
					flingGallery.snapToVertPrevious();
					Log.e("-----------KEYCODE_DPAD_UP-------->", "---KEYCODE_DPAD_UP----------->");
					flingGallery.requestFocus();//强制获取焦点
				}else if(KeyEvent.KEYCODE_DPAD_DOWN==keyCode && event.getAction() != KeyEvent.ACTION_UP ){
					flingGallery.snapToVertNext();
					flingGallery.requestFocus();//强制获取焦点
					Log.e("-----------KEYCODE_DPAD_DOWN------->", "--KEYCODE_DPAD_DOWN----------->");
				}else{
					handlekey = super.dispatchKeyEvent(event);
				}
		
		return handlekey;
    }
	
	/**
	 * Keys the media rows of one publish date by book_page_id, so a second row for the same page
	 * replaces the first. A null date or empty result leaves pageMediaMap as it was.
	 */
	void loadPageMedia(String publish_time){
		if(!StringUtil.isNull(publish_time)){
			List<PageMedia> pageMediaList = NDDailyBusiness.getInstance().queryPageMedia(publish_time);
			if(!StringUtil.isNull(pageMediaList)){
				pageMediaMap = new HashMap<Integer, PageMedia>();
				for(int i=0;i<pageMediaList.size();i++){
					PageMedia pageMedia = pageMediaList.get(i);
					pageMediaMap.put(pageMedia.getBook_page_id(), pageMedia);
				}
			}
		}
	}

	/**
	 * Linear search by page id; a missing id or an empty list returns 0, the same as the first
	 * page.
	 */
	private int findBookPagePosition(int book_id) {
		if(!StringUtil.isNull(bookPageList)){
			for (int index = 0; index < bookPageList.size(); index++) {
				if(bookPageList.get(index).getId() == book_id){
					return index;
				}
			}
		}
		return 0;
	}
	
	/**工具栏点击事件*/
	public void toolsOnClick(View v){
		// The base class handles the other buttons first. The favourites button reloads the view
		// from the favourites list at position 0, and only when that list is not empty.
		super.toolsOnClick(v);
		if(v.getId() == R.id.btn_favorite){
			List<BookPage> pageList = NDDailyBusiness.getInstance().getFavoriteBookPageList();
			//设定初始位置为0
			if(!StringUtil.isNull(pageList)){
				selected_position = 0;
				initView(0,true);
			}
		}
	}
	
	/**
	 * Builds or rebuilds the whole reading view. A negative month_book_id leaves bookPageList as
	 * it was, and any exception while loading is swallowed the same way.
	 */
	public void initView(int book_id, boolean favorite_flag) {
		if(month_book_id>=0){
			try {
				if(!favorite_flag){
					// The cached page list in the business singleton comes first; the database
					// query runs only when that list is empty and the id is not 0.
					monthBooks = getHelper().getMonthBooksDao().queryForId(month_book_id);
					bookPageList = NDDailyBusiness.getInstance().getBookPageList();
					if(StringUtil.isNull(bookPageList) && month_book_id!=0){
						bookPageList = NDDailyBusiness.getInstance().queryPageBook(month_book_id);
					}
				}else{
					// Favourites mode hides the bottom navigation and the favourite and collection
					// buttons.
					bottom_navigation.setVisibility(View.GONE);
					findViewById(R.id.btn_favorite).setVisibility(View.GONE);
					findViewById(R.id.btn_collection).setVisibility(View.GONE);
					bookPageList = NDDailyBusiness.getInstance().getFavoriteBookPageList();
				}
				
			} catch (Exception e) {
			}
		}
		// A book id of 0 or less keeps selected_position as it stands, which is the intent position
		// or the 0 set by the favourites button.
		if(book_id>0){
			selected_position = findBookPagePosition(book_id);
		}
		if (!StringUtil.isNull(bookPageList)) {
			// Media for the whole list are looked up by the first page's publish time.
			String publish_time = bookPageList.get(0).getPublish_time();
			loadPageMedia(publish_time);
			
			// The old gallery is removed and cleared, and the old video stopped and removed, before
			// a new one is made, so repeated calls never stack a gallery over an older view.
			if (flingGallery != null) {
				galleryRootLayout.removeView(flingGallery);
				flingGallery.clearData();
				stopLastVideo();
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(NDailyApplication.FULL_SCREEN_WIDTH, NDailyApplication.FULL_SCREEN_HEIGHT);
			// The gallery gets the page list, the start index and uiHandler, and sends its events
			// back through hdImageCallback.
			flingGallery = new NDGallery(this, layoutParams, bookPageList, selected_position, uiHandler);
			galleryRootLayout.addView(flingGallery);
			flingGallery.requestFocus();//强制获取焦点
			flingGallery.setImgCallback(hdImageCallback);

			bookSmallAdapter = new BookSmallAdapter(bookPageList);
			// The adapter is told the start index so its highlighted thumbnail matches the page
			// shown.
			bookSmallAdapter.setCurrClickPosition(selected_position);

			thumbs_gallery.setAdapter(bookSmallAdapter);
			thumbs_gallery.setSelection(selected_position);
			thumbs_gallery.setOnItemClickListener(thumbsItemClickListener);
			thumbs_gallery.setOnItemSelectedListener(thumbsItemSelectedListener);

			// With null this only creates and attaches the hidden video view, so galleryRootLayout
			// holds two children from here on.
			startVideoPlay(null);
		
		} else {
			// Shown whenever the list is empty, in issue mode as well as in favourites mode.
			showToastMessage("未找到收藏夹数据!");
		}
	}

	/**
	 * Receives events from flingGallery and turns them into thumbnail syncing, video stops and tap
	 * handling.
	 */
	NDGallery.ImageCallback hdImageCallback = new NDGallery.ImageCallback() {
		@Override
		public void loadImgCompleted(int position) {
		}

		public void onItemSelected(int position) {
			try {
				printf(" flingGallery item selected: " + position);
				// Vertical scrolling is turned on first and then turned off again only for a page
				// that has a media entry.
				flingGallery.setCanVertScroll(true);
				if (pageMediaMap != null && pageMediaMap.size() > 0) {
					BookPage bookpage = bookPageList.get(position);
					PageMedia pageMedia = pageMediaMap.get(bookpage.getId());
					if (pageMedia != null) {
						//有视频的版面禁止垂直滚动
						flingGallery.setCanVertScroll(false);
					}
				}

				// The strip follows 500 ms later, and any pending sync is dropped first, so fast
				// swipes sync only the last page. The handler also plays that page's video.
				if (thumbs_gallery.getSelectedItemPosition() != position) {
					uiHandler.removeMessages(MSG_TYPE_SWITCH_THUMBS_GALLERY);
					Message msg = uiHandler.obtainMessage(MSG_TYPE_SWITCH_THUMBS_GALLERY);
					msg.arg1 = position;
					uiHandler.sendMessageDelayed(msg, 500);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Cancels a pending strip sync and stops the video before the page moves, so the video
		// does not stay over a page that is sliding away.
		public void onMoveStarted(int scrollDirection, int x, int y) {
			uiHandler.removeMessages(MSG_TYPE_SWITCH_THUMBS_GALLERY);
			stopLastVideo();
		}

		public void onClickCompleted(int x, int y) {
			
			onClick(x,y);
		}

		public void onMoveFinish(int scrollDirection, int x, int y) {
		}
	};

	/**
	 * Clears the background of the previously highlighted thumbnail, then highlights the new one.
	 * Child indices are relative to the first visible item, so a thumbnail scrolled off screen
	 * gives null and is skipped.
	 */
	private void changeImgBg(int position, View view) {
		if (bookSmallAdapter != null){
			int lastPosition  = bookSmallAdapter.getCurrClickPosition();
			//管理背景色
			if (lastPosition != -1) {
				View lastView = thumbs_gallery.getChildAt(lastPosition - thumbs_gallery.getFirstVisiblePosition());
				if (lastView != null) {
					lastView.setBackgroundResource(R.drawable.bg);
					lastView.invalidate();
				}
			}

			bookSmallAdapter.setCurrClickPosition(position);
			if (view != null) {
				view.setBackgroundResource(R.drawable.bg_click);
				view.invalidate();
			}
		}
	}
	
	/**
	 * Ignores taps past the end of the list or on the page already shown. Otherwise it highlights
	 * the tapped thumbnail and posts an immediate gallery switch that replaces any pending one.
	 */
	AdapterView.OnItemClickListener thumbsItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if (StringUtil.isEmpty(bookPageList) || (position >= bookPageList.size())) {
				return;
			}
			//避免 多次 并发处理
			if(flingGallery.getSelectedPosition() == position){
				return;
			}
			changeImgBg(position, view);

			uiHandler.removeMessages(MSG_TYPE_SWITCH_GALLERY);
			Message msg = uiHandler.obtainMessage(MSG_TYPE_SWITCH_GALLERY);
			msg.arg1 = position;
			uiHandler.sendMessage(msg);
		}
		
	};
	
	/**常规滚动下 图标联动*/
	private boolean thumbs_click_flag = false;
	/**
	 * Moves the highlight only when a handler message set thumbs_click_flag just before the
	 * selection changed. The flag is cleared on every selection, so scrolling the strip by hand
	 * never moves the highlight.
	 */
	AdapterView.OnItemSelectedListener thumbsItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(thumbs_click_flag){
				changeImgBg(position, view);
			}
			thumbs_click_flag = false;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Shows the top tools when the fade-in starts and hides them when the fade-out ends.
	 */
	private Animation.AnimationListener toolsListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			if (animation == anim_alpha_in) {
				top_navigation_tools.setVisibility(View.VISIBLE);
			}
		}

		public void onAnimationEnd(Animation animation) {
			if (animation == anim_alpha_out) {
				top_navigation_tools.setVisibility(View.GONE);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	};
	
		/**
		 * 当滚动条滚动时
		 */
		private AnimationThread.OnAnimationListener onThumbsAnimationListener = new AnimationThread.OnAnimationListener() {

			// new_y is a step added to the current margins. The bottom bar moves only while its
			// margin stays between -bottom_tools_height and 0. Example with height 100: margin
			// -100 plus step 35 gives -65, which is accepted.
			public void slideToggle(int new_y) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) top_thumbs_gallery_bar.getLayoutParams();
				layoutParams.topMargin += new_y;
				System.err.println("slideToggle: "+new_y+" layoutParams.topMargin: "+layoutParams.topMargin);
				top_thumbs_gallery_bar.setLayoutParams(layoutParams);
				top_thumbs_gallery_bar.postInvalidate();

				layoutParams = (RelativeLayout.LayoutParams) bottom_navigation.getLayoutParams();
				if(( layoutParams.bottomMargin +new_y)<=0 && (layoutParams.bottomMargin+new_y)>=-bottom_tools_height ){
					layoutParams.bottomMargin += new_y;
					bottom_navigation.setLayoutParams(layoutParams);
					bottom_navigation.postInvalidate();
				}
			}

			// Records the bar state in the inherited toolsShowFlag: a total distance of 0 means
			// hidden, any other value means shown.
			public void onComplete(int count_distance) {
				
				System.err.println("onComplete: "+count_distance);
				if(count_distance == 0){
					toolsShowFlag = false;
				}else{
					toolsShowFlag = true;
				}
			}
		};
		/**
		 * Overriding dispatchMessage handles each message directly. Every case swallows
		 * exceptions, so a message that arrives after the views are gone does nothing.
		 */
		private Handler uiHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case MSG_TYPE_SWITCH_THUMBS_GALLERY:
					try {
						thumbs_gallery.setSelection(msg.arg1);
						// The page view is tracked only when a tracker exists, using the date and
						// page position.
						if(NDailyApplication.tracker != null){
							NDailyApplication.tracker.trackPageView("http://stats.example/androidua.html?p="+curr_date+","+msg.arg1);
						}
						// playCurrVideo plays only when the gallery is still on this position.
						playCurrVideo(msg.arg1);
						thumbs_click_flag = true;
					} catch (Exception e) {
					}
					break;
				case MSG_TYPE_SWITCH_GALLERY:
					try {
						stopLastVideo();
						flingGallery.setSelectedPosition(msg.arg1);
					} catch (Exception e) {
					}
					break;
				case MSG_TYPE_PLAY_VIDEO:
					try {
						playOrPauseVideo();
					} catch (Exception e) {
					}
					break;
				case MSG_TYPE_REFRESH_BITMAP:
					try {
						//避免销毁后出现空指针
						if (flingGallery != null) {
							// flingGallery is null after onDestroy, and drawing is skipped then.
							flingGallery.drawPage(msg.arg1);
						}
					} catch (Exception e) {
					}
					break;
				// A section jump moves both galleries at once and sets the flag so the strip
				// highlight follows.
				case MSG_TYPE_PREVIEW_BOOKPAGE:
					try {
						stopLastVideo();
						thumbs_gallery.setSelection(msg.arg1);
						flingGallery.setSelectedPosition(msg.arg1);
						thumbs_click_flag = true;
					} catch (Exception e) {
					}
					break;
				}
			}
		};

		
		@Override
		public void onBackPressed() {
			try {
				// While the video is full screen, back leaves full screen instead of closing the
				// activity.
				if(ndVideoView!=null && ndVideoView.isFull_screen_flag()){
					ndVideoView.zoomInOut();
				}else{
					super.onBackPressed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/***
		 * 隐藏工具栏
		 */
		private void hideToolsBar() {
			// Only hides the bars: toggleFullScreen is called just when toolsShowFlag says they
			// are shown.
			if(toolsShowFlag){
				toggleFullScreen(true);
			}
		}
		
		/** 切换全屏开启或关闭  toolsShowFlag:true 隐藏工具栏 否则显示*/
		private void toggleFullScreen(boolean toolsShowFlag) {
			//防止重复多动画叠加处理  1次有效
			if(thumbsAnimationThread == null || !thumbsAnimationThread.isRunning()){
				// A new thread is built for each toggle. Its listener updates the bar margins and,
				// at the end, toolsShowFlag.
				thumbsAnimationThread = new AnimationThread(top_tools_height ,-35);
				thumbsAnimationThread.setOnAnimationListener(onThumbsAnimationListener);
				if(toolsShowFlag){
					thumbsAnimationThread.slideDown();
				}else{
					thumbsAnimationThread.slideUp();
				}
				// The fade alternates, fading in when the last animation was the fade-out and
				// fading out otherwise, so it stays in step with the slide.
				if(top_navigation_tools.getAnimation() == anim_alpha_out){
					top_navigation_tools.startAnimation(anim_alpha_in);
				}else{
					top_navigation_tools.startAnimation(anim_alpha_out);
				}
			}
		}
		
		private void stopLastVideo(){
			// Does nothing while the video is full screen. Otherwise it stops, detaches and drops
			// the view, so the next startVideoPlay builds a fresh one.
			if(ndVideoView!=null && !ndVideoView.isFull_screen_flag()){
				ndVideoView.setVisibility(View.GONE);
				ndVideoView.stopPlayback();
				mediaIsPlaying = false;
				galleryRootLayout.removeView(ndVideoView);
				ndVideoView = null;
			}
		}
		
		private void playOrPauseVideo(){
			// More than one child means a video view is attached next to the gallery. Without one,
			// the current page's video is set up through playCurrVideo.
			if(galleryRootLayout.getChildCount()>1 && ndVideoView !=null){
				if(ndVideoView.isPlaying()){
					ndVideoView.pause();
				}else{
					ndVideoView.requestFocus();
					ndVideoView.start();
				}
			}else{
				playCurrVideo(flingGallery.getSelectedPosition());
			}
		}
		
		/**
		 * Order matters here. A tap inside a visible video hides the bars. On a media page with no
		 * visible video, a tap inside the media rectangle starts it, and a tap outside it does
		 * nothing. Every other tap toggles the bars unless it lands in an edge band.
		 */
		public void onClick(int x, int y) {
			if(pageMediaMap!=null && pageMediaMap.size()>0 && bookPageList.size()>flingGallery.getSelectedPosition()){//可能数据未加载完与图集的加载！
				 BookPage bookpage = bookPageList.get(flingGallery.getSelectedPosition());
				if(ndVideoView != null && ndVideoView.getVisibility()!=View.GONE){
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ndVideoView.getLayoutParams();
					//点击在视频区域内
					if(x >= lp.leftMargin && x <= lp.leftMargin + lp.width && y >= lp.topMargin && y <= lp.topMargin + lp.height){
						hideToolsBar();
						return;
					}
				}else{
					final PageMedia pageMedia = pageMediaMap.get(bookpage.getId());
					if(pageMedia!=null){
						// The hit test uses the same scaled and offset frame as startVideoPlay.
						int left = (int)(pageMedia.getX()*scale)+leftMargin;
						int top = (int)(pageMedia.getY()*scale)+topMargin;
						// Example at scale 1.0 with leftMargin 128: media at x 100, y 50, size
						// 300x200 covers screen x 228 to 528 and y 50 to 250.
						if(x >= left &&  x <= (left+(int)(pageMedia.getWidth()*scale))&& y>=top && y<=(top+(int)(pageMedia.getHeight()*scale))){
							startVideoPlay(pageMedia);
							// The delayed message runs playOrPauseVideo, which pauses a playing
							// video or starts one that is not playing.
							uiHandler.sendEmptyMessageDelayed(MSG_TYPE_PLAY_VIDEO, 50);
						}
						return;
					}
				}
			}
			
			if((x <= TOOLSBAR_TOUCH_HORI_SCOTOMA) ||
					(x >= NDailyApplication.FULL_SCREEN_WIDTH-TOOLSBAR_TOUCH_HORI_SCOTOMA) ||
					(y <= TOOLSBAR_TOUCH_TOP_SCOTOMA) ||
					(y >= NDailyApplication.FULL_SCREEN_HEIGHT-TOOLSBAR_TOUCH_BOTTOM_SCOTOMA)){
				return;
			}
			toggleFullScreen(toolsShowFlag);
		}
		
		/**
		 * 判读如果有影视，播放具体范围内容
		 * @param position
		 */
		private void playCurrVideo(int position){
			// Does nothing unless media is loaded and the gallery is still showing this position,
			// so a late sync message cannot start the video of a page the user has already left.
			if(pageMediaMap!=null && pageMediaMap.size()>0 && flingGallery.getSelectedPosition() == position){//可能数据未加载完与图集的加载！
				   BookPage bookpage = bookPageList.get(position);
				  PageMedia pageMedia = pageMediaMap.get(bookpage.getId()); 
				  if(pageMedia!=null){
					   hideToolsBar(); //播放前隐藏工具栏
					   	startVideoPlay(pageMedia);
				  }
			 }
		}
		
		/**
		 * The video view is created once, hidden, with a custom controller, and added to the root
		 * layout, which also keeps it as its tag. On completion the view detaches itself and the
		 * field is cleared.
		 */
		private void startVideoPlay(final PageMedia pageMedia){
			System.out.println(">>>>>>>>>>addVideoView: "+pageMedia);
			if(ndVideoView == null){
				ndVideoView = new NdVideoView(this);
				ndVideoView.setVisibility(View.GONE);
				ndVideoView.setMediaController(new CustomMediaController(this));
				ndVideoView.setmIsAutoScaling(false);
				ndVideoView.setmIsShowErrorMsg(false);
				galleryRootLayout.addView(ndVideoView);
				galleryRootLayout.setTag(ndVideoView);
				ndVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mediaIsPlaying =false;
						galleryRootLayout.removeView(ndVideoView);
						ndVideoView = null;
					}
				
				 });
				ndVideoView.setOnVideoSizeChangedListener(new NdVideoView.OnVideoSizeChangedListener() {
					
					@Override
					public void onVideoSizeChanged(NdVideoView videoView, int full_Width, int full_height) {
						DisplayMetrics metric = getResources().getDisplayMetrics();
					    getWindowManager().getDefaultDisplay().getMetrics(metric);
						// The bars are hidden only when the reported size equals the full display
						// metrics.
						if(full_Width == metric.widthPixels && full_height == metric.heightPixels){
							hideToolsBar();
						}
					}
				});
			}

			// A null media or a path that is missing or is a directory leaves the view hidden.
			// getShow_controller and getAuto_play must be non-null, since equals is called on
			// them.
			if(pageMedia!=null){
				File file = new File(pageMedia.getMedia_local_path());
				if(file.exists() && !file.isDirectory()){
			  		// The media rectangle is scaled and offset by the same margins the page uses,
			  		// so the video lines up with its spot on the page.
			  		FrameLayout.LayoutParams  layoutParams =  new FrameLayout.LayoutParams((int)(pageMedia.getWidth()*scale), (int)(pageMedia.getHeight()*scale), Gravity.LEFT | Gravity.TOP);
			  		
			  		layoutParams.setMargins((int)(pageMedia.getX()*scale)+leftMargin, (int) (pageMedia.getY()*scale)+topMargin, 0,0);
			  		ndVideoView.setLayoutParams(layoutParams);
					ndVideoView.setVisibility(View.VISIBLE);
				    ndVideoView.setVideoPath(pageMedia.getMedia_local_path());
				    if(pageMedia.getShow_controller().equals("1")){
				    	ndVideoView.showMediaControls();
                    }
				    ndVideoView.setVideoPath(pageMedia.getMedia_local_path());
				    if(pageMedia.getAuto_play().equals("1")){
					    ndVideoView.requestFocus();
					    ndVideoView.start();
					    mediaIsPlaying = true;
				    }
				}
			}
		}
		
		private void notifyThumbsGallery(int position){
		}
		
	private List<PageMedia> queryMediaByPageId(int book_page_id) throws SQLException{
		// ORMLite query returning every PageMedia row whose book_page_id column equals the given
		// id.
		NDJHBaseDao<PageMedia,Integer>bookpageMediaDao= getHelper().getPageMediaDao();
		 QueryBuilder<PageMedia, Integer> queryBuilder= bookpageMediaDao.queryBuilder();
		 queryBuilder.where().eq("book_page_id", book_page_id);
		 PreparedQuery<PageMedia> query= queryBuilder.prepare();
		 return bookpageMediaDao.query(query);
	}
	
	
	/* (non-Javadoc)
	 * @see com.solderel.nddaily.BaseToolsActivity#getSharePage()
	 */
	@Override
	public BookPage getSharePage() {
		// Returns the page the gallery shows, or null when the position is outside the list.
		int position = flingGallery.getSelectedPosition();
		if(position>=0 && bookPageList.size() > position){
			return bookPageList.get(position);
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.solderel.nddaily.BaseToolsActivity#getRootLayout()
	 */
	@Override
	public ViewGroup getRootLayout() {
		return (ViewGroup)(findViewById(R.id.content_root_layout));
	}
	/*
	 * 处理侧边栏栏目跳转
	 */
	@Override
	public void sectionOnClick(View v) {
		if(!isFinishing() && v!=null && flingGallery!=null){
			Map<String, Integer> sectionMap = NDailyApplication.getInstance().getSectionMap();
			int currPosition = flingGallery.getSelectedPosition();
			// Button index plus one becomes a two-digit section id: index 2 gives SEC03, index 11
			// gives SEC12. A result of 0 or less, or an empty section map, ends the call.
			int index = getIndexByImageButtonId(v.getId())+1;
			if(index <= 0 || sectionMap == null || sectionMap.size() ==0) {
				return;
			}
			String sectionId ="SEC";
			if(index<10){
				sectionId += "0"+index;
			}else{
				sectionId += index;
			}
			// A section id missing from the map gives null, and unboxing it to int throws.
			int newsPosition = sectionMap.get(sectionId);
			if (newsPosition == currPosition) {
				printf("====== this is same=======");
			} else {
				
				// The jump is posted 300 ms later and replaces any pending jump, so quick repeated
				// taps act once.
				uiHandler.removeMessages(MSG_TYPE_PREVIEW_BOOKPAGE);
				Message msg = uiHandler.obtainMessage(MSG_TYPE_PREVIEW_BOOKPAGE);
				msg.arg1 = newsPosition;
				uiHandler.sendMessageDelayed(msg, 300);
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		printf("BookPageActivity.onfinish");
	};
	
	@Override
	protected void onDestroy() {
		// Releases the gallery data, the thumbnail adapter and the texture executor pool. Errors
		// are only printed, and the finally block still clears both galleries so later handler
		// messages find null.
		super.onDestroy();
		printf("BookPageActivity.onDestory");
		try {
			if(flingGallery!=null){
				flingGallery.clearData();
			}

			thumbs_gallery.destroyDrawingCache();
			((BookSmallAdapter)thumbs_gallery.getAdapter()).destroy();
			thumbs_gallery = null;
			
			TextureExecutorService.shutdownExecutorPoolNow();
			printf("BookPageActivity.onDestory complete!");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			flingGallery = null;
			thumbs_gallery = null;
			System.gc();
		}
	}

}
