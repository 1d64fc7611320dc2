/*
 * Abstract base that the test screens extend for shared behaviour: lifecycle logging, an SD card
 * watch, a progress toast, screen metrics, preferences and an exit dialog. The progress toast is
 * one lazily built Toast whose single TextView child carries the text; download_content_handler
 * feeds it text from other threads, a Timer re-shows it every three seconds, and
 * dismissProgressTips tears both down. _initConfiguration writes display metrics into
 * NDailyApplication's static fields, which other screens read, and reruns on each configuration
 * change. The preference helpers all use one private preference file.
 */
package test.ndjh.nddaily;

import android.app.Activity;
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
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solderel.nddaily.NDailyApplication;
import com.solderel.nddaily.R;
import com.solderel.nddaily.util.FileUtils;
import com.solderel.nddaily.util.ImageUtil;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 *         <p>
 *         定义一些公用的属性和方法，包括SDK版本控制
 *         </p>
 */
public abstract class TestOfBaseActivity extends Activity {

    /**
     * Intent传值中所用的KEY
     */
    public static final String INTENT_ARGUMENT_MONTH_BOOKS_ID = "_INTENT_ARGUMENT_MONTH_BOOKS_ID";
    public static final String INTENT_ARGUMENT_BOOK_PAGE_ID = "_INTENT_ARGUMENT_BOOK_PAGE_ID";
	/**
	 * 提示框
	 */
    private Toast tips_msg;
	
	/**
	 * 提示框，结合timer使用
	 */
	private Timer toast_timer;

    /**
     * Acts only while this activity is the root of its task; on a media eject it rechecks the card
     * state, which may raise the exit dialog. The scanner-finished branch does nothing, and any
     * exception is logged rather than thrown.
     */
    private BroadcastReceiver sdcardStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
				if (isTaskRoot()) {
					if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
						checkSDCardAvailable();
					} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED
							.equals(action)){
						// 扫描完成
					} 
				}
			} catch (Exception e) {
				Log.i("Output:", e.toString());
			}       
        }

    };
    
	/**
	 * Created during construction on the UI thread, so messages posted from any thread are handled
	 * there. what 0 carries a String in obj that becomes the toast text; any other what value
	 * closes the toast and its timer.
	 */
	final android.os.Handler download_content_handler = new android.os.Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				// Skips the update once the activity is finishing, so the toast is not raised
				// again.
				if (isFinishing())
					return;

				String message = (String) msg.obj;
				updateProgressTips(message);
				break;
			default:
				dismissProgressTips();
				break;
			}
		}
	};

	// 退出确认窗口: 确定、取消
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		// Serves both exit-dialog buttons: the negative one only closes the dialog, the positive
		// one also clears the toast and its timer before exitApplication.
		public void onClick(DialogInterface dialog, int which) {
			try {
				dialog.dismiss();
				// 点确定
				if (DialogInterface.BUTTON_POSITIVE == which) {
					dismissProgressTips();
					((NDailyApplication) getApplication()).exitApplication();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		printf("=========onCreate===========" + this.getClass());
        
        getWindow().setFormat(PixelFormat.RGB_565);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		printf("=========onResume===========" + this.getClass());
	}   

    /**
     * 注册接收器方式
     */
    protected void registerReceiverByHandler() {
        // Register for SDcard Mounted etc.
		IntentFilter sdcardFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);// sd card ready
		sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file: URI as their data, and a filter with no data scheme does
		// not match intents that have data, so without this line none of these actions would
		// arrive.
		sdcardFilter.addDataScheme("file");
		registerReceiver(sdcardStateReceiver, sdcardFilter);
    }
	/**
	 * When the card is not mounted, shows a dialog whose only button finishes this activity and
	 * returns false; otherwise returns true with no UI.
	 */
	protected boolean checkSDCardAvailable() {
		if (!isSDCardAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
					"错误").setMessage("没有检测到存储卡或存储卡不可用,程序将退出！");
			builder.setPositiveButton(
					"确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();
			builder.show();
			return false;
		}
		
		return true;
	}

	public static boolean isSDCardAvailable() {
		// Only MEDIA_MOUNTED counts; read-only, shared, unmounted and removed states all give
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Builds the progress toast view: a horizontal layout with the tips background holding one
	 * TextView as child 0, which updateProgressTips and showToastMessage cast and fill. The tab
	 * placeholder text gives the label an initial width.
	 */
	private View createProgressView() {
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundResource(R.drawable.tips_progress_bg);
		ll.setGravity(Gravity.RIGHT);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView label = new TextView(this);
		label.setText("\t\t\t\t\t");

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(25, 0, 5, 0);
		label.setLayoutParams(layoutParams);
		ll.addView(label);
		return ll;
	}
	/**
	 * Same layout as createProgressView but without the background drawable.
	 */
	private View createTipsView() {
		LinearLayout ll = new LinearLayout(this);
		ll.setGravity(Gravity.RIGHT);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView label = new TextView(this);
		label.setText("\t\t\t\t\t");

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(25, 0, 5, 0);
		label.setLayoutParams(layoutParams);
		ll.addView(label);
		return ll;
	}

	/**
	 * Creates the long toast on the first call and returns its view; later calls reuse that toast
	 * until dismissProgressTips sets the field back to null. TOP|CENTER with a y offset of 30
	 * places it near the top centre.
	 */
	public View getTipsProgressView() {
		if (tips_msg == null) {
			tips_msg = Toast.makeText(this, "", Toast.LENGTH_LONG);
			tips_msg.setView(createProgressView());
			tips_msg.setGravity(Gravity.TOP | Gravity.CENTER, 0, 30);// 设置Toast显示的位置
		}

		return tips_msg.getView();

	}
	private void updateProgressTips(String msg) {
		try {
			
			LinearLayout ll = (LinearLayout)getTipsProgressView();
			// Child 0 is the TextView added by createProgressView; any other view type would throw
			// ClassCastException, which the catch below prints.
			TextView tv = (TextView)ll.getChildAt(0);
			tv.setText(msg);
			
			if (tips_msg != null) {
				tips_msg.show();
			}
			
			// The timer starts only once per toast: later updates just change the text, and the
			// task re-shows the same toast at once and then every 3000 ms, so it stays up past a
			// single long duration until dismissProgressTips cancels it.
			if (toast_timer == null) {
				toast_timer = new Timer();
				toast_timer.schedule(new TimerTask() {
					public void run() {
						if (tips_msg != null) {
							tips_msg.show();
						}
					}
				}, 0, 3000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 参照原接口输出调试信息
	 * @param msg
	 */
	public void showToastMessage(String msg) {
		showToastMessage(msg, Toast.LENGTH_LONG);
	}
	/**
	 * When the progress toast exists, its text is replaced and the running timer keeps showing it,
	 * so the length argument goes unused; otherwise a separate toast is shown once.
	 */
	protected void showToastMessage(String msg,int length) {
		
		try {
			if (tips_msg != null) {
				LinearLayout ll = (LinearLayout)getTipsProgressView();
				TextView tv = (TextView)ll.getChildAt(0);
				tv.setText(msg);
			} else {
				// This local shadows the field, so the field stays null and each call in this
				// branch makes a new toast.
				Toast tips_msg = Toast.makeText(this, msg, length);
				tips_msg.setGravity(Gravity.TOP | Gravity.CENTER, 0, 30);// 设置Toast显示的位置
				tips_msg.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels the timer first so it cannot re-show the toast, then the toast itself; the finally
	 * block nulls both even if cancelling threw, so the next update builds a fresh toast and
	 * timer.
	 */
	public void dismissProgressTips() {
		try {
			if (toast_timer != null) {
				toast_timer.cancel();
			}
			if (tips_msg != null) {
				tips_msg.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			toast_timer = null;
			tips_msg = null;
		}
	}
	
	/**
	 * Records orientation, density and screen size into NDailyApplication's static fields, then on
	 * first run writes a scaled loading image to external storage.
	 */
	void _initConfiguration(){
		Resources res = getResources();
		DisplayMetrics metric = getResources().getDisplayMetrics();
		// getMetrics overwrites the resources' metric object with the default display's current
		// values before they are copied out.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		NDailyApplication.ORIENTATION_TYPE = res.getConfiguration().orientation;
		NDailyApplication.DENSITY = metric.density;
		NDailyApplication.FULL_SCREEN_WIDTH = metric.widthPixels;
		NDailyApplication.FULL_SCREEN_HEIGHT = metric.heightPixels;
		// From Honeycomb on, width and height are replaced by Display's getRawWidth and
		// getRawHeight, looked up by reflection; if the lookup or call throws, the metric values
		// stay.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Display display = getWindowManager().getDefaultDisplay();

				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				NDailyApplication.FULL_SCREEN_WIDTH = (Integer) mGetRawW.invoke(display);
				NDailyApplication.FULL_SCREEN_HEIGHT = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		int densityDpi = metric.densityDpi; 
		/**
		 * 生成启动页图片
		 */
		Bitmap loadingBitmap = null;
		try {

			File load_file = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily/resource/loading.png");
			// The image is built only when the file is absent, so later runs and configuration
			// changes reuse the saved file even if the screen size has changed.
			if (!load_file.exists()) {
				load_file.getParentFile().mkdirs();
				Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_info_img);
				// Copies into a mutable RGB_565 bitmap and recycles the decoded one, so only one
				// full image stays in memory.
				loadingBitmap = resourceBitmap.copy(Bitmap.Config.RGB_565, true);
				resourceBitmap.recycle();
				float scale_w = NDailyApplication.FULL_SCREEN_WIDTH/(1024* NDailyApplication.DENSITY);
				float scale_h = NDailyApplication.FULL_SCREEN_HEIGHT/(768* NDailyApplication.DENSITY);
				// Fits a 1024 by 768 design, scaled by density, into the screen: at 1280x800 and
				// density 1.0, scale_w is 1.25 and scale_h about 1.042, so scale is about 1.042;
				// at 1024x768 and density 1.0 scale is 1 and no rescale happens.
				float scale = Math.min(scale_w, scale_h);
				if (scale != 1.0f && loadingBitmap.getHeight() != NDailyApplication.FULL_SCREEN_HEIGHT) {
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					// Takes the top-left region of 1024 by 768 density-scaled pixels and applies
					// the scale matrix, without filtering.
					loadingBitmap = Bitmap.createBitmap(loadingBitmap,
							0,
							0,
							(int)(1024* NDailyApplication.DENSITY),
							(int)(768* NDailyApplication.DENSITY),
							matrix, false);
				}
				
				// PNG is lossless, so the quality value 0 has no effect on the output.
				ImageUtil.saveBitmap(loadingBitmap,
						Bitmap.CompressFormat.PNG,
						0,
						"/sdcard/sdcard_ext/data/com.solderel.nddaily/resource/loading.png",
						true);

			}

		} catch (Exception e) {
		} catch (OutOfMemoryError ome) {
			ome.printStackTrace();
		} finally {
			// The bitmap is recycled whether or not saving succeeded, since it is only needed to
			// write the file.
			if (loadingBitmap != null) {
				loadingBitmap.recycle();
			}
			System.gc();
		}
		System.out.println("android.os.Build.VERSION.SDK_INT: "+
				android.os.Build.VERSION.SDK_INT+
				" density: "+ NDailyApplication.DENSITY+
				" densityDpi: "+densityDpi+
				" FULL_SCREEN_WIDTH: "+ NDailyApplication.FULL_SCREEN_WIDTH+
				" FULL_SCREEN_HEIGHT: "+ NDailyApplication.FULL_SCREEN_HEIGHT);
	}
	
	public void setFullscreen() {
		// requestWindowFeature must run before setContentView, so both window helpers belong early
		// in a subclass's onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void setNoTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reruns the metric capture so the static width, height and orientation follow rotation;
		// this runs only for changes the activity declares it handles, otherwise Android recreates
		// it.
		_initConfiguration();
	}
	
	public SharedPreferences getReadablePreferences()
	{
		// Same private preference file that storeSharedPreferences writes.
		return getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Activity.MODE_PRIVATE);
	}

	/**
	 * 存储配置参数
	 * @param key
	 * @param value
	 */
	public void storeSharedPreferences(String key, Object value){
		TestOfBaseActivity.storeSharedPreferences(this,key, value);
	}
	/**
	 * 存储配置参数
	 * @param c
	 * @param key
	 * @param value
	 */
	public  static void storeSharedPreferences(Context c, String key, Object value)
	{
		SharedPreferences config = c.getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Activity.MODE_PRIVATE);

		SharedPreferences.Editor configEditor = config.edit();
		
		// Only String, Long, Integer, Float and Boolean are stored; any other type, including
		// Double or null, just prints a message, and the commit below then writes nothing new.
		if (value instanceof String) {
			configEditor.putString(key, (String)value);
		} else if (value instanceof Long) {
			configEditor.putLong(key, (Long)value);
		} else if (value instanceof Integer) {
			configEditor.putInt(key, (Integer)value);
		} else if (value instanceof Float) {
			configEditor.putFloat(key, (Float)value);
		} else if (value instanceof Boolean) {
			configEditor.putBoolean(key, (Boolean)value);
		} else {
			System.out.println("value's type invalid!");
		}

		// commit writes synchronously on the calling thread and returns whether it succeeded; that
		// result is ignored here.
		configEditor.commit();
	}
	
	/**
	 * 检查是否还有足够的外部存储容量存储目标对象.
	 * @param targetSize 目标大小字节大小.
	 * @return
	 *     true if external storage has enough empty space.
	 */
	public static boolean isSpaceEnough(long targetSize) {
		long availableSize = FileUtils.getExternalStorageSpace();
		// An available size of -1 or less counts as unknown and passes; otherwise space must
		// strictly exceed the target, so 500 bytes free for a 500-byte target gives false.
		return availableSize <= -1 || 
				availableSize > targetSize;
	}
	
	/**
	 * 检查url的资源是否是更新版
	 * @param url
	 * @return
	 *     1、content length大于0；
	 *     2、fileName不为空;
	 */
	public boolean checkingLatestVersion(URL url){
		// Returns true only when the response reports a positive content length and carries a
		// non-empty fileName header; any exception gives false.
		HttpURLConnection http_url_conn = null;
		try {
			http_url_conn = (HttpURLConnection) url.openConnection();
			
			// 设置连接超时为30秒
			http_url_conn.setConnectTimeout(30 * 1000);
			http_url_conn.addRequestProperty("User-Agent", "J2me/MIDP2.0");
			// Blocking network call; only the connect step is bounded to 30 seconds, and no read
			// timeout is set.
			http_url_conn.connect();
			
			if (http_url_conn.getContentLength() > 0 && 
					!StringUtil.isNull(http_url_conn.getHeaderField("fileName"))) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	finally{			
			// The inner catch also covers the case where openConnection threw and the connection
			// is still null.
			try{http_url_conn.disconnect();}catch(Exception e){}
		}
		
		return false;
	}
	
	void specialeggShell(){
	}
	
	/**
	 * 弹出退出提示
	 */
	protected void showExitTips() {
		// Both buttons share dialogClickListener, which tells them apart by its which argument.
		AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
		alertBuilder.setTitle(getResources().getString(R.string.label_msg_title));
		alertBuilder.setMessage("\n" + getResources().getString(R.string.label_exit_confirm) + "\n");
		alertBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
				.getString(R.string.btn_ok), dialogClickListener);
		alertBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
				.getString(R.string.btn_cancel), dialogClickListener);
		alertBuilder.show();
	}
	
	@Override
	public void finish() {
		// super.finish is wrapped so that anything it throws is printed rather than passed on.
		try {
			super.finish();
			printf("=========onFinish===========" + this.getClass());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs at warning level, with a tag built from the runtime class so messages from each
	 * subclass can be told apart.
	 */
	public void printf(String str) {
		Log.w("NDDaily." + getClass(), "###---| " + str + " |---");
	}
}
