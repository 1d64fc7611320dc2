/*
 * Serves as the base for the app's screens, tying each one to the OrmLite DatabaseHelper, the
 * application's activity list, analytics sessions and shared screen settings. onCreate records the
 * activity, starts a tracker session, passes the helper to NDDailyBusiness and, once per process,
 * measures the screen into static NDailyApplication fields; onDestroy and finish undo this. A
 * single reusable progress Toast is driven by messages to download_content_handler, which calls
 * updateProgressTips. A Timer then re-shows the Toast every three seconds until
 * dismissProgressTips cancels both. isActiveStatus gates every progress update.
 */
package com.solderel.nddaily;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.util.DeviceUtils;
import com.solderel.nddaily.util.FileUtils;
import com.solderel.nddaily.util.ImageUtil;
import com.velririx.android.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Activity的基类，写公共方法和属性<br>
 * 1.实现了Toast的封装<br>
 * 2.简单的Log输出封装<p>
 */
public abstract class BaseActivity extends OrmLiteBaseActivity<DatabaseHelper> {
			
	static{
		//指定OrmLite的实现类
		OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
			@Override
			public OrmLiteSqliteOpenHelper getHelper(Context context) {
				// The factory is installed in a static block, so it is in place before any
				// subclass's onCreate asks OrmLite for its helper.
				return new DatabaseHelper(context);
			}
		});
	}
	
	public static final String INTENT_ARGUMENT_MONTH_BOOKS_ID 	= "_INTENT_ARGUMENT_MONTH_BOOKS_ID";
	public static final String INTENT_ARGUMENT_BOOK_PAGE_ID 		= "_INTENT_ARGUMENT_BOOK_PAGE_ID";
	private Timer toast_timer;
	
	/**
	 * Non-null while a progress tip is active, which changes how showToastMessage behaves. It is
	 * volatile because the Timer thread reads it while the main thread may set it to null.
	 */
	private volatile Toast tips_msg;
	/**
	 * True from onCreate or onResume until onPause or onDestroy. When it is false,
	 * updateProgressTips, the timer task and showToastMessage dismiss the progress tip instead of
	 * showing it.
	 */
	private boolean isActiveStatus = false;
	protected boolean isRecycle;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        printf("=========onCreate===========" + getClass());
        
    	((NDailyApplication)getApplication()).recordActivity(this);
        
        NDailyApplication.tracker.startNewSession("UA-XXXXXXXX-X", this);
        NDDailyBusiness.getInstance().initContext(getHelper());
		// The static flag makes screen measurement run once per process rather than once per
		// activity. onConfigurationChanged calls _initConfiguration again to refresh the values.
		if(!NDailyApplication.init_config_flag){
			_initConfiguration();
			NDailyApplication.init_config_flag = true;
		}
		
		isActiveStatus = true;
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isActiveStatus = false;
		// Dismissing here stops the repeating Timer, so the tip does not keep reappearing after
		// this screen leaves the foreground.
		dismissProgressTips();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		printf("=========onResume===========" + getClass());
		
		isActiveStatus = true;
	}
	
	/**
	 * 注册SDCard状态变化的广播接收器
	 */
	protected void registerReceiverByHandler(){
		 IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED); 
		 intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED); 
		 intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED); 
		 intentFilter.addAction(Intent.ACTION_MEDIA_SHARED); 
		 intentFilter.addAction(Intent.ACTION_MEDIA_EJECT); //安全移除SDCard时发送
		 intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL); 
		 intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		 intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		 // Media broadcasts carry a file: data URI, so without this scheme the filter would match
		 // none of them.
		 intentFilter.addDataScheme("file"); 
		 //注册一个intent的接收器。
		 registerReceiver(sdcardStateReceiver, intentFilter);
	}
	
	/**
	 * 检查存储卡
	 */
	protected boolean checkSDCardAvailable(){
		
		// When storage is not mounted, this shows a dialog whose only button finishes the
		// activity, and returns false at once. True means storage is mounted and no dialog is
		// shown.
		if (!isSDCardAvailable()) {
			
			AlertDialog.Builder b = new AlertDialog.Builder(this)
			.setTitle("错误").setMessage("没有检测到存储卡或存储卡不可用,程序将退出！");
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).create();
			b.show();
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 广播接收者 动态监测SDCard状态
	 */
	private BroadcastReceiver sdcardStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			try {
				// Only the task's root activity reacts to an eject, so stacked screens that also
				// registered this receiver do not each show a dialog. Scanner-finished is matched
				// but not acted on.
				if (BaseActivity.this.isTaskRoot() && Intent.ACTION_MEDIA_EJECT.equals(action)) { // SDCard
					checkSDCardAvailable();	
				} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
					// 暂不处理
				}
			} catch (Exception e) {
				Log.i("Output:", e.toString());
			}
		}
	};
	
	public static boolean isSDCardAvailable(){
		// The state string is compared exactly, so a read-only mount counts as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
    protected void onDestroy() {
    	try {
	    	printf("=========onDestroy===========" + getClass());
	    	((NDailyApplication)getApplication()).removeActivity(this);
	    	NDailyApplication.tracker.stopSession();
			// super.onDestroy runs inside the try, so an exception from the application or tracker
			// calls above skips it and is swallowed. isActiveStatus is cleared after the try
			// either way.
			super.onDestroy();
		} catch (Exception e) {
		}
		isActiveStatus = false;
    }
    
    private View createProgressView(){
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundResource(R.drawable.tips_progress_bg);
		layout.setGravity(Gravity.RIGHT);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView text = new TextView(this);
		text.setText("\t\t\t\t\t");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(25, 0, 5, 0);
		text.setLayoutParams(layoutParams);
		layout.addView(text);
		
		return layout;
    }
    
    private View createTipsView() {
    	LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.RIGHT);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView text = new TextView(this);
		text.setText("\t\t\t\t\t");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(25, 0, 5, 0);
		text.setLayoutParams(layoutParams);
		layout.addView(text);
		
		return layout;
	}
    
    public View getTipsProgressView(){
    	// Created lazily with a custom layout. Its child 0 is the TextView that updateProgressTips
    	// and showToastMessage cast and rewrite, replacing the placeholder tabs.
    	if(tips_msg == null){
    		tips_msg = Toast.makeText(this,"", Toast.LENGTH_LONG);  			
    		tips_msg.setView(createProgressView());
    		tips_msg.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
    		
		}
    	return tips_msg.getView();
    }
    
    private void updateProgressTips(String content) {
    	try {
			if (isFinishing() || !isActiveStatus) {
				dismissProgressTips();
				return;
			}

			((TextView)((LinearLayout)getTipsProgressView()).getChildAt(0)).setText(content);
			if (tips_msg != null) {
				tips_msg.show();
			}
			// Only one Timer is made per progress session. It starts at delay 0 and re-shows the
			// Toast every 3000 ms. dismissProgressTips cancels the Timer and nulls the field, so
			// the next update starts a new one.
			if (toast_timer == null) {
				toast_timer = new Timer();
				
				toast_timer.schedule(new TimerTask() {
					public void run() {
						// Runs on the Timer thread. If the activity is finishing or inactive, the
						// task tears the tip down itself, which also stops this timer.
						if (isFinishing() || !isActiveStatus) {
							dismissProgressTips();
							return;
						}
						
						// Read once, since the main thread may clear the field at any moment.
						Toast tips = tips_msg;
						if (tips != null) {
							tips.show();
						}
					}
				}, 0, 3000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public void showToastMessage(String content){
    	showToastMessage(content, Toast.LENGTH_LONG);
    }
    
    /**
	 * 显示Toast；如果当前已有进度提示，则只更新其文字。<br>
	 * @param content 内容
	 * @param duration
	 */
	protected void showToastMessage(String content,int duration) {
		try {
			// With a progress tip active, the new text replaces the tip's text instead of stacking
			// a second Toast, and duration is ignored. If the screen is finishing or inactive, the
			// tip is dismissed and the message is dropped.
			if ( tips_msg != null ) {
				if (!isFinishing() && isActiveStatus) {

					((TextView)((LinearLayout)getTipsProgressView()).getChildAt(0)).setText(content);
					
				}else{
					dismissProgressTips();
				}
			}else{
				Toast t =  Toast.makeText(this,content, duration);  			
				t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
				t.show(); 
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissProgressTips() {
		try {
			if(toast_timer != null){
				toast_timer.cancel();
			}
			if(tips_msg != null){
				tips_msg.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The fields are cleared in finally, so even a failed cancel leaves the state ready
			// for a fresh tip on the next update.
			toast_timer = null;
			tips_msg = null;
		}
	}
	
	void _initConfiguration(){
	 	Resources res = getResources();
     	DisplayMetrics metric = getResources().getDisplayMetrics();
     	// getMetrics overwrites the resource metrics object with the default display's values, so
     	// the width and height read below come from the display.
     	getWindowManager().getDefaultDisplay().getMetrics(metric);
     	NDailyApplication.ORIENTATION_TYPE	= res.getConfiguration().orientation; 
     	NDailyApplication.DENSITY		 		= metric.density;
     	NDailyApplication.FULL_SCREEN_WIDTH 	= metric.widthPixels;
     	NDailyApplication.FULL_SCREEN_HEIGHT 	= metric.heightPixels;
     	//报告为1024x720时，改用设备的实际屏幕尺寸
     	if(NDailyApplication.FULL_SCREEN_WIDTH == 1024 && NDailyApplication.FULL_SCREEN_HEIGHT == 720){
     		int[] ret = DeviceUtils.getScreenSize(this);
     		NDailyApplication.FULL_SCREEN_WIDTH = ret[0];
        	NDailyApplication.FULL_SCREEN_HEIGHT = ret[1];
     	}
     	int dpi = metric.densityDpi;
     	Bitmap loadingBitmap = null;
     	try {
     		File load_file = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily/resource/loading.png");
			// The scaled loading image is written only when the file does not exist yet, so later
			// runs and configuration changes skip the decode and the scaling.
			if(!load_file.exists()){
				load_file.getParentFile().mkdirs();
				Bitmap source = BitmapFactory.decodeResource(getResources(),R.drawable.loading_info_img);
	            loadingBitmap = source.copy(Bitmap.Config.RGB_565, true);
	            source.recycle();
	            // Each ratio compares the screen to 1024 or 768 times the density, and the smaller
	            // ratio is kept. For example, 1280x800 at density 1.0 gives 1.25 and about 1.04,
	            // so the scale is about 1.04.
	            float width_scale = NDailyApplication.FULL_SCREEN_WIDTH/(NDailyApplication.DENSITY*1024);
	            float height_scale = NDailyApplication.FULL_SCREEN_HEIGHT/(NDailyApplication.DENSITY*768);
	            float scale = (width_scale>height_scale)?height_scale:width_scale;
	            if(scale != 1 && loadingBitmap.getHeight() != NDailyApplication.FULL_SCREEN_HEIGHT){
	    			Matrix matrix = new Matrix();
	    			matrix.postScale(scale , scale);
	    			// Takes a region DENSITY*1024 by DENSITY*768 from the top-left of the copy and
	    			// scales it. The region must fit inside the decoded resource, or createBitmap
	    			// throws and the catch below swallows it.
	    			loadingBitmap = Bitmap.createBitmap(loadingBitmap,0,0, (int)(NDailyApplication.DENSITY * 1024), (int)(NDailyApplication.DENSITY * 768),matrix, false);
	    		}
	    		ImageUtil.saveBitmap(loadingBitmap, Bitmap.CompressFormat.PNG, 0,"/sdcard/sdcard_ext/data/com.solderel.nddaily/resource/loading.png",true);
			}
     	} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}finally{
			if(loadingBitmap != null){
    			loadingBitmap.recycle();
    			loadingBitmap = null;
    		}
			System.gc();
		}
     	System.out.println("android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + " density: " + NDailyApplication.DENSITY + " densityDpi: " + dpi + " FULL_SCREEN_WIDTH: "   + NDailyApplication.FULL_SCREEN_WIDTH + " FULL_SCREEN_HEIGHT: " + NDailyApplication.FULL_SCREEN_HEIGHT );
	}

    /**
     * Set full Screen
     */
    public void setFullscreen(){
    	// requestWindowFeature must run before the content view is set, so this method has to be
    	// called before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);   
    	getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);   
    }
    
    public void setNoTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	_initConfiguration();
    }
    
   
    /**
     * printLine log
     * @param content
     */
    public void printf(String content){
    	Log.w("NDDaily." + getClass(), "###---| " + content + " |---");
    }
    
    /**
     * 获取可读SharedPreferences 存储管理类
     * @return sp
     */
	public SharedPreferences getReadablePreferences(){
		return getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Context.MODE_PRIVATE);
	}
	
	/**
	 * 便捷方式
	 */
	public void storeSharedPreferences(String name,Object value) {
		storeSharedPreferences(this,name,value);
	}
	
	/**
	 * 执行put: commit
	 */
	public static void storeSharedPreferences(Context c,String name,Object value) {
		SharedPreferences config = c.getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Context.MODE_PRIVATE);	
		SharedPreferences.Editor configEditor = config.edit();
		// The put method is chosen by runtime type. Any other type, or null, logs a message and
		// still commits an empty edit, so nothing is stored under name.
		if (value instanceof String) {
			configEditor.putString(name, (String)value);
		} else if (value instanceof Long) {
			configEditor.putLong(name, (Long)value);
		} else if (value instanceof Integer) {
			configEditor.putInt(name, (Integer)value);
		} else if (value instanceof Float) {
			configEditor.putFloat(name, (Float)value);
		} else if (value instanceof Boolean) {
			configEditor.putBoolean(name, (Boolean)value);
		} else {
			System.out.println("value's type invalid!");
		}
		configEditor.commit();
	}
	
	/**
	 * @param size 字节
	 * @return 剩余空间是否可用
	 */	
	public static boolean isSpaceEnough(long size){		
		long sp = FileUtils.getExternalStorageSpace();
		// A space value at or below -1 is treated as enough. Otherwise the free space must
		// strictly exceed size; for example, 500 free for a size of 500 gives false.
		return sp <= -1 || sp > size;
	}
    
    public boolean checkingLatestVersion(URL aUrl) {
		HttpURLConnection  conn = null;
		String version;
		try {
			conn = (HttpURLConnection) aUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.addRequestProperty("User-Agent", "J2me/MIDP2.0");
			conn.connect();
			// Returns true only for a positive content length and a fileName header that
			// StringUtil.isNull does not reject. Any exception or other response gives false, and
			// the finally block disconnects.
			if (conn.getContentLength() > 0) {
				version = conn.getHeaderField("fileName");
				if (!StringUtil.isNull(version)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				conn.disconnect();
			} catch (Exception e) {}
		}
		return false;
	}
    
    void specialeggShell(){
    	
    }
    
    protected void showExitTips() {
		AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
		alertBuilder.setTitle(getResources().getString(R.string.label_msg_title));
		alertBuilder.setMessage("\n" + getResources().getString(R.string.label_exit_confirm) + "\n");
		alertBuilder.setButton(DialogInterface.BUTTON1, getResources().getString(R.string.btn_ok), dialogClickListener);
		alertBuilder.setButton(DialogInterface.BUTTON2, getResources().getString(R.string.btn_cancel), dialogClickListener);
		alertBuilder.show();
	}
    
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				dialog.dismiss();
				// BUTTON1 is the confirm button set in showExitTips. It stops the progress tip,
				// asks the application to exit, marks isRecycle and finishes. The cancel button
				// only closes the dialog.
				if (AlertDialog.BUTTON1 == which) {
					dismissProgressTips();
					((NDailyApplication)getApplication()).exitApplication();
					BaseActivity.this.isRecycle = true;
					BaseActivity.this.finish();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
    @Override
    public void finish() {
    	try{
    		printf("=========onFinish===========" + getClass());
    		super.finish();
    		// The tracker dispatch runs after super.finish. An exception from either call is
    		// printed and not rethrown.
    		NDailyApplication.tracker.dispatch();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	/**
     * 实时更新进度
     */
	final Handler download_content_handler =  new Handler() {	
		
		public void handleMessage(Message msg) {
			// A what of 0 carries the progress text in obj and is ignored once the activity is
			// finishing. Any other what dismisses the tip. This lets background work post updates
			// to the thread that created the handler.
			if(msg.what==0){
				if(!isFinishing()){
					String content = (String)msg.obj;
					updateProgressTips(content);
				}
			}else{
				dismissProgressTips();
			}
		}
	};
}
