/*
 * Lets the user browse issues month by month on a calendar grid, shows the cover, size and actions
 * for the selected issue, and launches reading, downloading, redownloading or deleting it.
 * initCalendarGrid queries the MonthBooks DAO for one month and feeds both CalenderGridAdapter and
 * showTips. When a month has no rows, refreshCalender fetches and parses index XML on a background
 * thread and then posts MSG_TYPE_INIT_CALENDAR, which calls initCalendarGrid again. Worker threads
 * and the progress timer never touch views themselves; they post to mainUIHandler. selected_month
 * and selected_date are the shared state: showTips and initCalendarGrid rewrite them, and the
 * click handlers and threads read them.
 */
package com.solderel.nddaily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.ui.CalenderGridAdapter;
import com.solderel.nddaily.util.DateUtil;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryDailyActivity extends BaseActivity {
	
	/**
	 * Message codes for mainUIHandler; background threads and the progress timer post these so
	 * that every view change happens on the main thread.
	 */
	public static final int MSG_TYPE_DISPLAY_COVER_IMAGE = 1;
	public static final int MSG_TYPE_UPDATE_PROGRESS = 2;
	public static final int MSG_TYPE_INIT_CALENDAR = 3;
	public static final int MSG_TYPE_REFRESH_VIEW = 4;
	
	private LinearLayout load_root_layout;
	private View his_top_layout;
	private View his_bottom_background;
	private View his_cover_image_bg;
	private GridView his_calendar_grid;
	private TextView his_cover_title;
	private TextView his_cover_month;
	private TextView his_cover_day;
	private ImageView his_cover_image;
	private ImageButton his_btn_refresh;
	private ImageButton his_btn_download;
	private ImageButton his_btn_delete;
	private ImageButton his_btn_read;
	private ImageButton his_btn_next;
	
	/**
	 * Id of the issue passed in by the launching intent. onCreate replaces the -1 default with the
	 * extra, or 0 if it is absent, and onBackPressed checks for a positive value to decide where
	 * Back goes.
	 */
	private Integer month_book_id = -1;
	/**
	 * Month being shown, as "yyyy-MM"; navOnClick shifts it, and showTips formats it when no issue
	 * is selected.
	 */
	private String selected_month;
	/**
	 * Issue date currently selected; initCalendarGrid and showTips write it, and the click
	 * handlers, the delete thread and the cover download read it.
	 */
	private Date selected_date;
	/**
	 * Created by setupMainPageActivity and cancelled by the handler once the progress bar is full.
	 */
	private Timer progress_timer;
	/**
	 * Each thread reference is kept so that only one delete and one month download run at a time;
	 * a null or finished thread lets a new one start.
	 */
	private Thread delete_thread = null;
	private Thread download_thread = null;
	
	/**
	 * The Handler is built while the activity is constructed, so it uses that thread's looper and
	 * every case below may update views; super.dispatchMessage runs first.
	 */
	private Handler mainUIHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			//display cover image
			case MSG_TYPE_DISPLAY_COVER_IMAGE:
				try {
					// msg.obj carries the issue whose cover was just downloaded. Decoding errors,
					// including OutOfMemoryError on a large image, are swallowed so the
					// placeholder stays.
					MonthBooks monthBooks = (MonthBooks) msg.obj;
					if (StringUtil.isNull(monthBooks.getLocal_path()) == false) {
						his_cover_image.setImageBitmap(BitmapFactory.decodeFile(monthBooks.getLocal_path()));
					}
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
				}
				break;
			
			case MSG_TYPE_UPDATE_PROGRESS:
				final MonthBooks month_books = (MonthBooks)msg.obj;
				ProgressBar progress_bar = (ProgressBar)findViewById(R.id.load_progress);
				// Each tick adds arg1 (10) every 100 ms. With a bar maximum of 100, the handoff
				// happens on the tick after the bar reaches 100, about a second in. The timer is
				// cancelled first so no further ticks follow finish().
				if(progress_bar.getProgress() >= progress_bar.getMax()) {
					progress_timer.cancel();
					// The issue's content download starts unless its status is already 3; the
					// issue id then goes to MainPageActivity.
					if(month_books.getDownLoadStatus() != 3) {
						NDDailyBusiness.getInstance().downloadMonthBookContent(month_books.getKey(), download_content_handler);
					}
					Intent intent = new Intent(HistoryDailyActivity.this, MainPageActivity.class);
					intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", month_books.getId());
					startActivity(intent);
					finish();
				}
				progress_bar.setProgress(progress_bar.getProgress()+msg.arg1);
				break;
				
			case MSG_TYPE_INIT_CALENDAR:
				// Posted by refreshCalender after a month index was fetched. The grid is rebuilt
				// with no preselected date, so the last issue found becomes selected.
				String issue_month = (String)msg.obj;
				initCalendarGrid(issue_month, null, null);
				break;
			
			case MSG_TYPE_REFRESH_VIEW:
				// After a delete the issue counts as not downloaded, so only the download button
				// stays visible.
				his_btn_delete.setVisibility(View.GONE);
				his_btn_read.setVisibility(View.GONE);
				his_btn_download.setVisibility(View.VISIBLE);
				// The deleted issue stays selected, rather than the month's newest.
				MonthBooks deleted_books = null;
				try {
					SelectArg issue_date = new SelectArg();
					// The issue is looked up by the selected date in DEFAULT_SIMPLE_DATE_PARSE
					// form, the same key that the other lookups in this class use.
					issue_date.setValue(DateUtil.formatDate(selected_date, DateUtil.DEFAULT_SIMPLE_DATE_PARSE));
					deleted_books = getHelper().getMonthBooksDao().queryWhereEqData("issue_date", issue_date, null, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				initCalendarGrid(selected_month, selected_date, deleted_books);
				// msg.obj is the loading dialog created in deleteVersions. It is dismissed only
				// after the grid is rebuilt, whether or not the deletion succeeded.
				android.app.AlertDialog matteAlert = (android.app.AlertDialog) msg.obj;
				matteAlert.dismiss();
				break;
				
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);
		his_top_layout = findViewById(R.id.his_top_layout);
		his_bottom_background = findViewById(R.id.his_bottom_background);
		his_cover_image_bg = findViewById(R.id.his_cover_image_bg);
		his_calendar_grid = (GridView)findViewById(R.id.his_calendar_grid);
		his_cover_title = (TextView)findViewById(R.id.his_cover_title);
		his_cover_month = (TextView)findViewById(R.id.his_cover_month);
		his_cover_day = (TextView)findViewById(R.id.his_cover_day);
		his_cover_image = (ImageView)findViewById(R.id.his_cover_image);
		his_btn_refresh = (ImageButton)findViewById(R.id.his_btn_refresh);
		his_btn_download = (ImageButton)findViewById(R.id.his_btn_download);
		his_btn_delete = (ImageButton)findViewById(R.id.his_btn_delete);
		his_btn_read = (ImageButton)findViewById(R.id.his_btn_read);
		his_btn_next = (ImageButton)findViewById(R.id.his_btn_next);
		his_btn_refresh.requestFocus();
		try {
			// A missing extra yields 0, which skips the lookup below and shows the current month.
			month_book_id = getIntent().getIntExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", 0);
			this.printf("HistoryDailyActivity.onCreate .month_book_id=: " + month_book_id);
			MonthBooks monthBooks = null;
			// This local variable shadows the field; the field is set only when initCalendarGrid
			// runs.
			Date selected_date = new Date();
			selected_month = DateUtil.formatDate(selected_date, "yyyy-MM");
			
			if (month_book_id > 0) {
				monthBooks = getHelper().getMonthBooksDao().queryWhereEqData("id", month_book_id, null, false);
				if (monthBooks != null) {
					// The first seven characters of issue_date are its "yyyy-MM" part, which
					// matches the format of selected_month.
					selected_month = monthBooks.getIssue_date().substring(0, 7);
					selected_date = DateUtil.parse(monthBooks.getIssue_date());
				}
			}
			
			initCalendarGrid(selected_month, selected_date, monthBooks);
			// Grid taps are only logged here.
			this.his_calendar_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HistoryDailyActivity.this.printf("onItemClickListiner: "+position);
				}
				
			});
			dismissProgressTips();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Rebuilds the grid for one month. A null selected_date or monthBooks falls back to the last
	 * row the query returns. An empty month leaves both null, starts refreshCalender and shows the
	 * month-only header; that download later posts MSG_TYPE_INIT_CALENDAR, which calls this method
	 * again.
	 */
	void initCalendarGrid(String selected_month, Date selected_date, MonthBooks monthBooks) {
		try {
			Date last_update_date = null;
			Log.e("HistoryActivity", "initCalendarGrid is runing ");
			//查询这个月的全部期刊
			PreparedQuery<MonthBooks> preparedQuery = getHelper().getMonthBooksDao().queryBuilder().where().like("issue_date",selected_month+"%").prepare();
			List<MonthBooks> booksList = getHelper().getMonthBooksDao().query(preparedQuery);
			if (StringUtil.isNull(booksList) == false) {
				// The last row returned is taken as the latest issue, and its date becomes
				// last_update_date for the adapter.
				last_update_date = DateUtil.parse(booksList.get(booksList.size()-1).getIssue_date());
				if (monthBooks == null) {
					monthBooks = booksList.get(booksList.size()-1);
					if(selected_date == null) {
						selected_date = last_update_date;
					}
				}
			} else {
				//刷新日历页面
				refreshCalender(selected_month);
			}
			//为GridView绑定数据
			Map<String,MonthBooks> bookMaps = new HashMap<String,MonthBooks>();
			if (StringUtil.isNull(booksList) == false) {
				int size = booksList.size();
				for (int i = 0; i < size; i++) {
					MonthBooks tempBooks = booksList.get(i);
					if(tempBooks != null) {
						bookMaps.put(tempBooks.getIssue_date(), tempBooks);
					}
				}
			}
			// Stores the chosen date on the field; showTips may then overwrite it with the issue's
			// own parsed date.
			this.selected_date = selected_date;
			his_calendar_grid.setAdapter(new CalenderGridAdapter(bookMaps,DateUtil.parse(selected_month, "yyyy-MM"),selected_date,last_update_date,this));
			showTips(monthBooks);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void navOnClick(View view) {
		printf("calendar view navigator button OnClick " + view);
		Calendar next_month = Calendar.getInstance();
		// Calendar is lenient by default, so adding one to December rolls over to January of the
		// next year, and subtracting one from January gives December of the previous year. Any
		// view other than his_btn_next moves back a month.
		next_month.setTime(DateUtil.parse(selected_month, "yyyy-MM"));
		if (view.getId() == R.id.his_btn_next) {
			next_month.set(Calendar.MONTH, next_month.get(Calendar.MONTH) + 1);
		} else {
			next_month.set(Calendar.MONTH, next_month.get(Calendar.MONTH) - 1);
		}
		selected_month = DateUtil.formatDate(next_month.getTime(), "yyyy-MM");
		// Passing nulls selects the last issue of the new month.
		initCalendarGrid(selected_month, null, null);
	}

	/**
	 * Shared click handler for the cover and the action buttons; each action works on
	 * selected_date.
	 */
	public void tipsOnClick(View view) {
		printf("tipsOnClick " + view);
		switch (view.getId()) {
		case R.id.his_cover_image:
			//打开当前期刊主栏目
			setupMainPageActivity(selected_date);
			break;
		
		case R.id.his_btn_refresh:
			//重新下载当前期刊版本
			redownloadVersion(selected_date);
			break;
			
		case R.id.his_btn_download:
			//打开当前期刊版本
			setupNDDailyActivity(selected_date);
			break;
			
		case R.id.his_btn_read:
			//阅读当前期刊文章
			setupMainPageActivity(selected_date);
			break;
			
		case R.id.his_btn_delete:
			//删除当前期刊版本
			deleteVersions();
			break;
			
		default:
			break;
		}
	}

	//删除当前期刊离线内容
	void deleteVersions() {
		// Nothing can be deleted until an issue is selected. The work runs only after the user
		// confirms in this dialog.
		if(selected_date != null) {
			android.app.AlertDialog alertBuilder = new android.app.AlertDialog.Builder(this).create();
			alertBuilder.setMessage("\n"
					+ String.format(
							getResources().getString(
									R.string.delete_version_confirm),
							DateUtil.formatDate(selected_date,
									DateUtil.SIMPLE_ZH_CN_DATE_FORMATER))
					+ "\n");
			alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.btn_delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							printf("DialogInterface dialog, int which "
									+ dialog + " , int  " + which);
							// A second confirmation while a delete is still running does nothing.
							if (delete_thread == null || delete_thread.isAlive() == false) {
								final android.app.AlertDialog matteAlert = new android.app.AlertDialog.Builder(HistoryDailyActivity.this).create();
								matteAlert.setView(LayoutInflater.from(HistoryDailyActivity.this).inflate(R.layout.loading, null));
								delete_thread = new Thread() {
									public void run() {
										super.run();
										try {
											// Any running progress in the business layer is
											// interrupted before the issue's files are removed.
											NDDailyBusiness.getInstance().interruptProgress();
											//删除该期刊的离线内容
											NDDailyBusiness.getInstance().deleteVersions(selected_date);
											//根据期刊的发布日期删除它的下载记录
											String publish_time = DateUtil.formatDate(selected_date).substring(0,10).replace("-", "");
											NDDailyBusiness.getInstance().deleteDownloadRecord(publish_time);
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											// This is in finally so the loading dialog is always
											// handed back for dismissal and the thread guard is
											// cleared, even when the deletion throws.
											Message msg = mainUIHandler.obtainMessage(HistoryDailyActivity.MSG_TYPE_REFRESH_VIEW);
											msg.obj = matteAlert;
											mainUIHandler.sendMessage(msg);
											delete_thread = null;
										}
									}
								};
								delete_thread.start();
								// Shown after the thread starts; the REFRESH_VIEW case of the
								// handler dismisses it.
								matteAlert.show();
							}
						}
					});
			alertBuilder.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alertBuilder.show();
		}
	}
	//下载指定月份的期刊信息并刷新日历页面
	public void refreshCalender(final String selected_month) {
		// A null or empty month is ignored, and a call made while a download thread is alive does
		// nothing.
		if(StringUtil.isNull(selected_month) == false) {
			if(download_thread == null || download_thread.isAlive() == false) {
				download_thread = new Thread() {
					public void run() {
						try {
							// A stored month-index row is reused. total.xml is downloaded and
							// parsed only when no row exists, to find the entry for this month.
							MonthTotal monthTotal = getHelper().getMonthTotalDao().queryWhereEqData("issue_month", selected_month, null, false);
							if (monthTotal == null) {
								// The index is saved under a file name that
								// StringUtil.formatFileName derives from its URL.
								String total_local_path = "/sdcard/sdcard_ext/data/com.solderel.nddaily/"+ File.separator+ StringUtil.formatFileName("http://media.example/ipad/mainInfo/total.xml");
								DownloadManager.simpleDownload("http://media.example/ipad/mainInfo/total.xml", total_local_path);
								File file = new File(total_local_path);
								if ((file != null) && (file.exists())) {
									List<MonthTotal> monthList = (List<MonthTotal>) XMLDataParser.parse(file, getHelper(), null);
									if (StringUtil.isNull(monthList) == false) {
										for(MonthTotal smonthTotal : monthList) {
											// Picks the entry whose issue_month equals the
											// requested "yyyy-MM" string; if nothing matches,
											// monthTotal stays null and no further work is done.
											if(selected_month.equals(smonthTotal.getIssue_month())) {
												monthTotal = smonthTotal;
												break;
											}
										}
									}
								}
							}
							// 下载并解析该月的期刊列表
							if (monthTotal != null) {
								String month_local_path = "/sdcard/sdcard_ext/data/com.solderel.nddaily/"+ StringUtil.formatFileName(monthTotal.getUrl());
								DownloadManager.simpleDownload(monthTotal.getUrl(),month_local_path);
								File month_file = new File(month_local_path);
								if ((month_file != null) && (month_file.exists())) {
									// Parsed with the DAO helper and the month; the calendar is
									// then rebuilt on the main thread from initCalendarGrid's
									// database query.
									List<MonthBooks> list = (List<MonthBooks>) XMLDataParser.parse(month_file,getHelper(), monthTotal.getIssue_month());
									Message msg = mainUIHandler.obtainMessage(MSG_TYPE_INIT_CALENDAR);
									msg.obj = selected_month;
									mainUIHandler.sendMessage(msg);
								}
							}
							// Clears the guard so that a later call can start a new download.
							download_thread = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				download_thread.start();
			}
		}
	}
	
	//重新下载当前期刊版本信息
	void redownloadVersion(Date selected_date) {
		// On confirmation, the issue's download status is reset to 0 and saved before it is handed
		// to NDDailyAvtivity by id; this activity then finishes.
		if(selected_date != null) {
			android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);
			alertBuilder.setMessage("\n"
					+ String.format(
							getResources().getString(
									R.string.redownload_confirm),
							DateUtil.formatDate(selected_date,
									DateUtil.SIMPLE_ZH_CN_DATE_FORMATER))
					+ "\n");
			alertBuilder.setPositiveButton(
					getResources().getString(R.string.btn_redownload),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							printf("DialogInterface dialog, int which "
									+ dialog + " , int  " + which);
							try {
								
								MonthBooks monthBooks = getHelper().getMonthBooksDao().queryWhereEqData("issue_date", DateUtil.formatDate(selected_date, DateUtil.DEFAULT_SIMPLE_DATE_PARSE), null, false);
								if(monthBooks != null) {
									monthBooks.setDownLoadStatus(0);
									getHelper().getMonthBooksDao().update(monthBooks);
									Intent intent = new Intent(HistoryDailyActivity.this, NDDailyAvtivity.class);
									intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", monthBooks.getId());
									startActivity(intent);
									finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			alertBuilder.setNegativeButton(
					getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			
			// create alert dialog
			AlertDialog alertDialog = alertBuilder.create();
	 
			// show it
			alertDialog.show();
		}
	}
	//打开已下载期刊版本封面
	void setupNDDailyActivity(Date selected_date) {
		// Opens NDDailyAvtivity for the issue stored under the selected date; nothing happens if
		// no row matches that date.
		if(selected_date != null) {
			try {
				MonthBooks monthBooks = getHelper().getMonthBooksDao().queryWhereEqData("issue_date", DateUtil.formatDate(selected_date, DateUtil.DEFAULT_SIMPLE_DATE_PARSE), null, false);
				if(monthBooks != null) {
					Intent intent = new Intent(HistoryDailyActivity.this, NDDailyAvtivity.class);
					intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", monthBooks.getId());
					startActivity(intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Swaps this screen's layout for the loading layout and runs a timer whose ticks fill the
	 * progress bar; the handler does the actual navigation once the bar is full.
	 */
	void setupMainPageActivity(Date selected_date){
		if(selected_date != null) {
			try {
				final MonthBooks monthBooks = getHelper().getMonthBooksDao().queryWhereEqData("issue_date", DateUtil.formatDate(selected_date, DateUtil.DEFAULT_SIMPLE_DATE_PARSE), null, false);
				if(monthBooks != null) {
					setContentView(R.layout.load_layout);
					this.findViewById(R.id.load_cg_video).setVisibility(View.GONE);
					this.findViewById(R.id.load_loading_layout).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.main_version_text_view)).setText("v" + NDailyApplication.getAppVersionName(this));
					// The TimerTask runs on the timer's own thread, so it only posts messages: no
					// delay, a 100 ms period and 10 progress units per tick.
					progress_timer = new Timer();
					progress_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message msg = mainUIHandler.obtainMessage(MSG_TYPE_UPDATE_PROGRESS);
							msg.arg1 = 10;
							msg.obj = monthBooks;
							mainUIHandler.sendMessage(msg);
							
						}
					}, 0, 100);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Updates the header, the cover and the buttons for monthBooks, or shows the month alone when
	 * monthBooks is null.
	 */
	public void showTips(MonthBooks monthBooks){
		//当前选中日期的月期刊
		Bitmap bitmap = null;
		if (monthBooks != null) {
			// A status below 2 is treated as not yet downloaded, so the cover cannot be clicked. A
			// status of 2 or more enables reading, deleting and cover clicks.
			if (monthBooks.getDownLoadStatus() < 2) {
				//隐藏删除按钮
				his_btn_delete.setVisibility(View.INVISIBLE);
				//隐藏阅读按钮
				his_btn_read.setVisibility(View.GONE);
				//显示下载按钮
				his_btn_download.setVisibility(View.VISIBLE);
				//当期期刊封面不可点击
				his_cover_image.setOnClickListener(null);
			} else {
				//显示删除按钮
				his_btn_delete.setVisibility(View.VISIBLE);
				//显示阅读按钮
				his_btn_read.setVisibility(View.VISIBLE);
				//隐藏下载按钮
				his_btn_download.setVisibility(View.GONE);
				//当期期刊封面可点击
				his_cover_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setupMainPageActivity(selected_date);
					}
				});
			}
			// Syncs selected_date to this issue so that later button clicks act on the issue
			// shown.
			selected_date = DateUtil.parse(monthBooks.getIssue_date(), DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
			String data = DateUtil.formatDate(DateUtil.parse(monthBooks.getIssue_date()), DateUtil.SIMPLE_ZH_CN_DATE_FORMATER);
			Log.e("-----data-------->","--------data----->"+data);
			// The formatted date is split after its fifth character between the month label and
			// the day label.
			String month = data.substring(0, 5);
			String day = data.substring(5, data.length());
			his_cover_month.setText(month);
			his_cover_day.setText(day);
			his_cover_title.setVisibility(View.VISIBLE);
			his_cover_title.setText("本期共"+monthBooks.getPack_size()+"MB");
			// The cover comes from local_path. A missing path or an undecodable file leads to the
			// placeholder and a background download to that same path.
			if(StringUtil.isNull(monthBooks.getLocal_path()) == false) {
				bitmap = BitmapFactory.decodeFile(monthBooks.getLocal_path());
			}
			if(bitmap != null) {
				his_cover_image.setImageBitmap(bitmap);
			} else {
				his_cover_image.setImageResource(R.drawable.cover_loading);
				new Thread() {
					@Override
					public void run() {
						try {
							System.err.println("Download cover small image: "+monthBooks.getUrl()+File.separator+monthBooks.getCover_small());
							DownloadManager.simpleDownload(monthBooks.getUrl()+File.separator+monthBooks.getCover_small(),monthBooks.getLocal_path());
							// Posts only if this issue is still selected, so a slow download
							// cannot replace the cover of an issue the user has since moved to.
							if(DateUtil.parse(monthBooks.getIssue_date(),DateUtil.DEFAULT_SIMPLE_DATE_PARSE).equals(selected_date)) {
								Message msg = mainUIHandler.obtainMessage(MSG_TYPE_DISPLAY_COVER_IMAGE);
								msg.obj = monthBooks;
								mainUIHandler.sendMessage(msg);
							}
						} catch (Exception e) {
						}
					}
				}.start();
			}
		} else {
			his_btn_delete.setVisibility(View.INVISIBLE);
			his_btn_read.setVisibility(View.GONE);
			his_btn_download.setVisibility(View.INVISIBLE);
			// "yyyy年MM月" splits at five characters into "yyyy年" for the month label and "MM月" for
			// the day label.
			String data = DateUtil.formatDate(DateUtil.parse(selected_month, "yyyy-MM"), "yyyy年MM月");
			Log.e("-----data2-------->","--------data2----->"+data);
			String month = data.substring(0, 5);
			String day = data.substring(5, data.length());
			his_cover_month.setText(month);
			his_cover_day.setText(day);
			his_cover_title.setVisibility(View.INVISIBLE);
			his_cover_image.setImageBitmap(null);
		}
	}

	@Override
	public void onBackPressed() {
		try{
			// Back returns to MainPageActivity for the issue this screen was opened with, unless
			// that issue no longer exists or has status -1; otherwise default Back handling
			// applies.
			if (month_book_id > 0) {
				MonthBooks monthBooks = getHelper().getMonthBooksDao().queryForId(month_book_id);
				if (monthBooks != null && monthBooks.getDownLoadStatus() != -1) {
					Intent intent = new Intent(HistoryDailyActivity.this, MainPageActivity.class);
					intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", month_book_id);
					startActivity(intent);
					finish();
					return;
				}
			}
			super.onBackPressed();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// Each background BitmapDrawable is detached from its view and its callback is cleared
			// before its bitmap is recycled, so the view no longer draws a recycled bitmap.
			if (load_root_layout != null) {
				BitmapDrawable bd = (BitmapDrawable)load_root_layout.getBackground();
				load_root_layout.setBackgroundResource(0);
				bd.setCallback(null);
				bd.getBitmap().recycle();
			}
		 if (his_bottom_background != null) {
	        	BitmapDrawable bd = (BitmapDrawable)his_bottom_background.getBackground();
	        	his_bottom_background.setBackgroundResource(0);
				bd.setCallback(null);
				bd.getBitmap().recycle();
			}
		 if (his_cover_image_bg != null) {
	        	BitmapDrawable bd = (BitmapDrawable)his_cover_image_bg.getBackground();
	        	his_cover_image_bg.setBackgroundResource(0);
	        	if (bd != null) {
					bd.setCallback(null);
					bd.getBitmap().recycle();
					
				}
			}
		 if (his_top_layout != null) {
	        	BitmapDrawable bd = (BitmapDrawable)his_top_layout.getBackground();
	        	his_top_layout.setBackgroundResource(0);
	        	if (bd != null) {
	        		bd.setCallback(null);
	        		bd.getBitmap().recycle();
	        		
	        	}
			
	     }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The fields are cleared and garbage collection is requested in finally, so this
			// happens even if a cast or a recycle above throws.
			load_root_layout = null;
			his_bottom_background = null;
			his_cover_image_bg = null;
			his_top_layout = null;
			System.gc();
		}
	}	
}
