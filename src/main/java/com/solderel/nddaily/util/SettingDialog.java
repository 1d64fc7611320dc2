/*
 * Shows a supplied settings view as a titleless dialog whose toggle button reflects and changes
 * Sina Weibo authorization through the Umeng social service. Each show() asks the service for the
 * user's platform info and sets the toggle state and name from the reply. Switching the toggle on
 * starts OAuth and, once a uid comes back, reloads that info; switching it off deletes the
 * authorization. The context must be an Activity, because onCreate casts it to read display
 * metrics.
 */
package com.solderel.nddaily.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velririx.android.ui.button.ChangeButton;
import com.solderel.nddaily.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;
import java.util.Set;

public class SettingDialog extends AlertDialog {

	private Context mContext;
	private View root;
	private ChangeButton changeButton;
	UMSocialService mController;
	/**
	 * Set from the latest platform-info reply: true on status 200 with data, false otherwise.
	 */
	boolean sinaAuthed = false;

	public SettingDialog(Context context, ViewGroup view) {
		super(context);
		mContext = context;
		root = view;
		mController = UMServiceFactory.getUMSocialService("com.solderel.nddaily",
				RequestType.SOCIAL);
		root.setVisibility(View.VISIBLE);
		// requestWindowFeature has to run before any content is set, which happens later in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int width = Math.min(metric.widthPixels, metric.heightPixels);
		int height = Math.max(metric.widthPixels, metric.heightPixels);
		changeButton = (ChangeButton) root.findViewById(R.id.nddaily_settings_sinaweibo);
		// The content gets a fixed size of 500 by 498 pixels.
		setContentView(root, new FrameLayout.LayoutParams(500, 498));
		
		changeButton.setDefault(false, new ChangeButton.Change() {  
			public void doChangeOn() {  
				mController.doOauthVerify(mContext, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}
					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
					}
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// Authorization counts as successful only when the returned bundle has a
						// non-empty "uid". onStart, onError and onCancel do nothing, so the toggle
						// is left as it was in those cases.
						if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
							  Toast.makeText(mContext, "授权成功.", Toast.LENGTH_SHORT).show();
							  getPlatformInfo();
							  changeButton.setOn();
						} else {
							  Toast.makeText(mContext, "授权失败", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}
				});
			}  
			public void doChangeOff() {
				mController.deleteOauth(mContext, SHARE_MEDIA.SINA,  
						new SocializeListeners.SocializeClientListener() {@Override  
									public void onStart() {
	
									}
	
									@Override
									public void onComplete(int status, SocializeEntity entity) {									
										Log.d("deleteOauth", status + "  sina="
												+ UMInfoAgent.isOauthed(mContext, SHARE_MEDIA.SINA));
										Toast.makeText(mContext,
												"已成功解绑新浪微博!",
												Toast.LENGTH_SHORT).show();
									}
								});
				// The toggle is switched off and its name cleared at once, without waiting for
				// deleteOauth to report back.
				changeButton.setOff();  
				changeButton.setName("");
			}  
		});
	}

	private void getPlatformInfo() {
		
		// Any exception thrown while issuing the request is caught and ignored, leaving the toggle
		// as it was.
		try{
			mController.getPlatformInfo(mContext, SHARE_MEDIA.SINA,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
						
					}
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Only status 200 with a non-null map counts as authorized. The shown name
						// comes from "screen_name", and every entry is logged.
						if(status == 200 && info != null){
							changeButton.setOn();
							changeButton.setName((String) info.get("screen_name"));
							StringBuilder sb = new StringBuilder();
							Set<String> keys = info.keySet();
							for (String key : keys) {
								sb.append(key + "=" + info.get(key).toString() + "\r\n");
							}
							Log.d("TestData",sb.toString());
							sinaAuthed = true;
						}
						else{
							Log.d("TestData","发生错误："+status);
							changeButton.setOff();
							sinaAuthed = false;
						}					
					}
				});
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void show() {
		// super.show() runs first because the first show triggers onCreate, which looks up
		// changeButton before the info callback can touch it.
		super.show();
		getPlatformInfo();
	}
	
}
