/*
 * Collects the user's feedback text in a dialog and sends it in the background, together with the
 * app version name, the Wi-Fi MAC address and the telephony device ID. The constructor reads these
 * identifiers once and keeps them in fields. It also wires both buttons to onClick. On send, blank
 * text or no network only shows a toast. Otherwise an AsyncSendFeedBack task posts through
 * FeedBackUtil.sendMsg while the dialog closes at once, and the task reports the outcome by toast.
 * Every close goes through cancel, which hides the soft keyboard first.
 */
package com.velririx.android.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velririx.android.R;
import com.velririx.android.ui.progress.ProgressDlgManager;
import com.velririx.android.ui.tip.NDToast;
import com.velririx.android.util.NetworkUtil;

public class FeedBackDialog extends Dialog implements View.OnClickListener {

	private View send_btn;
	private View exit_btn;
	private EditText feedback_msg;
	/**
	 * Stays empty if the package lookup below fails, and is then sent as an empty version.
	 */
	private String appVersionName = "";
	private String deviceID = "";
	private String deviceMacAddress = "";
	private Context context;
	private String mAppName;
	public FeedBackDialog(Context context , String appName){
		// Delegates to the three-argument constructor with the default feedback layout.
		this(context,appName,R.layout.feedback_dialog_layout);
	}

	public FeedBackDialog(Context context,String appName, int layoutContainer) {
		super(context);
		this.context = context;
		mAppName = appName;
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(layoutContainer);
		
		// Any layout passed in must define these three ids, because the listeners are attached to
		// the looked-up views unconditionally.
		send_btn = findViewById(R.id.send_feedback);
		exit_btn = findViewById(R.id.exit_feedback);
		feedback_msg = (EditText) findViewById(R.id.msg_feedback);
		
		send_btn.setOnClickListener(this);
		exit_btn.setOnClickListener(this);
		//get version info:
		try {
			appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Colons are stripped, so "02:00:00:00:00:00" becomes "020000000000" before it is used to
		// derive the device key.
		deviceMacAddress = info.getMacAddress().replaceAll(":", "").trim();
		Log.e("Mac Address ==>>", "mac address ==>>" + deviceMacAddress);
		
		//get device id:
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Read once here; the same value is reused for every send from this dialog.
		deviceID = telephonyManager.getDeviceId();
		Log.e("Device imei ID ==>>", "ID ==>>" + deviceID);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(R.id.send_feedback == id){
			// Trimming makes whitespace-only input count as empty.
			String msg = feedback_msg.getText().toString().trim();
			if(TextUtils.isEmpty(msg)){
				NDToast.makeText(context, "发送内容不能为空！", 3000).show();
			}else{
				boolean isConnected = NetworkUtil.isNetworkAvailable(context);
				if(isConnected){
					// The dialog is cancelled right after starting the task, so results are shown
					// through the stored context, not through this dialog.
					new AsyncSendFeedBack().execute(msg);
					cancel();
				}else{
					NDToast.makeText(context, "网络不可用", 3000).show();
				}
			}
		}else if(R.id.exit_feedback == id){
			cancel();
		}
	}
	
	@Override
	public void cancel() {
		hiddenSoftInput();
		super.cancel();
	}
	
	
	/**
	 * Looked up lazily on the first hide and then reused.
	 */
	private InputMethodManager imm;
	/**
	 * Any exception, for example when no view has focus, is swallowed so that hiding the keyboard
	 * can never stop the dialog from closing.
	 */
	protected void hiddenSoftInput(){
		try{
			if(imm == null){
		    	imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			}

			if(imm != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Reads the outer dialog's identifier fields and expects exactly one string, the trimmed
	 * message.
	 */
	class AsyncSendFeedBack extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			ProgressDlgManager.getInstance().showProcessDialog("数据发送中...");
		}
		@Override
		protected Boolean doInBackground(String... params) {
		   String msg = params[0];
		   Log.e("send feedback msg =>>", "feedback msg==>>" + msg);
		   Log.e("device mac address ==>>", "mac == >>" + deviceMacAddress);
		   Log.e("device imei id ==>>", "imei == >>" + deviceID);
		   Log.e("app version code  ==>>", "version == >>" + appVersionName);
		   // Blocking network work runs here, off the UI thread; the Boolean return is passed to
		   // onPostExecute.
		   return FeedBackUtil.sendMsg(getContext(),mAppName, deviceMacAddress, deviceID,appVersionName, msg);
		}
		
		@Override
	    protected void onPostExecute(Boolean result)
        {
	       // The progress dialog is dismissed before either toast, whether the send succeeded or
	       // failed.
	       ProgressDlgManager.getInstance().dismiss();
	       if(result){
	    	   NDToast.makeText(context, "反馈成功，感谢您的宝贵意见！", 3000).show();
	       }else{
	    	   NDToast.makeText(context, "发送失败！", 3000).show();
	       }
        }
	}

}
