/*
 * Runs the launch screen: it shows a first-use guide, then decides which monthly issue to open and
 * hands off to the main page or the history list. Control goes from onCreate through
 * checkLatestData to checkLatestVersion on a worker thread, which tries the local database first
 * and otherwise downloads the total list, picks a month list and downloads it with
 * monthTotalListener as the callback. Paths that find an issue reach
 * loadNewestIssueDaily(MonthBooks), loadingIndexPage or setupIndexPageActivity, and most failures
 * fall back to loadLatestCompletedData. Background work reports to UIHandler by message, and the
 * shared fields monthBooks, video_complete_flag and new_version_dialog decide which branch runs.
 */
package com.solderel.nddaily;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.velririx.android.app.FlagUpdateManager;
import com.velririx.android.ui.guide.SingleGuideView;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.net.Event;
import com.solderel.nddaily.net.TransferListener;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.ui.NdVideoView;
import com.solderel.nddaily.util.DateUtil;
import com.velririx.android.util.StringUtil;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * application entry
 * 
 */
public class NDDailyAvtivity extends BaseActivity {

	/**
	 * Created in onCreate on the main thread, so its messages are handled there; background
	 * threads and listeners use it for every view change, dialog and page switch.
	 */
	private UIHandler uiHandler;
	private LinearLayout loading_layout;
	private ViewGroup load_root_layout;
	private NdVideoView ndVideoView;
	private ProgressBar progressBar;
	/**
	 * Same object as this, set in onCreate; the anonymous listeners, threads and the timer use it
	 * to reach the activity's fields and database helper.
	 */
	private NDDailyAvtivity _context;
	/**
	 * Issue chosen for display. The database lookups and loadingIndexPage write it. The 3-second
	 * timer, checkLatestData and the progress message read it, and finish clears it.
	 */
	private MonthBooks monthBooks;
	/**
	 * Issue id passed in from the history screen; above 0 the network check is skipped and back
	 * returns to history. The value is replaced in onCreate, and a missing extra becomes 0, which
	 * counts as no issue.
	 */
	private Integer month_book_id = -1;
	/**
	 * While false, paths that would open an issue stop the video and show the loading layout, or
	 * return early; the 3-second timer and onPause set it to true.
	 */
	private boolean video_complete_flag = true;

	/**
	 * Countdown shared by every self-update progress callback and never reset. Starting at 1000,
	 * calls 1 to 1000 only decrement it, so the 1001st call with progress still at or below 0
	 * interrupts the download.
	 */
	private int update_thread_times = 1000;
	private boolean fage = true;
	/**
	 * Set when an issue id above 0 was passed in; onBackPressed then reopens history instead of
	 * ending the process.
	 */
	private boolean jump_from_history_flag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isSDCardAvailable()) {// 当存在SDCARD 时才启用软件自动升级功能
			FlagUpdateManager updateManager = FlagUpdateManager.getInstance();
			// 软件是否有新包存在
			updateManager
					.checkUpadatePackage(
							this,
							"NDDAILY_FOR_NDMEDIA",
							NDailyApplication.getAppVersionName(this));
			// 软件正在下载中
			updateManager.showDownloadDialog(this);
			// 软件正在更新中
			updateManager.showUpdateDialog(this);
		}
		this._context = this;
		setContentView(R.layout.load_layout);
		printf("NDDailyAvtivity.onCreate");

		uiHandler = new UIHandler();
		loading_layout = (LinearLayout) findViewById(R.id.load_loading_layout);
		ndVideoView = (NdVideoView) findViewById(R.id.load_cg_video);
		progressBar = (ProgressBar) findViewById(R.id.load_progress);
		load_root_layout = (ViewGroup) findViewById(R.id.load_root_layout);
		TextView verText = (TextView) findViewById(R.id.main_version_text_view);
		verText.setText(new StringBuilder().append("v").append(NDailyApplication.getAppVersionName(_context)).toString()); 
		
		UmengUpdateAgent.update(this);

		// A missing extra yields 0, and every later check acts only on values above 0.
		this.month_book_id = getIntent().getIntExtra(
				"_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0);

		/**
		 * for app first guide view showing
		 */
		Integer[] guideResources = { R.drawable.g_01, R.drawable.g_02 };
		
		// Guide hot-spot positions are laid out for a 1024x768 screen and scaled to the real size;
		// for example 1280x800 gives scales 1.25 and about 1.042, so the spot's left and top
		// become 1062 and 645.
		int fullWidth = NDailyApplication.FULL_SCREEN_WIDTH;
		int fullHeight = NDailyApplication.FULL_SCREEN_HEIGHT;
		float w_scale = 1.0f;
		float h_scale = 1.0f;
		if (1024 != fullWidth || 768 != fullHeight) {
			w_scale = fullWidth * 1.0f / 1024;
			h_scale = fullHeight * 1.0f / 768;
		}
		// One rectangle per guide image; both entries are identical, so the two guide pages place
		// their spot at the same point.
		Rect[] rects = { new Rect((int) (850 * w_scale),(int)(620 * h_scale), 10, 10),
				new Rect((int) (850 * w_scale),(int)(620 * h_scale), 10, 10) };
		
		singleGuideView = new SingleGuideView(this, guideResources, rects, 6);
		// checkLatestData does nothing while isAppGuideShow() reports true, so the cancel listener
		// below is what resumes loading once the guide is dismissed.
		singleGuideView.showAppGuideView(true);
		singleGuideView.setOnCancelListiner(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Records the first-use key, then re-runs checkLatestData, because the delayed
				// call from onCreate returns early while the guide is visible.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NDDailyAvtivity.this);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("app_first_use_sign_key", "OK");
				editor.commit();
				checkLatestData();//显示引导之后,才加载
			}
		});

		try {
			// Opening from history bypasses the network check. The local monthBooks shadows the
			// field, and loadingIndexPage copies it into the field only when the issue still needs
			// downloading; a null lookup opens nothing here.
			if (month_book_id > 0) {
				jump_from_history_flag = true;
				MonthBooks monthBooks = getHelper()
						.getMonthBooksDao().queryForId(month_book_id);
				if (monthBooks != null) {
					loadingIndexPage(monthBooks);
				}
			}
		} catch (OutOfMemoryError e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on the Timer's own thread after 3 seconds, ending the intro wait; if an issue was
		// already chosen and TIPS_FLAG is off, it is opened then.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				video_complete_flag = true;
				if (_context.monthBooks != null
						&& !NDailyApplication.TIPS_FLAG) {
					loadingIndexPage(_context.monthBooks);
				}
			}
		}, 3000);
		// Delayed 300 ms and posted to uiHandler so the check starts on the main thread after the
		// layout and guide are set up.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkLatestData();
			}
		}, 300);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	

	/**
	 * The first call starts checkLatestVersion on a worker thread. Later calls, such as from the
	 * guide's cancel, resume an unfinished download of the chosen issue instead, but only when no
	 * new-version dialog is showing and its status is at most 1. Nothing happens for an issue
	 * opened from history, when checkSDCardAvailable fails, or while the guide shows.
	 */
	private void checkLatestData() {
		try {
			if (month_book_id > 0) {
			} else {
				if (checkSDCardAvailable()) {
					if(singleGuideView.isAppGuideShow()){//若正在显示引导
						
					}else{
						if (checkingThread == null) {
							// Database and network work runs off the main thread; results come
							// back through uiHandler messages or listener callbacks.
							checkingThread = new Thread() {
								public void run() {
									checkLatestVersion();
								}
							};
							checkingThread.start();
						} else {//判断是否需要继续下载
							if ((new_version_dialog == null || !new_version_dialog.isShowing())//如果没有显示版本更新
									&& monthBooks != null
									&& monthBooks.getDownLoadStatus() <= 1) {
								NDDailyBusiness.getInstance().resumeDownloadMonthBook(
										monthBooks, uiHandler);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends the intro wait, so later callbacks may open an issue directly.
		if (!video_complete_flag) {
			video_complete_flag = true;
		}
	}

	/**
	 * Dialog that can dismiss itself on a touch outside a chosen child view, which
	 * setOutsideLayoutRes names; closing is on by default.
	 */
	class MyDialog extends Dialog {
		private boolean enableCloseFlag = true;
		private Integer layoutResID;

		public MyDialog(Context context) {
			super(context);
		}

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Sets the layout at once, so findViewById on the dialog works before show().
		 */
		public MyDialog(Context context, int theme, int layoutResID) {
			super(context, theme);
			super.setContentView(layoutResID);
		}

		/**
		 * 是否允许空白地方关闭
		 * 
		 * @param enableCloseFlag
		 */
		public void enableCloseTag(boolean enableCloseFlag) {
			this.enableCloseFlag = enableCloseFlag;
		}

		
		public void setOutsideLayoutRes(int layoutResId){
			this.layoutResID = layoutResId ;
		}
		
		/**
		 * Treats the child as centred in the visible frame, offset by half the free space on each
		 * axis; for example, a frame right of 1024 and a view right of 600 give a box from 212 to
		 * 812. A touch outside the box dismisses the dialog and consumes the event, otherwise
		 * default handling runs. The id must name a view in this dialog's layout.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			if (enableCloseFlag && layoutResID != null) {
				Rect rect = new Rect();
				View view = findViewById(layoutResID);
				view.getWindowVisibleDisplayFrame(rect);
				Rect tipsRect = new Rect((rect.right - view.getRight()) / 2,
						(rect.bottom - view.getBottom()) / 2, view.getRight()
								+ (rect.right - view.getRight()) / 2,
						view.getBottom() + (rect.bottom - view.getBottom()) / 2);
				if (!tipsRect.contains((int) event.getRawX(),
						(int) event.getRawY())) {
					dismiss();
					return true;
				}
			}
			return super.onTouchEvent(event);
		}
	}

	public class UIHandler extends Handler {
		public static final int MSG_TYPE_SHOW_TIPS = 0x101;
		public static final int MSG_TYPE_SHOW_UPDATESELF_TIPS = 0x104;
		public static final int MSG_TYPE_TOGGLER = 0x100;
		public static final int MSG_TYPE_UPDATE_COVER_PROGRESS = 0x102;
		public static final int MSG_TYPE_NETWORK_INVALID = 0x103;

		@Override
		public void dispatchMessage(Message msg) {
			// Messages that arrive after finish() are dropped, so no dialog or activity is started
			// from a closing screen.
			if (isFinishing()) {
				return;
			}
			super.dispatchMessage(msg);
			switch (msg.what) {
			case MSG_TYPE_TOGGLER:
				// arg1 and arg2 carry View visibility constants for the video and the loading
				// layout; showPendingPage sends GONE and VISIBLE.
				ndVideoView.setVisibility(msg.arg1);
				loading_layout.setVisibility(msg.arg2);
				break;
			case MSG_TYPE_SHOW_TIPS:
				showNewVersionTips((MonthBooks) msg.obj);
				break;
			case MSG_TYPE_UPDATE_COVER_PROGRESS:
				ndVideoView.setVisibility(View.GONE);
				loading_layout.setVisibility(View.VISIBLE);
				// arg1 is the total and arg2 the amount done; 5 of 5 completes, while 0 of 0 does
				// not because arg1 must be above 0.
				progressBar.setMax(msg.arg1);
				progressBar.setProgress(msg.arg2);
				if (msg.arg1 == msg.arg2 && msg.arg1 > 0) {
					printf("数据下载完成,进入主页");
					if (monthBooks != null) {
						Intent intent = new Intent(
								"com.solderel.launcher.plugin.action._EXTRA_SCANNER_TYPE_NDDAILY");
						sendBroadcast(intent);
						// On completion the record is read again from the database, set to status
						// 2, saved and then opened; if this throws, the page is still opened with
						// the reloaded or previous object.
						try {
							monthBooks = getHelper()
									.getMonthBooksDao().queryForId(monthBooks.getId());
							monthBooks.setDownLoadStatus(2);
							getHelper().getMonthBooksDao()
									.update(monthBooks);
						} catch (Exception e) {
							e.printStackTrace();
						}
						setupIndexPageActivity(monthBooks);
					}
				}
				break;
			case MSG_TYPE_SHOW_UPDATESELF_TIPS:
				// obj carries the download URL of the new app package.
				showUpdateSelfTips((String) msg.obj);
				break;
			case MSG_TYPE_NETWORK_INVALID:
					// arg1 0 shows a dialog and any other value only a toast. obj false hides the
					// history button, while null or true shows it.
					if (msg.arg1 == 0) {// 网络错误的时候用弹出框显示错误信息
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_context);
						builder.setTitle(getResources().getString(
								R.string.label_msg_title));
						builder.setMessage("\n"
								+ getResources().getString(
										R.string.label_network_invalid) + "\n");
						if (msg.obj == null || (Boolean) msg.obj) {
							// 点击查看往期后按钮，退出界面
							builder.setPositiveButton("查看往期",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Tries the newest fully downloaded issue first; only
											// when none exists does it open the history list and
											// close this screen.
											if(!loadLatestCompletedData()){
												Intent intent = new Intent(
														_context,
														HistoryDailyActivity.class);
												startActivity(intent);
												NDDailyAvtivity.this.finish();
											}
											dialog.cancel();
										}
									});
						}
						builder.setNegativeButton("退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										NDailyApplication application = (NDailyApplication) getApplication();
										// Exit ends the whole application, not just this screen.
										application.exitApplication();
										NDDailyAvtivity.this.finish();
										dialog.cancel();
									}
								});
						builder.create().show();
					} else {
						showToastMessage(getResources().getString(
								R.string.label_network_invalid));
					}
					break; 
					default:
							break;
			}

		}

	}

	@Override
	public void onBackPressed() {
		// From history it stops downloads and reopens the history list. Otherwise it stops
		// downloads and kills the process, so the calls after the if only run in the history
		// branch.
		if (jump_from_history_flag) {
			NDDailyBusiness.getInstance().interruptProgress();
			setupHistoryActivity();
		} else {
			singleGuideView.isAppGuideShow();
			NDDailyBusiness.getInstance().interruptProgress();
			int nPid = android.os.Process.myPid();
			android.os.Process.killProcess(nPid);
			System.exit(0);
		}
		super.onBackPressed();
		this.finish();
	}

	/**
	 * 显示历史记录
	 */
	protected void setupHistoryActivity() {
		// Passes the current issue id back when one was given, so the history screen receives
		// which issue was open; onBackPressed finishes this activity afterward.
		NDDailyBusiness.getInstance().interruptProgress();
		Intent intent = new Intent(this, HistoryDailyActivity.class);
		if (month_book_id > 0) {
			intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID",
					month_book_id);
		}
		startActivity(intent);
	}

	/**
	 * Asks whether to install a newer app build, and either button then continues with
	 * checkLatestVersion, so the issue check goes on whatever the user picks. Accepting downloads
	 * the package into the app data folder and, when the transfer completes, hands it to the
	 * package installer through ACTION_VIEW.
	 */
	private void showUpdateSelfTips(final String urlStr) {
		AlertDialog builder = new AlertDialog.Builder(_context).create();
		builder.setTitle(getResources().getString(R.string.label_msg_title));
		builder.setMessage("\n"
				+ getResources().getString(R.string.label_has_newest_version)
				+ "\n");
		builder.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out
								.println("DialogInterface.OnClickListener");
						try {
							DownloadManager
									.createDownloadTask(
											urlStr,
											1,
											"/sdcard/sdcard_ext/data/com.solderel.nddaily/nddaily.apk",
											new TransferListener() {
												@Override
												public void handleProgress(
														String url,
														float progress) {
													// no progress after many callbacks: cancel the download
													if(update_thread_times <= 0 && progress <= 0){
														DownloadManager.interruptDownloadTask(urlStr);
													}
													update_thread_times -- ;
													System.out
															.println("Update self: "
																	+ url
																	+ " progress: "
																	+ progress);
												}

												@Override
												public void handleEvent(
														Event event) {
													// Only the completed status is acted on; other
													// transfer events leave the screen unchanged.
													if (Event.TRANSFER_STATUS_COMPLETED == event
															.getTransferStatus()) {
														Uri data = Uri
																.fromFile(new File(
																		"/sdcard/sdcard_ext/data/com.solderel.nddaily/nddaily.apk"));
														Intent intent = new Intent(
																Intent.ACTION_VIEW);
														intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														intent.setDataAndType(
																data,
																"application/vnd.android.package-archive");
														startActivity(intent);
													}
												}
											});
							 checkLatestVersion();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		builder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						checkLatestVersion();
					}
				});
		builder.show();
	}

	/**
	 * 先查本地数据库,没有则从服务器下载 total.xml 检查最新版本
	 */
	private void checkLatestVersion() {
		// Local data wins: if an issue dated today or later exists, it is used and no network call
		// is made. Otherwise the total list is fetched again, sorted and passed on. Any exception
		// falls back to the newest completed issue, and only when none exists does the network
		// dialog appear, without the history button.
		try {
			if (!loadNewestIssueDaily()) {
				printf("未找到本地最新版本信息,启动网络检查");
				// 查询服务器最新版本,如果没有提示用户,是否进入历史数据
				total_local_path = new StringBuilder()
						.append("/sdcard/sdcard_ext/data/com.solderel.nddaily/")
						.append(StringUtil
								.formatFileName("http://media.example/ipad/mainInfo/total.xml"))
						.toString();
				// The old copy is removed first, so the existence check below sees only a file
				// from this download.
				try {
					new File(total_local_path).delete();
				} catch (Exception e) {
				}
				if (DownloadManager.simpleDownload("http://media.example/ipad/mainInfo/total.xml",
						total_local_path)) {
					File downloadFile = new File(total_local_path);
					if (downloadFile != null && downloadFile.exists()) {
						monthList = (List<MonthTotal>) XMLDataParser.parse(
								downloadFile,
								_context.getHelper(), null);

						// Ascending order by issue month puts the newest month last, which
						// loadingNewestVersions relies on when it scans from the end; a null month
						// makes the sort throw into the fallback catch.
						Collections.sort(monthList,
								new Comparator<MonthTotal>() {

									@Override
									public int compare(MonthTotal object1,
											MonthTotal object2) {
										return object1.getIssue_month()
												.compareTo(
														object2.getIssue_month());
									}
								});
						loadingNewestVersions(monthList);
					} else {
						loadLatestCompletedData();
					}
				} else {
					loadLatestCompletedData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(!loadLatestCompletedData()){
				printf("没有最近完成的数据,抛出网络异常!");
				Message msg = uiHandler
						.obtainMessage(UIHandler.MSG_TYPE_NETWORK_INVALID);
				msg.arg1 = 0;
				msg.obj = false;//false 表示只提示，不直接跳转，没有最新数据，不进入主界面
				uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Open tips dialog; checkLatestData and monthTotalListener skip their actions while it shows,
	 * and its buttons set it back to null.
	 */
	private Dialog new_version_dialog;
	private String month_local_path;
	private List<MonthTotal> monthList;
	private MonthTotal monthTotal;
	private String total_local_path;
	private Thread checkingThread;
	private SharedPreferences sharedPreferences = null;
	SingleGuideView singleGuideView;
	
	
	/**
	 * Handles the month-list download started by loadingNewestVersions. On completion it parses
	 * the file into issues and takes the last one as newest; an issue with status below 1 gets its
	 * small cover fetched and a tips prompt, any other is opened directly unless a dialog or the
	 * video is active. A missing file retries the local date query, while an empty list or
	 * exception loads the newest completed issue.
	 */
	private TransferListener monthTotalListener = new TransferListener() {

		@Override
		public void handleProgress(String url, float progress) {
			printf(" url: " + url + " progress: " + progress);
		}

		@Override
		public void handleEvent(Event event) {
			printf(String.valueOf(_context) + "NewestVersionListener.TransferStatus():" + event.getTransferStatus() + " and " + event.getProgress());

			try {
				if (Event.TRANSFER_STATUS_COMPLETED == event
						.getTransferStatus()) {
					File downloadFile = new File(
							monthTotal.getMonth_xml_path());
					if (downloadFile != null && downloadFile.exists()) {
						List<MonthBooks> monthBooks = (List<MonthBooks>) XMLDataParser
								.parse(downloadFile,
										_context.getHelper(),
										monthTotal.getIssue_month());
						MonthBooks newestBooks = null;
						if (!StringUtil.isNull(monthBooks)) {
							// The newest issue is the last parsed entry, so this depends on the
							// parser's order.
							newestBooks = monthBooks
									.get(monthBooks.size() - 1);
							if (!video_complete_flag) {// 动画停止
								ndVideoView.stopPlayback();
								showPendingPage();
							}
							if (1 > newestBooks.getDownLoadStatus()) {
								printf("找到新版本数据 ,提示用户下载 " + newestBooks.getId());
								printf("DownloadManager.simpleDownload begin");
								// checkDataPath throws when the key or cover name leads outside
								// the data folder, for example a cover name containing '../'; the
								// catch below then loads the newest completed issue.
								newestBooks
										.setLocal_path(checkDataPath(new StringBuffer()
												.append("/sdcard/sdcard_ext/data/com.solderel.nddaily/")
												.append(newestBooks.getKey())
												.append(File.separator)
												.append(newestBooks
														.getCover_small())
												.toString()));
								DownloadManager.simpleDownload(new StringBuffer(String.valueOf(newestBooks
										.getUrl())).append(File.separator).append(
										newestBooks.getCover_small()).toString(), newestBooks.getLocal_path());

								// Saves the cover path, so loadNewestIssueDaily later finds the
								// image and skips the download.
								getHelper().getMonthBooksDao().update(newestBooks);
								printf("DownloadManager.simpleDownload end");
								// The dialog has to be built on the main thread, so the issue is
								// passed through MSG_TYPE_SHOW_TIPS.
								Message msg = uiHandler.obtainMessage();
								msg.what = UIHandler.MSG_TYPE_SHOW_TIPS;
								msg.obj = newestBooks;
								uiHandler.sendMessage(msg);
							} else {
								// 如果提示框显示,则不执行操作
								if (new_version_dialog != null && new_version_dialog.isShowing()) {
									
								} else if(ndVideoView.isPlaying()){
									//正在播放动画
								} else {
									printf("找到本地数据库数据,直接加载...");
									loadingIndexPage(newestBooks);
								}
							}
						} else {
							printf("未找到最新数据，错误");
							loadLatestCompletedData();
						}
					} else {
						loadNewestIssueDaily();
					}
				} else {

				}
			} catch (Exception e) {
				e.printStackTrace();
				loadLatestCompletedData();
			}
		}
	};

	/**
	 * Handles an asynchronous download of the total list the same way as the synchronous branch of
	 * checkLatestVersion. A completed file is parsed, sorted and passed to loadingNewestVersions.
	 * A failed transfer falls back to the newest completed issue, or else posts the network dialog
	 * without the history button.
	 */
	private TransferListener downloadTotalListener = new TransferListener() {

		@Override
		public void handleProgress(String url, float progress) {
		}

		@Override
		public void handleEvent(Event event) {
			printf("downloadTotalListener.TransferStatus():" + event.getTransferStatus() + " ,progress: " + event.getProgress());
			if (Event.TRANSFER_STATUS_COMPLETED == event
					.getTransferStatus()) {
				File downloadFile = new File(
						total_local_path);
				if (downloadFile != null && downloadFile.exists()) {
					monthList = (List<MonthTotal>) XMLDataParser.parse(
							downloadFile,
							_context.getHelper(), null);

					Collections.sort(monthList,
							new Comparator<MonthTotal>() {

								@Override
								public int compare(MonthTotal object1,
										MonthTotal object2) {
									return object1.getIssue_month()
											.compareTo(
													object2.getIssue_month());
								}
							});
					loadingNewestVersions(monthList);
				} else {
					loadLatestCompletedData();
				}
			} else if (Event.TRANSFER_STATUS_FAILED == event
					.getTransferStatus()) {
				printf("任务下载失败,则加载最近版本数据显示: " + event.getTransferStatus());
				if(!loadLatestCompletedData()){
					printf("没有最近完成的数据,抛出网络异常!");
					Message msg = uiHandler
							.obtainMessage(UIHandler.MSG_TYPE_NETWORK_INVALID);
					msg.arg1 = 0;
					msg.obj = false;//false 表示只提示，不直接跳转，没有最新数据，不进入主界面
					uiHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Scans the ascending list from the end for the newest entry whose URL is on the media host;
	 * with no list it asks the database for the month total ordered by issue month descending. If
	 * no entry matches, monthTotal keeps whatever it held before. The chosen month file is
	 * downloaded fresh with monthTotalListener, and a task that cannot be created loads the newest
	 * completed issue.
	 */
	private void loadingNewestVersions(List<MonthTotal> monthList) {
		try {
			if (!StringUtil.isNull(monthList)) {
				int length = monthList.size();
				for (int i = length - 1; i >= 0; i--) {
					if (monthList.get(i).getUrl()
							.startsWith("http://media.example")) {
						monthTotal = monthList.get(i);
						break;
					}
				}
			} else {
				monthTotal = getHelper()
						.getMonthTotalDao().queryOrderData(
								new String[] { "issue_month" },
								new Boolean[] { false });
			}
			if (monthTotal != null) {
				month_local_path = new StringBuilder()
						.append("/sdcard/sdcard_ext/data/com.solderel.nddaily/")
						.append(StringUtil.formatFileName(monthTotal.getUrl()))
						.toString();
				// monthTotalListener reads this path when the transfer completes, so it must be
				// set before the task starts.
				monthTotal.setMonth_xml_path(month_local_path);
				try {
					new File(month_local_path).delete();
				} catch (Exception e) {
				}
				// 查询服务器最新版本
				if (!DownloadManager.createDownloadTask(monthTotal.getUrl(), 1,
						month_local_path, monthTotalListener)) {
					loadLatestCompletedData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadLatestCompletedData();
		}
	}

	/**
	 * 显示最新一期信息
	 * 
	 * @param newestBooks
	 */
	synchronized void showNewVersionTips(final MonthBooks newestBooks) {
		// Builds the tips dialog with the issue's cover, date and pack size. Cancel opens history
		// and closes this screen, OK starts loading the issue, and cancelling the dialog itself
		// closes this screen. Both buttons clear new_version_dialog, so later checks no longer see
		// it showing.
		System.out.println("showNewVersionTips");
		new_version_dialog = new MyDialog(_context, R.style.notitle_dialog,
				R.layout.tips_layout);
		new_version_dialog.getWindow().setBackgroundDrawableResource(
				R.drawable.tips);
		ImageView tips_issue_cover_image = (ImageView) new_version_dialog
				.findViewById(R.id.tips_issue_cover_image);
		// decodeFile returns null for a missing cover, which leaves the image empty.
		tips_issue_cover_image.setImageBitmap(BitmapFactory
				.decodeFile(newestBooks.getLocal_path()));
		TextView tipsTitle = (TextView) new_version_dialog
				.findViewById(R.id.tips_title);
		TextView tipsDate = (TextView) new_version_dialog
				.findViewById(R.id.tips_title_date);
		TextView downLoadText = (TextView) new_version_dialog
				.findViewById(R.id.tips_title_download_read);

		ImageButton cancelBtn = (ImageButton) new_version_dialog
				.findViewById(R.id.tips_btn_cancel);
		cancelBtn.requestFocus();

		tipsTitle.setText("最新一期南都DAILY ");
		// Date line: the issue date reformatted by DateUtil followed by the pack size, so a pack
		// size of 120 gives the date then ' 共120MB'.
		tipsDate.setText(new StringBuffer(String.valueOf(DateUtil.formatDate(DateUtil
				.parse(newestBooks.getIssue_date()),
				DateUtil.SIMPLE_ZH_CN_DATE_FORMATER))).append(" 共")
				.append(newestBooks.getPack_size()).append("MB").toString());
		downLoadText.setText("是否现在下载阅读？");

		new_version_dialog.findViewById(R.id.tips_btn_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						printf("//TODO 取消下载,加载最近版本数据");
						Intent intent = new Intent(_context,
								HistoryDailyActivity.class);
						startActivity(intent);
						new_version_dialog.dismiss();
						new_version_dialog = null;
						NDDailyAvtivity.this.finish();
					}
				});
		new_version_dialog.findViewById(R.id.tips_btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						printf("//TODO 下载版本数据,进入加载页面");
						loadingIndexPage(newestBooks);
						new_version_dialog.dismiss();
						new_version_dialog = null;
					}
				});
		new_version_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				NDDailyAvtivity.this.finish();
			}
		});
		new_version_dialog.show();
	}
	/**
	 * 找到本地数据库的最新数据
	 * @return
	 */
	boolean loadNewestIssueDaily(){
		// Uses today's date, so only issues dated today or later count as newest.
		printf("从数据库加载最新数据显示...");
		/*查询最新版本数据*/
		String local_date = DateUtil.formatDate(new Date(), DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
		return loadNewestIssueDaily(local_date);
	}
	
	/**
	 * 加载指定日期数据显示
	 * @param local_date
	 * @return
	 */
	boolean loadNewestIssueDaily(String local_date){
		// With an empty date every issue is considered. Results are newest first, and the first
		// becomes the shared monthBooks, or null when there is none. Returns false when nothing
		// matches or the query throws.
		printf("从数据库加载大于日期 " + local_date + " 的数据显示...");
		MonthBooks newestBooks = null;
		boolean flag = false;
		try {
			QueryBuilder<MonthBooks, Integer> queryBuilder = getHelper().getMonthBooksDao().queryBuilder();
			if (!StringUtil.isNull(local_date)) {
				queryBuilder.where().ge("issue_date", local_date);// 日期不早于local_date指定日期
			}
			queryBuilder.orderBy("issue_date", false);
			List<MonthBooks> monthBooks = getHelper().getMonthBooksDao().query(queryBuilder.prepare());
			if (!StringUtil.isNull(monthBooks)) {
				newestBooks = monthBooks.get(0);
			}
			_context.monthBooks = newestBooks;
			flag = this.loadNewestIssueDaily(_context.monthBooks);
		} catch (Exception e) {
		}
		return flag;
	}
	
	/**
	 * Picks the latest issue by date among those with status 2 or more. Returns false when there
	 * is none or the query fails, which callers take as the cue to show the network dialog or
	 * history.
	 */
	boolean loadLatestCompletedData(){
		printf("从数据库加载最近已经完成的数据显示...");
		/*查询最近已经完成的数据*/
		try {
			QueryBuilder<MonthBooks, Integer> queryBuilder = getHelper().getMonthBooksDao().queryBuilder();
			queryBuilder.where().ge("downLoadStatus", 2);
			queryBuilder.orderBy("issue_date", false);
			List<MonthBooks> monthBooks = getHelper().getMonthBooksDao().query(queryBuilder.prepare());
			if (!StringUtil.isNull(monthBooks)) {
				_context.monthBooks = monthBooks.get(0);
				return loadNewestIssueDaily(_context.monthBooks);
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Returns true for any non-null issue, even when its handling throws, so callers stop looking
	 * once an issue is found. Below status 2 it makes sure the small cover is on disk, then opens
	 * the issue or, when TIPS_FLAG is set, asks through the tips dialog. A downloaded issue is
	 * opened only after the intro. Errors post the network dialog after one second.
	 */
	boolean loadNewestIssueDaily(MonthBooks newestBooks) {
		try {
			if (newestBooks == null) {
				return false;
			}
			printf("找到本地数据,进入下一步");
			if (2 > newestBooks
					.getDownLoadStatus()) {
				printf("未下载数据，提示用户.");
				if (StringUtil.isNull(newestBooks.getLocal_path())
						|| !new File(newestBooks.getLocal_path()).exists()) {
					printf("DownloadManager.simpleDownload begin");
					newestBooks
							.setLocal_path(checkDataPath(new StringBuffer()
									.append("/sdcard/sdcard_ext/data/com.solderel.nddaily/")
									.append(newestBooks.getKey())
									.append(File.separator)
									.append(newestBooks.getCover_small())
									.toString()));
					DownloadManager.simpleDownload(new StringBuffer(String.valueOf(newestBooks
							.getUrl())).append(File.separator).append(
							newestBooks.getCover_small()).toString(),
							newestBooks.getLocal_path());

					getHelper().getMonthBooksDao().update(
							newestBooks);
					printf("DownloadManager.simpleDownload end");
				}
				if (!video_complete_flag) {// 动画停止
					ndVideoView.stopPlayback();
					showPendingPage();
				}
				if (!NDailyApplication.TIPS_FLAG) {// 不提示
					loadingIndexPage(newestBooks);
				} else {
					Message msg = uiHandler.obtainMessage();
					msg.what = UIHandler.MSG_TYPE_SHOW_TIPS;
					msg.obj = newestBooks;
					uiHandler.sendMessage(msg);
				}
			} else {
				if (video_complete_flag) {
					printf("已下载数据,进入加载页面");
					loadingIndexPage(newestBooks);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = uiHandler
					.obtainMessage(UIHandler.MSG_TYPE_NETWORK_INVALID);
			msg.arg1 = 0;
			uiHandler.sendMessageDelayed(msg, 1000);
		}
		return true;
	}

	/**
	 * Issues below status 2 become the shared issue and are resumed through NDDailyBusiness, which
	 * reports progress to uiHandler until MSG_TYPE_UPDATE_COVER_PROGRESS opens the page.
	 * Downloaded issues open at once, unless the intro is still running.
	 */
	private void loadingIndexPage(MonthBooks monthBooks) {
		if (2 > monthBooks
				.getDownLoadStatus()) {// 未下载，则下载
			printf("下载封面图片及缩略图.");
			this._context.monthBooks = monthBooks;
			try {
				showPendingPage();
				printf("downloadMonthBook begin ");
				NDDailyBusiness.getInstance().resumeDownloadMonthBook(
						monthBooks, uiHandler);
				printf("downloadMonthBook end ");
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = uiHandler
						.obtainMessage(UIHandler.MSG_TYPE_NETWORK_INVALID);
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
			}
		} else {
			if (!video_complete_flag) {
				return;
			}
			printf("//TODO 进入加载页面");
			setupIndexPageActivity(monthBooks);
		}
	}

	private void setupIndexPageActivity(final MonthBooks monthBooks) {
		printf("setupIndexPageActivity");
		// Only continues while the activity is alive and the issue has status 2 or more. Status 3
		// skips the content download and sends the scanner service the inverse of TIPS_FLAG; other
		// statuses start the content download and pass the issue key. After one second the main
		// page opens with the issue id and this screen finishes.
		showPendingPage();

		if (!_context.isFinishing() && monthBooks != null && monthBooks.getDownLoadStatus() >= 2) {
			Intent scanner_intent = new Intent("com.solderel.nddaily.action.START_SCANNERSERVICE");
			if (monthBooks.getDownLoadStatus() != 3) {
				scanner_intent.putExtra("com.solderel.intent.extra.SCANNER_INTENT", false);
				scanner_intent.putExtra("com.solderel.intent.extra.SCANNER_DATE", monthBooks.getKey());
				// 启动新线程下载内容包
				NDDailyBusiness.getInstance().downloadMonthBookContent(monthBooks.getKey(), download_content_handler);
			} else {
				scanner_intent.putExtra("com.solderel.intent.extra.SCANNER_INTENT", !NDailyApplication.TIPS_FLAG);
			}
			startService(scanner_intent);
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(_context, MainPageActivity.class);
					intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", monthBooks.getId());
					startActivity(intent);
					_context.finish();
				}
			}, 1000L);
		}
	}

	/**
	 * Compares canonical forms, so '..' segments and links are resolved before the prefix check;
	 * the trailing separator keeps a sibling folder whose name only starts with the data folder's
	 * name from matching. A cover named '../x' throws.
	 */
	private static String checkDataPath(String path) throws IOException {
		String basePath = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily/")
				.getCanonicalPath() + File.separator;
		if (!new File(path).getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Path outside data folder: " + path);
		}
		return path;
	}

	private void showPendingPage() {
		// Hides the video and shows the loading layout through the handler, so callers on any
		// thread can use it.
		Message msg = uiHandler.obtainMessage();
		msg.what = UIHandler.MSG_TYPE_TOGGLER;
		msg.arg1 = View.GONE;
		msg.arg2 = View.VISIBLE;
		uiHandler.sendMessage(msg);
	}

	@Override
	public void finish() {
		// Stops the checking thread and resets the business context after finishing. The fields
		// are cleared in finally, so they end up null even when the cleanup throws.
		super.finish();
		try {
			printf("NDDailyActivity.onFinish");
			if((checkingThread)!=null){
				checkingThread.interrupt();
			}
			NDDailyBusiness.resetContext();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			checkingThread = null;
			monthBooks = null;
			 System.gc();
			 System.gc();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
