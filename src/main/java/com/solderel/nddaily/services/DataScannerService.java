/*
 * Runs as a background service that fetches the newest issue catalogue and starts its downloads,
 * with no user action needed. A start intent, a screen-on event or a Wi-Fi connection starts a
 * worker thread. The thread downloads a total index, then the newest month file from that index,
 * then the newest month entry's small cover, and then its content through the shared business
 * singleton. Progress comes back through a UIHandler, which moves the entry to status 2 and stores
 * today's date once a run is done. The shared fields downloadThread, downloadHandler and
 * monthBooks link these steps and are cleared whenever a step fails.
 */
package com.solderel.nddaily.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.solderel.nddaily.BaseActivity;
import com.solderel.nddaily.NDDailyAvtivity;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.DownloadRecord;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.net.Event;
import com.solderel.nddaily.net.TransferListener;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.util.DateUtil;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataScannerService extends OrmLiteBaseService<DatabaseHelper> {
	public static final String ACTION_NDJH_START_SCANNERSERVICE = "com.solderel.nddaily.action.START_SCANNERSERVICE";
	public static final String ACTION_SCANNER_DATA_COMPLETE = "com.solderel.launcher.plugin.action._EXTRA_SCANNER_TYPE_NDDAILY";

	public static final String EXTRA_CLEAN_CACHED_FLAG = "com.solderel.intent.extra.CLEAN_CACHED_FLAG";
	public static final String EXTRA_SCANNER_DATE = "com.solderel.intent.extra.SCANNER_DATE";
	public static final String EXTRA_SCANNER_FLAG = "com.solderel.intent.extra.SCANNER_INTENT";

	/**
	 * 30,000 ms; used as is for the cache-clean delay and poll, times ten (300,000 ms) for the
	 * scan's first wait, and times two (60,000 ms) for its busy poll.
	 */
	private static final long SCHEDULE_PERIOD = 30 * 1000;
	/**
	 * Entry passed most recently to downloadMonthBooks; the handler re-reads it by id, and the
	 * Wi-Fi branch checks its status.
	 */
	private MonthBooks monthBooks;
	static {
		OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
			@Override
			public OrmLiteSqliteOpenHelper getHelper(Context context) {
				return new DatabaseHelper(context);
			}
		});
	}

	/**
	 * Handles messages on the handler that scan and download threads pass to the business layer;
	 * any exception inside is swallowed.
	 */
	public class UIHandler extends Handler {

		@Override
		public void dispatchMessage(Message msg) {
			try {
				if (NDDailyAvtivity.UIHandler.MSG_TYPE_UPDATE_COVER_PROGRESS == msg.what) {
					try {
						printf("MSG_TYPE_UPDATE_COVER_PROGRESS: "
								+ (msg.arg1) + " arg2: " + (msg.arg2));
						// Equal, positive counts mean the cover step has finished, e.g. arg1 =
						// arg2 = 12. The row is re-read from the database, set to status 2 and
						// passed back to downloadMonthBooks, which then takes its content branch.
						if ((msg.arg1 == msg.arg2) && msg.arg1 > 0) {
							MonthBooks newMonthBooks = getHelper()
									.getMonthBooksDao().queryForId(
											monthBooks.getId());
							newMonthBooks.setDownLoadStatus(2);
							getHelper().getMonthBooksDao()
									.update(newMonthBooks);
							downloadMonthBooks(newMonthBooks);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (msg.what == 1) {
					printf("download_hander finish close ");
					BaseActivity
							.storeSharedPreferences(
									DataScannerService.this,
									"_SHARED_PREFERENCE_CHECKING_DATE",
									DateUtil.formatDate(new Date(),
											DateUtil.DEFAULT_SIMPLE_DATE_PARSE));
					downloadHandler = null;
				} else if (msg.what == NDDailyAvtivity.UIHandler.MSG_TYPE_NETWORK_INVALID) {
					downloadHandler = null;
				}
			} catch (Exception e) {

			}
		}
	};
	/**
	 * Replaced by a new UIHandler each time a worker thread is created, and set to null when a run
	 * ends.
	 */
	private UIHandler downloadHandler;

	/**
	 * A single receiver handles both filters registered in onCreate, telling them apart by action.
	 */
	public final BroadcastReceiver mSystemEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				printf("DataScannerService.BroadcastReceiver=" + action);
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					SharedPreferences prefs = context.getSharedPreferences(
							"_NDDAILY_SHARED_PREFERENCE",
							Context.MODE_PRIVATE);
					String last_complete_date = prefs
							.getString(
									"_SHARED_PREFERENCE_CHECKING_DATE",
									null);
					printf("DataScannerService.last_complete_date: "
							+ last_complete_date);
					// Scans again only if no finished-run date is stored or it differs from
					// today's date in the same format.
					if (StringUtil.isNull(last_complete_date)
							|| !DateUtil.formatDate(new Date(),
									DateUtil.DEFAULT_SIMPLE_DATE_PARSE).equals(
									last_complete_date)) {
						scannerNewVersion(true, null);
					}
				} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION
						.equals(action)) {
					NetworkInfo networkInfo = (NetworkInfo) intent
							.getExtras().getParcelable(
									WifiManager.EXTRA_NETWORK_INFO);
					printf(" WifiManager.NETWORK_STATE_CHANGED_ACTION: "
							+ networkInfo.getState());
					// Rescans on connect only when an entry was already handed to
					// downloadMonthBooks and it is not at status 3; a null monthBooks means no
					// scan.
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						if (monthBooks != null
								&& monthBooks.getDownLoadStatus() != 3) {
							scannerNewVersion(true, null);
						}
					}
				}
			} catch (Exception e) {
				Log.i("Output:", e.toString());
			}

		}
	};

	/**
	 * Target path of the month XML download, set in loadingNewestVersions.
	 */
	private String month_local_path;

	private MonthTotal monthTotal;

	/**
	 * Catalogue parsed from the total XML; the last element is taken as the newest month.
	 */
	private List<MonthTotal> monthList;

	/**
	 * At most one worker at a time; a null value is what allows scannerNewVersion to start a new
	 * one.
	 */
	private Thread downloadThread;

	private String total_local_path;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			printf(" DataScannerService.onCreate");
			NDDailyBusiness.getInstance().initContext(getHelper());
			registerSystemEventReceiver();
		} catch (Exception e) {
		}
	}

	/**
	 * Registers one receiver under two filters, so onReceive handles both Wi-Fi state changes and
	 * screen-on.
	 */
	void registerSystemEventReceiver() {
		IntentFilter wifi_filter = new IntentFilter();
		wifi_filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mSystemEventReceiver, wifi_filter);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mSystemEventReceiver, filter);
	}

	/**
	 * Each extra is read in its own try block, so a missing bundle only leaves that value at its
	 * default. Cache cleaning and the next alarm are scheduled even when the scan call fails.
	 */
	@Override
	public void onStart(Intent intent, final int startId) {
		super.onStart(intent, startId);
		printf(" DataScannerService.onStart, Intent: " + intent + " startID: "
				+ startId);
		if (intent != null) {
			try {
				if (ACTION_NDJH_START_SCANNERSERVICE.equals(intent.getAction())) {
					String date = null;
					try {
						Bundle bundle = intent.getExtras();
						date = bundle.getString(EXTRA_SCANNER_DATE);
					} catch (Exception e) {

					}
					boolean clean_cached_flag = false;
					try {
						Bundle bundle = intent.getExtras();
						clean_cached_flag = bundle.getBoolean(
								EXTRA_CLEAN_CACHED_FLAG, false);
					} catch (Exception e) {

					}
					try {
						Bundle bundle = intent.getExtras();
						boolean scanner_flag = bundle.getBoolean(
								EXTRA_SCANNER_FLAG, false);
						scannerNewVersion(scanner_flag, date);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (clean_cached_flag) {
						scheduleOffLineDatas();
					}
					// Passes a fresh Date, because scheduleAlarm changes the Date it is given.
					scheduleAlarm(new Date());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created once and never reset, so the clean task is scheduled at most once for the life of
	 * the service.
	 */
	Timer offLineTimer;

	@SuppressWarnings("unchecked")
	void scheduleOffLineDatas() {
		try {
			printf("Begin scheduleOffLineDatas");
			if (offLineTimer == null) {
				offLineTimer = new Timer();
				printf("Schedule OffLineDatas delayed 30s ");
				offLineTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						try {
							// Waits in 30-second steps until the business layer is idle, so cached
							// rows are not deleted during a download.
							while (NDDailyBusiness.getInstance().isRunning()) {
								Thread.sleep(SCHEDULE_PERIOD);
							}
							// clean cached datas
							SharedPreferences prefs = getSharedPreferences(
									"_NDDAILY_SHARED_PREFERENCE",
									Context.MODE_PRIVATE);
							int clean_cached_period = prefs.getInt(
									"_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD",
									0);
							// A period of 0, which is also the default when unset, turns cleaning
							// off.
							if (clean_cached_period > 0) {
								// Calendar is lenient, so the day rolls back across months: with a
								// period of 7 on the 3rd, the cutoff is 7 days earlier in the
								// prior month.
								Calendar calendar = Calendar.getInstance();
								calendar.set(Calendar.DATE,
										calendar.get(Calendar.DATE)
												- clean_cached_period);
								// Selects entries issued on or before the cutoff that have a
								// download status above 0, so entries never downloaded stay in
								// place.
								PreparedQuery<MonthBooks> pq = getHelper()
										.getMonthBooksDao().queryBuilder()
										.where()
										.le("issue_date",
												DateUtil.formatDate(
														calendar.getTime(),
														DateUtil.DEFAULT_SIMPLE_DATE_PARSE))
										.and().gt("downLoadStatus",
												0).prepare();
								List<MonthBooks> dels = getHelper()
										.getMonthBooksDao().query(pq);
								if (!StringUtil.isNull(dels)) {
									int size = dels.size();
									for (int i = 0; i < size; i++) {
										printf("Begin delete version with date: "
												+ dels.get(i).getIssue_date());
										// Removes both the stored versions and the download
										// record, which is found by the entry's key.
										NDDailyBusiness.getInstance()
												.deleteVersions(dels.get(i));
										NDDailyBusiness.getInstance()
												.deleteDownloadRecord(
														dels.get(i)
																.getKey());
									}
								}
							}
							printf("Schedule OffLineDatas end ");
						} catch (Exception e) {
						}
					}
				}, SCHEDULE_PERIOD);
			}
			printf("ScheduleOffLineDatas end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes the most recent download record whose down_type is positive, on the same single
	 * worker slot that scannerNewVersion uses.
	 */
	@SuppressWarnings("unchecked")
	void scannerExistentTask() {
		try {
			PreparedQuery<DownloadRecord> pq = getHelper()
					.getDownloadRecordDao().queryBuilder().where()
					.gt("down_type", 0)
					.prepare();
			List<DownloadRecord> download_record = getHelper()
					.getDownloadRecordDao().query(pq);
			if (!StringUtil.isNull(download_record)) {
				// Sorts by download date in descending order, so index 0 is the most recent
				// record.
				Collections.sort(download_record,
						new Comparator<DownloadRecord>() {

							@Override
							public int compare(DownloadRecord object1,
									DownloadRecord object2) {
								return object2.getDownload_date().compareTo(
										object1.getDownload_date());
							}

						});
				final DownloadRecord downloadRecord = download_record.get(0);
				if (downloadRecord.getDown_type() > 0) {
					// A thread still set while the business layer reports not running counts as
					// stale: it is interrupted and dropped so that a new one can start.
					if (downloadThread != null
							&& !NDDailyBusiness.getInstance().isRunning()) {
						downloadThread.interrupt();
						downloadThread = null;
					}
					if (downloadThread == null) {
						downloadHandler = new UIHandler();
						downloadThread = new Thread() {
							public void run() {
								try {
									NDDailyBusiness
											.getInstance()
											.resumeDownloadThread(
													downloadHandler,
													downloadRecord
															.getDownload_date());
								} catch (Exception e) {
									e.printStackTrace();
									downloadThread = null;
								}
							}

							public void interrupt() {
								NDDailyBusiness.getInstance()
										.interruptProgress();
								super.interrupt();
							}
						};
						downloadThread.start();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * With the flag set, starts a scan thread when none is live; with it clear, stops the current
	 * thread for a matching date key or, when the date is empty, without any check.
	 */
	void scannerNewVersion(boolean scanner_flag, String date) {
		if (scanner_flag) {
			if (downloadThread != null
					&& !NDDailyBusiness.getInstance().isRunning()) {
				downloadThread.interrupt();
				downloadThread = null;
			}
			if (downloadThread == null) {
				downloadHandler = new UIHandler();
				downloadThread = new Thread() {
					public void run() {
						try {
							printf("Checking thread sleep 30 seconds !");
							// Waits 300,000 ms, then polls every 60,000 ms until the business
							// layer is idle before it checks for a new version.
							Thread.sleep(SCHEDULE_PERIOD * 10);
							while (NDDailyBusiness.getInstance().isRunning()) {
								Thread.sleep(SCHEDULE_PERIOD * 2);
							}
							checkLatestVersion();
						} catch (Exception e) {
							e.printStackTrace();
							// Clears the field only if it still points to this thread, so it does
							// not drop a newer worker that replaced this one.
							if (downloadThread == this) {
								downloadThread = null;
							}
						}
					}

					public void interrupt() {
						NDDailyBusiness.getInstance().interruptProgress();
						super.interrupt();
					};
				};
				downloadThread.start();
			}
		} else {
			// Stops the thread when the given date equals the key of the entry being downloaded,
			// or for any null or empty date.
			if (downloadThread != null
					&& ((monthBooks != null && monthBooks.getKey().equals(date)) || StringUtil
							.isNull(date))) {
				downloadThread.interrupt();
				downloadThread = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Moves the given Date to the next day at 08:00 in hour-of-day terms, keeping its minutes and
	 * seconds (14:25 becomes 08:25 the next day). It then sets a wake-up alarm that broadcasts to
	 * BootReceiver.
	 */
	void scheduleAlarm(Date currentDate) {
		Calendar c = Calendar.getInstance();
		currentDate.setDate(currentDate.getDate() + 1);
		currentDate.setHours(8);
		c.setTime(currentDate);
		Intent intent = new Intent(this, BootReceiver.class);
		// Request code 0 and the same intent give an equal PendingIntent each time, so
		// AlarmManager.set replaces the earlier alarm rather than adding another.
		PendingIntent pi = PendingIntent
				.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); // 触发服务的起始时间
	}

	/**
	 * Acts only on completion; a missing file ends the run by clearing the worker slot.
	 */
	private TransferListener downloadTotalListener = new TransferListener() {
		public void handleProgress(final String transferredURL,
				final float progress) {

		};

		@SuppressWarnings("unchecked")
		public void handleEvent(final Event event) {
			if (event.getTransferStatus() == Event.TRANSFER_STATUS_COMPLETED) {
				printf("Background checking downloadTotalListener.TransferStatus: "
						+ event.getTransferStatus()
						+ " ,progress: "
						+ event.getProgress());
				File file = new File(total_local_path);
				if (file != null && file.exists()) {
					monthList = (List<MonthTotal>) XMLDataParser.parse(file,
							getHelper(), null);
					loadingNewestVersions(monthList);
				} else {
					downloadThread = null;
				}
			}
		}
	};

	/**
	 * First network step of a scan: downloads the total index, and downloadTotalListener continues
	 * the chain once it is done. A failure while starting the task frees the worker slot.
	 */
	private void checkLatestVersion() {
		try {
			printf("Checking version begin");
			total_local_path = "/sdcard/sdcard_ext/data/com.solderel.nddaily/"
					+ java.io.File.separator
					+ StringUtil
							.formatFileName("http://media.example/ipad/mainInfo/total.xml");
			DownloadManager.createDownloadTask(
					"http://media.example/ipad/mainInfo/total.xml",
					1, total_local_path,
					downloadTotalListener);
		} catch (Exception e) {
			downloadThread = null;
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadingNewestVersions(List<MonthTotal> monthList) {
		try {
			if (!StringUtil.isNull(monthList)) {
				monthTotal = monthList.get(monthList.size() - 1);
			} else {
				monthTotal = (MonthTotal) getHelper().getMonthTotalDao()
						.queryOrderData(
								new String[] { "issue_month" },
								new Boolean[] { false });
			}
			month_local_path = "/sdcard/sdcard_ext/data/com.solderel.nddaily/"
					+ StringUtil.formatFileName(monthTotal.getUrl());
			// Stores the path on the object because monthTotalListener reads the file location
			// back from monthTotal.
			monthTotal.setMonth_xml_path(month_local_path);
			DownloadManager.createDownloadTask(monthTotal.getUrl(),
					1, month_local_path,
					monthTotalListener);
		} catch (Exception e) {
			downloadThread = null;
			e.printStackTrace();
		}
	}

	/**
	 * Parses the month file for monthTotal's issue month and picks the last entry, or the latest
	 * stored entry if the parse yields none.
	 */
	private TransferListener monthTotalListener = new TransferListener() {
		public void handleProgress(final String transferredURL,
				final float progress) {
			printf(" url: " + transferredURL + " progress: " + progress);
		}

		@SuppressWarnings("unchecked")
		public void handleEvent(final Event event) {
			try {
				printf(this + "NewestVersionListener.TransferStatus:\t"
						+ event.getTransferStatus() + " and progress: "
						+ event.getProgress());
				if ((Event.TRANSFER_STATUS_COMPLETED == event.getTransferStatus())) {
					File file = new File(monthTotal.getMonth_xml_path());
					if (file != null && file.exists()) {
						List<MonthBooks> monthList = (List<MonthBooks>) XMLDataParser
								.parse(file, getHelper(),
										monthTotal.getIssue_month());
						MonthBooks downloadMonthBooks = null;
						if (!StringUtil.isNull(monthList)) {
							downloadMonthBooks = monthList.get(monthList.size() - 1);
						} else {
							downloadMonthBooks = loadNewestIssueDaily(null);
						}
						printf("downloadMonthBooks: "
								+ downloadMonthBooks
								+ "  status: "
								+ (downloadMonthBooks != null ? downloadMonthBooks
										.getDownLoadStatus() : null));
						// Entries at status 3 end the run here; all other cases clear
						// downloadThread so a later trigger can start over.
						if (downloadMonthBooks != null
								&& downloadMonthBooks.getDownLoadStatus() != 3) {
							downloadMonthBooks(downloadMonthBooks);
						} else {
							downloadThread = null;
						}
					} else {
						downloadThread = null;
					}
				}
			} catch (Exception e) {
				downloadThread = null;
				e.printStackTrace();
			}
		}
	};

	/**
	 * Branches on status: at 1 or below it downloads the small cover, saves the local path and
	 * resumes the book download; at 2 it broadcasts completion and starts the content download. At
	 * 3 or above it only records the entry.
	 */
	public void downloadMonthBooks(MonthBooks monthBooks) {
		try {
			this.monthBooks = monthBooks;
			printf("DownloadMonthBooks.STATUS_COMPLETED: "
					+ monthBooks.getDownLoadStatus() + " download_hander: "
					+ downloadHandler);
			NDDailyBusiness.getInstance().initContext(getHelper());
			if (1 >= monthBooks.getDownLoadStatus()) {
				printf("DownloadManager.simpleDownload begin");
				// The cover's relative path is key/cover_small under the data directory, and it is
				// checked before any file is written.
				monthBooks.setLocal_path(resolveLocalPath(
						"/sdcard/sdcard_ext/data/com.solderel.nddaily/",
						monthBooks.getKey()
						+ File.separator
						+ monthBooks.getCover_small()));
				DownloadManager.simpleDownload(monthBooks.getUrl()
						+ java.io.File.separator + monthBooks.getCover_small(),
						monthBooks.getLocal_path());
				getHelper().getMonthBooksDao().update(monthBooks);

				printf("DownloadManager.simpleDownload end");
				NDDailyBusiness.getInstance().resumeDownloadMonthBook(
						monthBooks, downloadHandler);
			} else if (2 >= monthBooks.getDownLoadStatus()) {
				sendCompleteAction();
				NDDailyBusiness.getInstance().downloadMonthBookContent(
						monthBooks.getKey(), downloadHandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds canonical forms of both paths and requires the target to lie strictly under the base:
	 * a relative path with ".." that leaves the base throws IOException. It returns the plain
	 * concatenation, not the canonical form.
	 */
	private static String resolveLocalPath(String baseDir, String relative)
			throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, relative).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Local path outside of " + base + ": "
					+ relative);
		}
		return baseDir + relative;
	}

	/**
	 * Uses today's date as the lower bound, so it picks the latest issue dated today or later.
	 */
	MonthBooks loadNewestIssueDaily() {
		String local_date = DateUtil.formatDate(new Date(),
				DateUtil.DEFAULT_SIMPLE_DATE_PARSE);
		return loadNewestIssueDaily(local_date);
	}

	/**
	 * With a null or empty date there is no filter, so the latest issue overall is returned. The
	 * result is null when nothing matches or the query fails.
	 */
	MonthBooks loadNewestIssueDaily(String local_date) {
		MonthBooks monthBooks = null;
		try {
			printf("从数据库加载最新数据...");

			QueryBuilder<MonthBooks, Integer> qb = getHelper()
					.getMonthBooksDao().queryBuilder();
			// 构造查询参数
			if (!StringUtil.isNull(local_date)) {
				// 最新一期数据
				qb.where().ge("issue_date", local_date);
			}
			// Sorts in descending order, so index 0 holds the greatest issue_date.
			qb.orderBy("issue_date", false);
			@SuppressWarnings("unchecked")
			List<MonthBooks> monthList = getHelper().getMonthBooksDao().query(
					qb.prepare());
			if (!StringUtil.isNull(monthList)) {
				monthBooks = monthList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			monthBooks = null;
		}
		return monthBooks;
	}

	/**
	 * Broadcasts that data is ready, with no extras attached.
	 */
	void sendCompleteAction() {
		Intent intent = new Intent(ACTION_SCANNER_DATA_COMPLETE);
		sendBroadcast(intent);
	}

	/**
	 * Interrupts the worker, which also stops business progress through its overridden interrupt,
	 * and then stops progress directly as well.
	 */
	@Override
	public void onDestroy() {
		printf("DataScannerService.onDestory");
		super.onDestroy();

		try {
			if (downloadThread != null) {
				downloadThread.interrupt();
				downloadThread = null;
			}
			NDDailyBusiness.getInstance().interruptProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		NDDailyBusiness.getInstance().interruptProgress();
	}

	/**
	 * Logs every message at warning level, tagged with the runtime class.
	 */
	public void printf(final String str) {
		Log.w("NDDaily." + String.valueOf(this.getClass()), "###---| "
				+ str + " |---");
	}

}
