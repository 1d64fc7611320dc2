/*
 * Holds process-wide state for the app: a static handle to the running Application, screen and
 * cache settings read from shared preferences, a soft-referenced registry of open activities, and
 * one lazily built HttpClient. onCreate sets the instance, runs initContext, then loads the
 * cache-clean period, so static readers see null or default values before onCreate has run. On the
 * first run, detected by a missing init flag, it schedules a wake-up broadcast to BootReceiver and
 * writes default preferences. exitApplication finishes the recorded activities and kills the
 * process, while onLowMemory and onTerminate drop the shared HTTP client so the next getHttpClient
 * call builds a fresh one.
 */
package com.solderel.nddaily;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.services.BootReceiver;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NDailyApplication extends Application {

  /**
   * Set only in onCreate; getInstance returns null until the system has created the Application.
   */
  private static NDailyApplication instance = null;

  public static GoogleAnalyticsTracker tracker;

  /**
   * the full screen width of the current device
   */
  public static int FULL_SCREEN_WIDTH = 1024;

  public static int FULL_SCREEN_HEIGHT = 768;

  /**
   * Fixed copies of the starting 1024 by 768 size, kept final while FULL_SCREEN_WIDTH and
   * FULL_SCREEN_HEIGHT stay assignable.
   */
  public static final int DEFAULT_FULL_SCREEN_WIDTH = 1024;

  public static final int DEFAULT_FULL_SCREEN_HEIGHT = 768;

  public static float DENSITY = 1.0f;

  public static float DEFAULT_WIDTH_HEIGHT_SCALE = 1.34f;

  /**
   * for the horizontal orientation
   */
  public static int ORIENTATION_TYPE = 2;

  /**
   * Labels loaded from the select_dialog_cached_period string array in onCreate; cached_periods is
   * sized to match, but its elements are left null there.
   */
  public static String[] cached_period_arrays;

  public static Integer[] cached_periods;

  /**
   * clean the cached data in phone sdcard after the specified days
   */
  public static int clean_cached_period;

  public static boolean init_config_flag = false;

  public static boolean version_checked_flag = false;

  /**
   * set the update with tips switcher.
   */
  public static boolean TIPS_FLAG = true;
  public static boolean CHECKING_VERSION_FLAG = false;

  /**
   * Shared across threads through a ThreadSafeClientConnManager; created on demand by
   * getHttpClient and set back to null by shutdownHttpClient.
   */
  private static HttpClient httpClient;

  private Map<String, Integer> sectionMap = new HashMap<String, Integer>(16);

  /**
   * Only the keys matter, since every value put here is null. Each recordActivity call wraps the
   * activity in a new SoftReference, and SoftReference compares by identity, so recording the same
   * activity twice yields two entries.
   */
  private Map<SoftReference<Activity>, String> activityMap = new HashMap<SoftReference<Activity>, String>();

  /**
   * record the all open activitys, add all close button to exit application
   *
   * @param act
   */
  public void recordActivity(Activity act) {
    // An activity that is already finishing is not recorded.
    if (!act.isFinishing()) {
      SoftReference<Activity> soft_activity = new SoftReference<Activity>(act);
      activityMap.put(soft_activity, null);
    }
  }

  public void removeActivity(Activity act) {
  }

  /**
   * exit the whole application
   */
  public void exitApplication() {
    try {
      System.out.println(" exitApplication " + activityMap);
      if (activityMap != null && activityMap.size() > 0) {
        for (SoftReference<Activity> act : activityMap.keySet()) {
          // Entries whose activity the collector has already reclaimed return null from get() and
          // are skipped.
          if (act != null && act.get() != null) {
            System.out.println("exitApplication: " + act.get().getClass() + " act: " + act);
            act.get().finish();
            // Clearing after finish means this entry no longer reaches the activity even before
            // the map is replaced.
            act.clear();
          }
        }
      }
      // The registry is emptied before the business layer's work is interrupted and the process is
      // killed.
      activityMap = new HashMap<SoftReference<Activity>, String>();
      NDDailyBusiness.getInstance().interruptProgress();
      int nPid = android.os.Process.myPid();
      android.os.Process.killProcess(nPid);
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      System.gc();
      System.gc();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    System.out.println("NDailyApplication.onCreate");
    instance = this;
    tracker = GoogleAnalyticsTracker.getInstance();
    initContext();
    // The guard keeps these statics from being reloaded once set, as they live as long as the
    // process.
    if (cached_period_arrays == null) {
      // init the cached period arrays.
      cached_period_arrays = getResources().getStringArray(R.array.select_dialog_cached_period);
      // The default of 7 matches the value initContext writes on the first run, and initContext
      // has already run at this point.
      clean_cached_period = getSharedPreferences("_NDDAILY_SHARED_PREFERENCE",
          MODE_PRIVATE).getInt("_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", 7);
      cached_periods = new Integer[cached_period_arrays.length];
    }
  }

  /**
   * Moves the given Date to the next day at hour 8, keeping its minutes and seconds, then sets a
   * one-shot RTC_WAKEUP alarm that broadcasts to BootReceiver. Example: a time of 14:25:10 becomes
   * 08:25:10 on the following day, and a day past month end rolls into the next month because Date
   * normalizes its fields. The caller's Date object is changed in place.
   */
  void scheduleAlarm(Date currentDate) {
    //设置任务在指定时间执行
    Calendar c = Calendar. getInstance();
    currentDate. setDate(currentDate.getDate() + 1);
    currentDate.setHours(8);
    c.setTime(currentDate);

    Intent intent = new Intent(this, BootReceiver. class);
    PendingIntent pi = PendingIntent. getBroadcast(this, 0, intent, 0);
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    //updates the currently set alarm for this alarm type
    am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
  }

  /**
   * init the context for the application
   */
  private void initContext() {
    Bitmap loadingBitmap = null;
    boolean recycle = false;
    try {
      SharedPreferences config = getSharedPreferences("_NDDAILY_SHARED_PREFERENCE",
          MODE_PRIVATE);
      // The tips switch defaults to true when never stored, the same value the first-run block
      // writes.
      TIPS_FLAG = config.getBoolean("_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG", true); // tips

      config.getString("_SHARED_PREFERENCE_LATEST_CHECKING_DATE", null);
      // A missing init flag means first launch; once it is stored as true, the first-run block is
      // skipped.
      boolean init_flag = config.getBoolean("_SHARED_PREFERENCE_INIT_CONTEXT_FLAG", false);
      // init the img root path on sdcard
      File root_path = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily/");
      if (!root_path.exists()) {
        // mkdirs also creates any missing parent directories of the path.
        root_path.mkdirs();
      }
      // disabled system gallary scan
      File no_media = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily/", ".nomedia");
      if (!no_media.exists()) {
        // A card that can't take the folder doesn't stop the first-run setup below.
        try {
          no_media.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // First launch: schedule the next-morning alarm and store the defaults (clean period 7, init
      // flag true, tips true) through BaseActivity.storeSharedPreferences.
      if (!init_flag) {
        // init the clean cached auto start daily background.
        scheduleAlarm(new Date());
        BaseActivity.storeSharedPreferences(this, "_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD",
                7);
        BaseActivity.storeSharedPreferences(this, "_SHARED_PREFERENCE_INIT_CONTEXT_FLAG",
            true);
        BaseActivity.storeSharedPreferences(this, "_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG",
            true);
      }
    } catch (Exception e) {
    } catch (OutOfMemoryError ome) {
      // Any Exception above is dropped without a trace and an out-of-memory error is only printed;
      // either way onCreate goes on with the values set so far.
      ome.printStackTrace();
    } finally {
      if (recycle) {
        loadingBitmap.recycle();
      }
    }
  }

  public static NDailyApplication getInstance() {
    return instance;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    //clear httpclient
    shutdownHttpClient();
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    NDDailyBusiness.getInstance().interruptProgress();
    //clear httpclient
    shutdownHttpClient();
  }

  //get app level httpClient
  public static HttpClient getHttpClient() {
    // Builds the client on first use, or again after shutdownHttpClient has cleared it.
    if (httpClient == null) {
      httpClient = createHttpClient();
    }
    return httpClient;
  }

  private static HttpClient createHttpClient() {
    // HTTP/1.1 with ISO-8859-1 as the default content charset and Expect: 100-continue enabled;
    // plain http goes to port 80 and https to 443 through the default SSL socket factory, and the
    // thread-safe manager pools connections so one client can serve several threads.
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
    HttpProtocolParams.setUseExpectContinue(params, true);
    SchemeRegistry schReg = new SchemeRegistry();
    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
    return new DefaultHttpClient(conMgr, params);
  }

  //shutdown httpclient
  public static void shutdownHttpClient() {
    // Shutting down the manager closes its pooled connections; nulling the field makes
    // getHttpClient build a new client instead of returning the closed one.
    if (httpClient != null && httpClient.getConnectionManager() != null) {
      httpClient.getConnectionManager().shutdown();
      httpClient = null;
    }
  }

  private static String current_version_name;

  /**
   * get the current install version name, also refer the app manifest xml versionName attr.
   * @param context
   * @return
   */
  public static String getAppVersionName(Context context) {
    // Cached after the first successful lookup; if the lookup throws, null is returned and the
    // next call tries again.
    if (current_version_name == null) {
      try {
        PackageManager pm = context.getPackageManager();
        // Flags 0 requests no extra package details; only versionName is read.
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        current_version_name = pi.versionName;
      } catch (Exception e) {
        Log.e("VersionInfo", "Exception", e);
      }
    }
    return current_version_name;
  }

  public void setSectionMap(Map<String, Integer> sectionMap) {
    // Swaps the map object, so callers holding the earlier map from getSectionMap keep the old
    // object.
    this.sectionMap = sectionMap;
  }

  public Map<String, Integer> getSectionMap() {
    return sectionMap;
  }
}
