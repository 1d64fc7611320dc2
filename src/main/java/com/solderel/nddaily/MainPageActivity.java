/*
 * Shows the covers of one month's book in a cover flow and keeps a seek bar in step with it, so
 * the user can browse covers and open a page. onCreate reads the book id from the intent, loads
 * its pages, and keeps only those with a horizontal cover URL as covers, giving each cover ten
 * seek bar units. Seek bar changes move the cover flow directly or through uiHandler messages, and
 * cover selections move the seek bar through a delayed message; two flags stop the two from
 * echoing each other. Choosing the centred cover or a section button starts BookPageActivity and
 * finishes this one, and onDestroy clears shared caches only after the exit dialog has been
 * confirmed.
 */
package com.solderel.nddaily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velririx.android.app.FlagUpdateManager;
import com.solderel.imageutils.libjpegutils;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.ui.CoverAdapter;
import com.solderel.nddaily.ui.CoverFlow;
import com.solderel.nddaily.ui.NdVideoView;
import com.solderel.nddaily.ui.OpenGLRenderer;
import com.solderel.nddaily.ui.SimplePlane;
import com.solderel.nddaily.ui.WeatherManager;
import com.velririx.android.util.StringUtil;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import min3d.Shared;

public class MainPageActivity extends BaseToolsActivity {

	/**
	 * Title bubble above the seek bar. Its first child is the TextView that showPopupWindow fills,
	 * and showPopupWindow moves it sideways by changing its left margin.
	 */
	private LinearLayout popupLayout;
	private SeekBar seekbar_cover_navigator;
	private FrameLayout index_backweather_layout;

	private WeatherManager weatherManager;
	private NdVideoView ndVideoView;
	private List<BookPage> bookPageList;
	private List<BookPage> coverPageList;
	private CoverFlow center_coverflow;
	private GLSurfaceView background_bg_view;
	private CoverAdapter coverAdapter;

	/**
	 * What codes sent to uiHandler; the seven values are distinct and each has its own case in
	 * dispatchMessage.
	 */
	public static final int MSG_TYPE_CHANGE_ITEM = 1;
	public static final int MSG_TYPE_CHANGE_PROGRESS = 2;
	public static final int MSG_TYPE_SHOW_WEATHER = 3;
	public static final int MSG_TYPE_PREVIEW_BOOKPAGE = 4;
	public static final int MSG_TYPE_CHECK_EXTERNAL_STORAGE = 5;
	public static final int MSG_TYPE_RESUME_LAZYED = 6;
	public static final int MSG_TYPE_ONITEM_CLICK = 7;

	/**
	 * True when the last progress change came from a touch drag. onItemSelected reads it to avoid
	 * writing the selection back into the seek bar, then clears it.
	 */
	private boolean seekbar_user_flag = false;
	/**
	 * Set by the D-pad handler just before its own setProgress call, so that onProgressChanged
	 * treats that change as user driven; cleared at the end of every onProgressChanged.
	 */
	private boolean enable_user_flag = false;

	// 退出确认对话框: 确定时退出应用
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				dialog.dismiss();
				// Only the positive button exits; the negative button just dismisses the dialog.
				if (DialogInterface.BUTTON_POSITIVE == which) {
					dismissProgressTips();
					((NDailyApplication) getApplication()).exitApplication();
					// Makes onDestroy also clear the cover cache, textures and decoded JPEGs.
					isRecycle = true;
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_layout);

		long t1 = System.currentTimeMillis();
		try {
			printf("MainPageActivity.onCreate");
			// 获取intent ,得到当前展示的版本书籍数据
			month_book_id = getIntent().getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0);
			// If no row matches the id, the method returns before any view or listener below is
			// set up.
			monthBooks = getHelper().getMonthBooksDao().queryForId(month_book_id);
			if (monthBooks == null) {
				printf("错误:未找到版本数据 ,id= " + month_book_id);
				return;
			}

			findViewById(R.id.btn_weather_city).requestFocus();

			popupLayout = (LinearLayout) findViewById(R.id.popup_cover_title_layout);

			ndVideoView = (NdVideoView) findViewById(R.id.back_weather_video);

			index_backweather_layout = (FrameLayout) findViewById(R.id.index_backweather_layout);

			seekbar_cover_navigator = (SeekBar) findViewById(R.id.seekbar_cover_navigator);

			seekbar_cover_navigator.setOnSeekBarChangeListener(onSeekBarChangeListener);

			seekbar_cover_navigator.setOnKeyListener(new View.OnKeyListener() {

				// Starts at the time the listener is created, so key presses in the first 500 ms
				// are also swallowed.
				private long last_key_time = System.currentTimeMillis();

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Presses less than 500 ms after the last accepted one are consumed
						// without effect, so holding a key moves at most one cover per half
						// second.
						if (System.currentTimeMillis() - last_key_time < 500) {
							return true;
						}
						last_key_time = System.currentTimeMillis();
						switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							// Ten units is one cover. The step happens only if it stays in range:
							// from progress 5 a left press would give -5, so nothing moves and ret
							// stays false, leaving the event unhandled.
							if (seekbar_cover_navigator.getProgress() - 10 >= 0) {
								enable_user_flag = true;
								seekbar_cover_navigator.setProgress(seekbar_cover_navigator.getProgress() - 10);
								ret = true;
							}
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if (seekbar_cover_navigator.getProgress() + 10 <= seekbar_cover_navigator.getMax()) {
								enable_user_flag = true;
								seekbar_cover_navigator.setProgress(seekbar_cover_navigator.getProgress() + 10);
								ret = true;
							}
							break;
						// Opens the exit confirmation; ret stays false, so the key still counts as
						// unhandled.
						case KeyEvent.KEYCODE_ESCAPE:
							AlertDialog alertBuilder = new AlertDialog.Builder(MainPageActivity.this).create();
							alertBuilder.setTitle(getResources().getString(R.string.label_msg_title));
							alertBuilder.setMessage("\n" + getResources().getString(R.string.label_exit_confirm) + "\n");
							alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), dialogClickListener);
							alertBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.btn_cancel), dialogClickListener);
							alertBuilder.show();
							break;
						}
					}
					return ret;
				}
			});

			bookPageList = NDDailyBusiness.getInstance().queryPageBook(month_book_id);
			StringUtil.isNull(bookPageList);
			// 初始化位图引擎
			libjpegutils.initBitmapEngine();
			// 缓存章节数据
			parseSections(monthBooks.getSections());
			// 获取封面列表
			coverPageList = extractCoverPages(bookPageList);
			coverAdapter = new CoverAdapter(this, coverPageList);

			if (!StringUtil.isNull(coverPageList)) {
				// Puts each cover at a multiple of ten: with 5 covers the max is 40 and cover 3
				// sits at 30. With no covers the max is left unchanged.
				seekbar_cover_navigator.setMax((coverPageList.size() - 1) * 10);
			}

			// On API 11 and later the cover flow is built once here; older versions build or
			// reattach it in onResume.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				initCoverFlow();
			}
			
			// Any pending storage check is removed first, so only one check runs, 1.5 s after
			// creation.
			uiHandler.removeMessages(MSG_TYPE_CHECK_EXTERNAL_STORAGE);
			Message message = uiHandler.obtainMessage(MSG_TYPE_CHECK_EXTERNAL_STORAGE);
			uiHandler.sendMessageDelayed(message, 1500);
			
			// 更新接口
			com.umeng.update.UmengUpdateAgent.update(this);

			// 软件版本检测
			if (!NDailyApplication.version_checked_flag)
				if (isSDCardAvailable()) {
					// Runs once per process, because of the static flag, and only when external
					// storage is available.
					FlagUpdateManager flagUpdateManager = FlagUpdateManager.getInstance();
					flagUpdateManager.checkUpadatePackage(this, "NDDAILY_FOR_NDMEDIA", NDailyApplication.getAppVersionName(this));
					flagUpdateManager.showDownloadDialog(this);
					flagUpdateManager.showUpdateDialog(this);
					flagUpdateManager.requestPushMessages(this, "NDDAILY_FOR_NDMEDIA");
					NDailyApplication.version_checked_flag = true;
				}

		} catch (Exception e) {
			e.printStackTrace();
		}

		printf("MainPageActivity.onCreate end cast: " + (System.currentTimeMillis() - t1));
	}

	/**
	 * Does anything only when background_bg_view is set. It configures an RGBA 8888 surface with a
	 * 16-bit depth buffer and no stencil buffer, which redraws only on request, and adds a
	 * full-screen plane textured with the default background.
	 */
	void drawBackground() {

		if (background_bg_view != null) {

			background_bg_view.setVisibility(View.VISIBLE);
			background_bg_view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			OpenGLRenderer renderer = new OpenGLRenderer();

			background_bg_view.setRenderer(renderer);
			background_bg_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			SimplePlane plane = new SimplePlane(renderer, NDailyApplication.FULL_SCREEN_WIDTH, NDailyApplication.FULL_SCREEN_HEIGHT);

			// An OutOfMemoryError while decoding is ignored, so the plane is still added, without
			// a bitmap.
			try {
				// 加载背景位图
				plane.loadBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.main_bg_qing));
			} catch (java.lang.OutOfMemoryError e) {
			}

			renderer.addMesh(plane);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;
		// Enter on the focused seek bar opens the selected cover through the same listener as a
		// tap; the position passed always equals the selection, so the listener's check passes.
		if (KeyEvent.KEYCODE_ENTER == keyCode && seekbar_cover_navigator.isFocused()) {
			onItemClickListener.onItemClick(center_coverflow.getSelectedItemPosition());
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}
	
	void checkExternalStorageSpace(){
		// Reads the minimum free space from a string resource. Both a parse failure and the dialog
		// run inside uiHandler's try block, which swallows exceptions.
		long minSpaceSize = Long.parseLong(getResources().getString(R.string.the_least_space_size));
		if (!isSpaceEnough(minSpaceSize)) {
			AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
			alertBuilder.setTitle(getResources().getString(R.string.label_msg_title));
			alertBuilder.setMessage("\n" + getResources().getString(R.string.label_space_size_not_enough) + "\n");
			alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setupHistoryActivity();
				}
			});
			alertBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertBuilder.show();
		}
	}

	/**
	 * Pixels per seek bar unit and the bubble's base left offset. Both are computed lazily on
	 * first use and cached; a value that works out to exactly zero is computed again on the next
	 * call.
	 */
	private float persize = 0.0f;
	private int popupleftMargin = 0;

	void showPopupWindow(String cover_title, int progress) {
		if (persize == 0.0f)
			persize = 600 * NDailyApplication.DENSITY / (seekbar_cover_navigator.getMax() + 1);
		if (popupleftMargin == 0)
			popupleftMargin = (int) ((NDailyApplication.FULL_SCREEN_WIDTH - 600 * NDailyApplication.DENSITY) / 2.0f - popupLayout.getWidth() / 2);

		((TextView) (popupLayout.getChildAt(0))).setText(cover_title);
		((LinearLayout.LayoutParams) popupLayout.getLayoutParams()).setMargins(Math.round(persize * progress) + popupleftMargin, 0, 0, 0);
	}

	/**
	 * Returns null for an empty list; otherwise returns, in the same order, the pages whose
	 * horizontal cover URL is not empty. Indexes in the result match cover flow positions and
	 * progress divided by 10.
	 */
	private List<BookPage> extractCoverPages(List<BookPage> bookPageList) {
		List<BookPage> ret = null;
		if (!StringUtil.isEmpty(bookPageList)) {
			ret = new ArrayList<BookPage>();
			for (int i = 0; i < bookPageList.size(); i++) {
				BookPage p = bookPageList.get(i);
				if (!StringUtil.isEmpty(p.getHori_cover_url()))
					ret.add(p);
			}
		}
		return ret;
	}

	@Override
	public BookPage getSharePage() {
		BookPage sharePage = null;
		int position = center_coverflow.getSelectedItemPosition();
		// Returns null when nothing valid is selected.
		if (position >= 0 && coverPageList.size() > position)
			sharePage = coverPageList.get(position);
		return sharePage;
	}

	@Override
	public ViewGroup getRootLayout() {
		return (ViewGroup)findViewById(R.id.index_layout);
	}

	@Override
	public void sectionOnClick(View v) {
		if (v == null)
			return;
		// Turns the button index into a 1-based, two-digit section key: index 2 gives 3 and
		// "SEC03", index 11 gives 12 and "SEC12".
		int section = this.getIndexByImageButtonId(v.getId()) + 1;
		Map<String, Integer> map = NDailyApplication.getInstance().getSectionMap();
		if (section > 0 && map != null && map.size() > 0) {
			String sectionId = "";
			if (section < 10)
				sectionId = "SEC0" + section;
			else
				sectionId = "SEC" + section;
			int position = map.get(sectionId).intValue();
			// Only the last of several quick taps survives. The handler then opens
			// BookPageActivity at the mapped start position and finishes this activity.
			uiHandler.removeMessages(MSG_TYPE_PREVIEW_BOOKPAGE);
			Message message = uiHandler.obtainMessage(MSG_TYPE_PREVIEW_BOOKPAGE);
			message.arg1 = month_book_id;
			message.arg2 = position;
			uiHandler.sendMessageDelayed(message, 300);
		}
	}

	private void initCoverFlow() {
		printf("initCoverFlow ");
		// If the cover flow already exists, it is detached and re-added at the same place, not
		// recreated. Callers below API 11 rely on this branch only on later resumes.
		if (center_coverflow != null){
			// Re-adding at the same index keeps the cover flow's drawing order among its siblings.
			int index = index_backweather_layout.indexOfChild(center_coverflow);
			index_backweather_layout.removeView(center_coverflow);
			index_backweather_layout.addView(center_coverflow, index);
		}
		else {
			center_coverflow = new CoverFlow(this, new LinearLayout.LayoutParams(NDailyApplication.FULL_SCREEN_WIDTH, NDailyApplication.FULL_SCREEN_HEIGHT));

			// Uses the default background unless WeatherManager has cached weather.
			int backgroundRes = R.drawable.main_bg_qing;
			if(WeatherManager.hasCachedWeather()){
				backgroundRes = WeatherManager.getWeatherBackgroundRes();
			}
			WeatherManager.hasCachedWeather();

			center_coverflow.setBackgroundResource(backgroundRes); // 设置默认背景
			center_coverflow.setDrawBackground(true); // 启用背景绘制
			center_coverflow.setAdapter(this.coverAdapter);
			center_coverflow.setOnItemSelectedListener(new CoverFlow.OnItemSelectedListener() {
				@Override
				public void onItemSelected(int position) {
					printf("onItemSelected.position: " + position);
					// Only a selection that did not come from a seek bar drag is copied back into
					// the seek bar, as position × 10 after 100 ms.
					if (!seekbar_user_flag) {
						uiHandler.removeMessages(MSG_TYPE_CHANGE_PROGRESS);
						Message msg = uiHandler.obtainMessage(MSG_TYPE_CHANGE_PROGRESS);
						msg.arg1 = position * 10;
						uiHandler.sendMessageDelayed(msg, 100);
					}
					seekbar_user_flag = false;
				}
			});
			center_coverflow.setOnItemClickListener(onItemClickListener);
			index_backweather_layout.addView(center_coverflow);
			center_coverflow.requestFocus();
		}
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			try {
				switch (msg.what) {
				case MSG_TYPE_CHANGE_ITEM:
					// Changes the selection only when the index is in range and differs from the
					// current one.
					if (coverPageList.size() > msg.arg1 && center_coverflow.getSelectedItemPosition() != msg.arg1) {
						center_coverflow.setSelection(msg.arg1);
					}
					break;
				case MSG_TYPE_CHANGE_PROGRESS:
					seekbar_cover_navigator.setProgress(msg.arg1);
					break;
				case MSG_TYPE_SHOW_WEATHER:
					// Created once, on the first resume, 500 ms after it; later resumes only
					// refresh it.
					weatherManager = new WeatherManager(MainPageActivity.this, getHelper(), center_coverflow, ndVideoView);
					break;
				case MSG_TYPE_PREVIEW_BOOKPAGE:
					Intent intent = new Intent(MainPageActivity.this, BookPageActivity.class);
					intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", msg.arg1);
					intent.putExtra("_INTENT_ARGUMENT_START_POSITION", msg.arg2);
					startActivity(intent);
					finish();
					break;
				case MSG_TYPE_CHECK_EXTERNAL_STORAGE:
					checkExternalStorageSpace();
					break;
				case MSG_TYPE_RESUME_LAZYED:
					if (!StringUtil.isNull(coverPageList)) {
						// Always shows the first cover's title, which matches the progress because
						// onResume resets it to 0 just before.
						String cover_title = coverPageList.get(0).getHori_cover_title();
						popupLayout.setVisibility(View.VISIBLE);
						showPopupWindow(cover_title, seekbar_cover_navigator.getProgress());
					}
					break;
				case MSG_TYPE_ONITEM_CLICK:
					// Hides the overlay that onItemClick showed, 3 s after the click.
					findViewById(R.id.matte_process_layout).setVisibility(View.GONE);
					break;
				}
			} catch (Exception e) {
			}
		};
	};

	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// curr_index is the cover whose title was last shown. previous_index is the progress at
		// the last smooth scroll, and it changes only in the smooth branch below.
		private int curr_index;
		private int previous_index = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			printf("onStopTrackingTouch");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			printf("onStartTrackingTouch");
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			printf("onProgressChanged.fromUser: " + fromUser + " progress: " + progress);

			seekbar_user_flag = fromUser;

			// Rounds to the nearest cover: integer division already floors (progress+5)/10, so
			// progress 14 gives 1 and 15 gives 2.
			int cover_index = Math.round((progress + 5) / 10);

			if (coverPageList.size() > cover_index && cover_index != curr_index) {
				String cover_title = coverPageList.get(cover_index).getHori_cover_title();
				showPopupWindow(cover_title, progress);
				curr_index = cover_index;
			}

			// Changes posted by onItemSelected are neither fromUser nor flagged, so they update
			// the title without moving the cover flow again.
			if ((fromUser || enable_user_flag) && center_coverflow.getCount() > cover_index && center_coverflow.getSelectedItemPosition() != cover_index) {
				// 跨度达到两格及以上时直接跳转, 否则平滑滚动
				if ((progress - previous_index) / 10.0f >= 2 || (progress - previous_index) / 10.0f <= -2) {
					uiHandler.removeMessages(MSG_TYPE_CHANGE_ITEM);
					Message m = uiHandler.obtainMessage(MSG_TYPE_CHANGE_ITEM);
					m.arg1 = cover_index;
					m.arg2 = progress;
					uiHandler.sendMessageDelayed(m, 50);
				} else {
					center_coverflow.scrollProgress((progress - previous_index) / 10.0f);
					previous_index = progress;
				}
			}
			enable_user_flag = false;
		}
	};

	CoverFlow.OnItemClickListener onItemClickListener = new CoverFlow.OnItemClickListener() {

		@Override
		public void onItemClick(int position) {
			// Only a tap on the already centred cover opens it; taps on other covers do nothing
			// here.
			if (center_coverflow.getSelectedItemPosition() == position) {
				findViewById(R.id.matte_process_layout).setVisibility(View.VISIBLE);
				BookPage bookPage = coverPageList.get(position);
				Intent intent = new Intent(MainPageActivity.this, BookPageActivity.class);
				intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", month_book_id);
				intent.putExtra("_INTENT_ARGUMENT_BOOK_PAGE_ID", bookPage.getId());
				startActivity(intent);
				// Posted before finish so the overlay is hidden 3 s later.
				uiHandler.sendEmptyMessageDelayed(MSG_TYPE_ONITEM_CLICK, 3000);
				finish();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		try {
			printf("MainPageActivity.onResume");
			// Below API 11 the cover flow is built, or detached and re-added, on every resume.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				initCoverFlow();
			center_coverflow.onResume();
			// 控制layout位置
			seekbar_cover_navigator.setProgress(0);

			if (weatherManager == null) {
				uiHandler.removeMessages(MSG_TYPE_SHOW_WEATHER);
				Message message = uiHandler.obtainMessage(MSG_TYPE_SHOW_WEATHER);
				uiHandler.sendMessageDelayed(message, 500);
			} else {
				weatherManager.refreshView();
			}

			// Shows the title bubble 300 ms after the resume, with any earlier pending request
			// removed.
			uiHandler.removeMessages(MSG_TYPE_RESUME_LAZYED);
			Message message = uiHandler.obtainMessage(MSG_TYPE_RESUME_LAZYED);
			uiHandler.sendMessageDelayed(message, 300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			printf("MainPageActivity.onPause");
		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Removes pending progress updates before the views are released.
			uiHandler.removeMessages(MSG_TYPE_CHANGE_PROGRESS);
			if(weatherManager!=null)
				weatherManager.recycleView();
			if (center_coverflow != null) {
				center_coverflow.reset();
				center_coverflow.destroyDrawingCache();
			}
			// Shared caches are cleared only when the exit dialog set isRecycle.
			if (isRecycle) {
				CoverAdapter.destroyCache();
				Shared.resetTexture();
				libjpegutils.clearjpegs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even if the cleanup above threw, so the references are always dropped.
			ndVideoView = null;
			coverAdapter = null;
			center_coverflow = null;
			weatherManager = null;
			System.gc();
		}
	}
}
