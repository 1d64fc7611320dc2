/*
 * Base activity that gives the reader screens their shared toolbar: toolsOnClick sends each button
 * to history, favorites preview, add-to-favorite, Weibo sharing, settings or help, and
 * registSettingsOnclick handles the buttons inside the settings dialog. Subclasses supply the
 * current page through getSharePage and the view tree through getRootLayout. Section buttons are
 * shown or hidden on each onResume from the "KEY:VALUE|..." map that parseSections stores on the
 * application. One progressDialog field is shared by the help overlay and the loading spinner, and
 * both dismiss paths null it. Background work reports back through toolsUIHandler, and downloads
 * for monthBooks resume on resume or when Wi-Fi connects.
 */
package com.solderel.nddaily;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velririx.android.feedback.FeedBackDialog;
import com.velririx.android.ui.button.ToggleButton;
import com.velririx.android.ui.button.ToggleButton.OnItemCheckedListiner;
import com.velririx.android.ui.dialog.AboutDialog;
import com.velririx.android.ui.progress.ProgressMessageManager;
import com.solderel.imageutils.libjpegutils;
import com.solderel.nddaily.business.NDDailyBusiness;
import com.solderel.nddaily.business.TextureExecutorService;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.ui.NDProgressDialog;
import com.solderel.nddaily.util.SettingDialog;
import com.velririx.android.util.StringUtil;
import com.solderel.nddaily.util.WeiboShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseToolsActivity extends BaseActivity{

	//------------------------------------------------------------------------------------------------//
	private NDProgressDialog progressDialog;
	/**
	 * Fetched lazily on the first hiddenSoftInput call and reused after that.
	 */
	private InputMethodManager imm;
	/**
	 * Message codes switched on in toolsUIHandler.dispatchMessage; cleanAllData posts
	 * MSG_TYPE_REMOVE_LOADING when its deletion thread ends.
	 */
	private static final int MSG_TYPE_LOGIN_SUCCESS = 0x04;
	private static final int MSG_TYPE_LOGIN_FAILED =  0x05;
	private static final int MSG_TYPE_SEND_WEIBO_SUCCESS = 0x06;
	private static final int MSG_TYPE_SEND_WEIBO_FAILED =  0x07;

	private static final int MSG_TYPE_GZ_SUCCESS = 0x08;
	private static final int MSG_TYPE_GZ_FAILED =  0x09;
    /**
     * The codes are hex, so 0x10 is 16, following 0x09 = 9; all the codes stay distinct.
     */
    private static final int  MSG_TYPE_GZ_ALREADY = 0x10;
	private static final int  MSG_TYPE_REMOVE_LOADING = 0x11;
	private static final int  MSG_TYPE_MESSAGE_FINISHED= 0x12;
	private static final int  MSG_TYPE_DISMISS_TIPS= 0x13;

	/**
	 * Zero means no month book. History and favorites add it to the intent only when it is above
	 * 0, while homeOnClick always sends it; deleteAllData also receives it.
	 */
	protected Integer  month_book_id = 0;
	/**
	 * When set and its download status is not 3, onResume and the Wi-Fi receiver both call
	 * resumeDownloadThread for its key.
	 */
	protected MonthBooks monthBooks;

	/**
	 * Created once in openSettings around settings_layout and reused afterwards; closeSettings
	 * cancels it but keeps the instance.
	 */
	protected SettingDialog  settingDialog = null;
	protected boolean  isSetting;
	/**
	 * Recomputed on every message toolsUIHandler dispatches; true when the root layout contains
	 * linearLayout_settings.
	 */
	private boolean  flagSetting;

	/**
	 * Inflated once in onCreate and handed to SettingDialog, so every opening of settings shows
	 * the same view instance.
	 */
	protected LinearLayout settings_layout;

	protected AboutDialog aboutDialog;
    /**
     * Non-null while the help overlay exists; dismissHelpLayout always resets it to null in its
     * finally block.
     */
    protected	LinearLayout help_layout;//help layout
    protected	WeiboShareDialog weiboShareDialog;

	public LinearLayout getSettingsLayout(){
		return  settings_layout;
	}
	public boolean isSetting() {
		return isSetting;
	}

	public void setSetting(boolean isSetting) {
		this.isSetting = isSetting;
	}

	// 当前要分享或收藏的页面
	public abstract BookPage getSharePage();

	// 传递列的点击事件
	public abstract void sectionOnClick(View view);

	/**
	 * Index order sets the section key: index i maps to "SEC" plus i+1, zero-padded below 10, so
	 * index 1 (comment) is SEC02 and index 15 (wenhua) is SEC16. Index 0, the cover, never gets an
	 * id from getImageButtonId.
	 */
	protected Integer[]  sectionIDs = {R.id.nav_btn_cover,
			R.id.nav_btn_comment,
			R.id.nav_btn_image,
			R.id.nav_btn_daodu,
			R.id.nav_btn_point,
			R.id.nav_btn_deepness,
			R.id.nav_btn_current,
			R.id.nav_btn_caijing,
			R.id.nav_btn_yule,
			R.id.nav_btn_sports,
			R.id.nav_btn_guoji,
			R.id.nav_btn_cartoon,
            R.id.nav_btn_zhuanlan,
            R.id.nav_btn_yaowen,
            R.id.nav_btn_zixun,
            R.id.nav_btn_wenhua,};

   /**
    * While true, toolsOnClick returns before dispatching, so every toolbar button is ignored.
    */
   protected	boolean toolsShowFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised with this activity before the share flow calls showProcessDialog and show on
		// the same manager.
		ProgressMessageManager.getMessageInstance().init(this);

		// Inflated without a parent; the view is kept for SettingDialog to host later.
		settings_layout =  (LinearLayout) LayoutInflater.from(this).inflate(R.layout.settings,  null);

		try {
			// If this throws, mController stays null and the NullPointerException raised later in
			// shareToWeibo is absorbed by that method's catch.
			mController = UMServiceFactory.getUMSocialService("com.solderel.nddaily", RequestType.SOCIAL);
			mController.getConfig().closeQQZoneSso();
			mController.getConfig().closeTencentWBSso();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override

	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Only request code 202 is handled; the account extra is read only for RESULT_OK with a
		// non-null intent, and an empty value is skipped.
		switch (requestCode) {
		case  202:
			if(resultCode == RESULT_OK && null != intent){
				String account = intent.getExtras().getString("BUNDLE_ACCOUNT_TYPE_KEY");
				if(!TextUtils.isEmpty(account)){
					account.trim();
				}
			}
			break;
		}
	}

	private boolean event_register_flag = false;
	/**
	 * Sets event_register_flag so the history button unregisters only after a registration;
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private void registerNetworkStateReceiver() {
		IntentFilter  filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(networkStateReceiver,filter);
		event_register_flag = true;
	}


	/**
	 * Dispatches toolbar clicks by view id; ids not listed fall through the switch and do nothing.
	 */
	public void  toolsOnClick(View v){
		int id =v.getId();
		printf("Tools botton onClick : "+id);
		
		if (toolsShowFlag) {
			return;
		}

		switch (id) {
		case R.id.btn_history:
			// The steps run in order inside one try, so if releasing the cache or unregistering
			// throws, the history screen is not opened and isRecycle stays unchanged.
			try {
				TextureExecutorService.releaseCache();
				if(event_register_flag)
					unregisterReceiver(networkStateReceiver);
				setupHistoryActivity();
				isRecycle = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_favorite:
			previewFavorite();
			break;
		case R.id.btn_share:
			shareToWeibo();
			break;
		case R.id.btn_collection:
			addToFavorite();
			break;
		case R.id.btn_setting:
			openSettings();
			break;
	    case R.id.btn_help:
		    	showHelpLayout();
		    	break;
		}
	}

	/**
	 * Preselects the entry whose period equals clean_cached_period, falling back to index 0. For
	 * example, if that period matches cached_periods[2], item 2 starts checked.
	 */
	void showCachedPeriodDialog() {
		String[] cached_period_arrays = NDailyApplication.cached_period_arrays;
		Integer[]  cached_periods = NDailyApplication.cached_periods;

		int selected_item = 0;
		for (int i = 0; i < cached_periods.length; i++) {
			if (NDailyApplication.clean_cached_period == cached_periods[i]) {
				selected_item = i;
				break;
			}
		}

		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setTitle("\u672c\u5730\u79bb\u7ebf\u5185\u5bb9\u4fdd\u5b58\u5468\u671f").setSingleChoiceItems(cached_period_arrays, selected_item, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Choosing an item stores the period on the application, persists it, updates the
				// settings label when that view exists, and closes the chooser.
				NDailyApplication.clean_cached_period  =  cached_periods[whichButton];
				storeSharedPreferences("_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD",NDailyApplication.clean_cached_period );

				TextView weibo_label_cached_period =(TextView)settingDialog.findViewById(R.id.weibo_label_cached_period);
				if (weibo_label_cached_period !=  null ) {
	                ((TextView)settingDialog.findViewById(R.id.weibo_label_cached_period)).setText(cached_period_arrays[whichButton]);
				}
				dialog.dismiss();
			}
		}).setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});


		choiceDialog.create().show();
	}

             // help layout
	void showHelpLayout() {
		try {
			if (help_layout == null) {
				help_layout = new LinearLayout(this);
			}

			DisplayMetrics metric = getResources().getDisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(0, -metric.heightPixels, 0, 0);

			help_layout.setFocusable(true);
			help_layout.setFocusableInTouchMode(true);
			Bitmap about_us_bitmap;
			
			if (NDailyApplication.FULL_SCREEN_WIDTH == 1280) {
				about_us_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.help_1280x800);	
			}else{
				about_us_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.help);
			}
			
			help_layout.setBackgroundDrawable(new BitmapDrawable(getResources(), about_us_bitmap));
			help_layout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes every touch so nothing beneath the overlay reacts;
					// only a finger lift dismisses it.
					if(event.getAction() == MotionEvent.ACTION_UP)
						dismissHelpLayout();	
					return true;
				}
			});

			// An existing dialog, such as a spinner from showProcessDialog, is reused rather than
			// replaced, and its view becomes the help overlay.
			if (progressDialog == null) {
				progressDialog = new NDProgressDialog(this, R.style.trans_dialog);
			}
			progressDialog.show();
			progressDialog.setView(help_layout);

		} catch (Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError  ome){
			ome.printStackTrace();
		}
	}

	/**
	 * Dismisses the shared dialog, and the about dialog with it, then frees the help bitmap. The
	 * finally block nulls help_layout and requests GC even when the bitmap steps throw, for
	 * example when help_layout is already null.
	 */
	private void dismissHelpLayout(){
		try {
			if (progressDialog !=  null) {
				progressDialog.dismiss();
			    progressDialog  = null;
			
				if (aboutDialog != null) {
					aboutDialog.dismiss();
				}
			}
			
			BitmapDrawable bd = (BitmapDrawable)help_layout.getBackground();
			// The background is detached and its callback cleared before recycle, so the view no
			// longer references a bitmap that has been recycled.
			help_layout.setBackgroundResource(0);
			bd.setCallback(null);
			bd.getBitmap().recycle();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			help_layout = null;
			System.gc();
		}
	}
	//------------------------------------------------跳到离线日报列表----------------------------------------------------//
	void setupHistoryActivity(){
		// Stops the business layer's running progress before leaving; finish removes this screen
		// from the back stack.
		NDDailyBusiness.getInstance().interruptProgress();
		Intent intent = new Intent(this, HistoryDailyActivity.class);
		if(month_book_id>0)
			intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", month_book_id);
		startActivity(intent);
		finish();
	}

	//------------------------------------------------收藏预览----------------------------------------------------//
	protected void previewFavorite(){
		List<BookPage> pageList = NDDailyBusiness.getInstance().getFavoriteBookPageList();
		if(!StringUtil.isNull(pageList)){
			NDDailyBusiness.getInstance().interruptProgress();
			Intent intent = new Intent(this, BookPageActivity.class);
			if(month_book_id>0)
				intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", month_book_id);
			intent.putExtra("_INTENT_ARGUMENT_FAVORITE_FLAG", true);
			TextureExecutorService.shutdownExecutorPoolNow();
			libjpegutils.clearjpegs();
			if(!(this instanceof BookPageActivity)){
				startActivity(intent);
				finish();
			}
		}else{
			AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
			alertBuilder.setTitle(getResources().getString(R.string.label_msg_title));
			alertBuilder.setMessage("\n"+getResources().getString(R.string.label_favorite_empty)+"\n");
			alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertBuilder.show();
		}
	}

	//------------------------------------------------收藏操作----------------------------------------------------//
	void addToFavorite(){
		final BookPage bookPage = getSharePage();
		printf("\u6dfb\u52a0\u5230\u6536\u85cf\u5939 " + bookPage);
		if(bookPage != null){
			AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
			alertBuilder.setTitle(getResources().getString(R.string.label_msg_title));
			alertBuilder.setMessage("\n"+getResources().getString(R.string.label_add_favorite_msg)+"\n");
			alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NDDailyBusiness.getInstance().updateToFavorite(bookPage);
					showToastMessage(getResources().getString(R.string.label_add_favorite_success));
				}
			});
			alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertBuilder.show();
		}
	}

        
	//------------------------------------------------微博分享----------------------------------------------------//
      UMSocialService  mController;
	  /**
	   * When SINA is not yet authorised, it starts OAuth, and on completion with a non-empty uid
	   * it calls itself again, this time reaching the dialog branch; errors and cancels do
	   * nothing. The share dialog is created once and its two buttons are wired to
	   * weiboOnClickListener only at creation.
	   */
	  public  void  shareToWeibo() {
		     try {
		    	   if(!UMInfoAgent.isOauthed(this, SHARE_MEDIA.SINA)){
		    		   mController.doOauthVerify(this, SHARE_MEDIA.SINA, new UMAuthListener() {
						
						@Override
						public void onStart(SHARE_MEDIA platform) {
							
						}
						
						@Override
						public void onError(SocializeException e, SHARE_MEDIA platform) {
								
						}
						
						@Override
						public void onComplete(Bundle value, SHARE_MEDIA platform) {
							// 授权成功后重新进入分享
							if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
								shareToWeibo();						
							}
						}
						
						@Override
						public void onCancel(SHARE_MEDIA platform) {
							
						}
					});
		    	   }else{
		    		   if(weiboShareDialog == null){
		    			   weiboShareDialog = new WeiboShareDialog(this);

		    			   weiboShareDialog.findViewById(R.id.weibo_share_btn_cancel).setOnClickListener(weiboOnClickListener);
		    			   weiboShareDialog.findViewById(R.id.weibo_share_btn_send).setOnClickListener(weiboOnClickListener);
		    		   }
		    		   
		    		   // show() is skipped when the dialog is already visible; the page is then
		    		   // loaded through the show(BookPage) overload either way.
		    		   if(!weiboShareDialog.isShowing()){ 
		    			    weiboShareDialog.show();
		    		   }

		    		   weiboShareDialog.findViewById(R.id.weibo_share_layout).setVisibility(View.VISIBLE);
		    		   weiboShareDialog.show(getSharePage());
		    	   }
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Hides the spinner and keyboard before closing the share dialog; if weiboShareDialog is null,
	 * the exception is caught here.
	 */
	public void dismissWeiboDialog(){
		try {
			this.dismissProcessDialog();
			this.hiddenSoftInput();
			weiboShareDialog.dismiss(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file in 1 KB chunks, so a 2500-byte file is copied as 1024, 1024 and 452
	 * bytes. Any exception makes it return null.
	 */
	public static byte[] readFileToByte(File file){
		byte[] bs  =  null;
		try {

			BufferedInputStream  in = new  BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

			byte[] temp = new byte[1024];
			int  size = 0;
			while((size =in.read(temp))!=-1){
				out.write(temp, 0, size);
			}
			in.close();
			bs = out.toByteArray();

		} catch (Exception e) {
		}
		return  bs;
	}

	/**
	 * Handles the share dialog's cancel and send buttons. Send runs getPlatformInfo and then
	 * directShare, showing the result through ProgressMessageManager.
	 */
	private View.OnClickListener  weiboOnClickListener =  new  View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			int id = v.getId();
			switch (id) {
			case R.id.weibo_share_btn_cancel:
				dismissWeiboDialog();
				break;

			case R.id.weibo_share_btn_send:
			    try {
				   hiddenSoftInput();
				   BookPage bookPage = getSharePage();

				   EditText editText =(EditText)weiboShareDialog.findViewById(R.id.weibo_share_edit);

				   // With no current page, a toast is shown and nothing is sent, and the button
				   // stays clickable.
				   if (bookPage == null) {
					     Toast.makeText(BaseToolsActivity.this, "\u6ca1\u6709\u8981\u5206\u4eab\u7684\u5185\u5bb9!", Toast.LENGTH_LONG).show();
				   }else{ 
					// The send button is disabled to block double sends. It is enabled again when
					// the platform info fails or in the directShare completion callback.
					v.setClickable(false);
					// Concatenating "" turns a null path into the string "null" instead of
					// throwing, so such a page simply has no image file.
					File bookPageImgFile = new File(bookPage.getHori_cover_local_path() + "");
					
					System.err.println("editText.getText().toString(): "+editText.getText().toString());
					  // Turns off the library's own toasts; progress and results are shown through
					  // ProgressMessageManager instead.
					  mController.getConfig().closeToast();
				    mController.setShareContent(editText.getText().toString());
					
					// An image is attached only for an existing regular file; otherwise only the
					// edited text is shared. A failed read passes null bytes to UMImage.
					if (bookPageImgFile.exists() && !bookPageImgFile.isDirectory()) {
						byte[] filebytes = null;
						if(bookPageImgFile.exists()){
							filebytes = readFileToByte(bookPageImgFile);
						}
					    mController.setShareMedia(new UMImage(BaseToolsActivity.this, filebytes));		
				  }
					
					// Sharing proceeds only when platform info returns status 200 with a non-null
					// map; any other result reports failure and makes the button clickable again.
					mController.getPlatformInfo(BaseToolsActivity.this, SHARE_MEDIA.SINA, new UMDataListener() {
						
						@Override
						public void onStart() {
							ProgressMessageManager.getMessageInstance().showProcessDialog("\u5206\u4eab\u4e2d...");	
						}
						
						@Override
						public void onComplete(int status, Map<String, Object> info) {
							
							if(status== 200  && info!= null){
								StringBuilder sb = new StringBuilder();
								Set<String> keys = info.keySet();
								for(String kStr : keys){
									sb.append(kStr+"="+info.get(kStr).toString()+"\r\n");
								}
								Log.d("TestData", sb.toString());
								mController.directShare(BaseToolsActivity.this, SHARE_MEDIA.SINA, new SnsPostListener() {
									
									@Override
									public void onStart() {
										
									}
									
									@Override
									public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
										// Result code 200 counts as success; every other code
										// shows the failure message, and both paths then close the
										// dialog.
										if (eCode == 200) {
											ProgressMessageManager.getMessageInstance().show("\u5206\u4eab\u6210\u529f!",false);
										}else{
											ProgressMessageManager.getMessageInstance().show("\u5206\u4eab\u5931\u8d25!",false);
										}
				
										  dismissWeiboDialog();
										  v.setClickable(true);
									}
								});
								
							}else{
								ProgressMessageManager.getMessageInstance().show("\u5206\u4eab\u5931\u8d25!",false);
								v.setClickable(true);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			  break;
			}
		}
	};

	/**
	 * Does nothing while any progressDialog exists, including the help overlay. Otherwise it
	 * builds a vertical layout with a 50x50 pixel spinner and a label, and calls show before
	 * setContentView.
	 */
	void showProcessDialog() {
		if (progressDialog == null) {

			progressDialog = new NDProgressDialog(BaseToolsActivity.this);
			LinearLayout linearLayout = new LinearLayout(BaseToolsActivity.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);
			ProgressBar progressBar = new ProgressBar(BaseToolsActivity.this);
			TextView textView = new TextView(BaseToolsActivity.this);
			textView.setText(R.string.label_progress);

			linearLayout.addView(progressBar, new LinearLayout.LayoutParams(50, 50));
			linearLayout.addView(textView);

			progressDialog.show();
			progressDialog.setContentView(linearLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		}
	}

	/**
	 * Nulling the field lets the next showProcessDialog build a fresh dialog; a null field throws
	 * here and the exception is ignored.
	 */
	void dismissProcessDialog() {
		try {
			progressDialog.dismiss();
			progressDialog = null;
		} catch (Exception e) {
		}
	}

	// 解析 "KEY:VALUE|KEY:VALUE" 形式的栏目配置
	protected void parseSections(String sections) {
		if(!StringUtil.isEmpty(sections)){
		Map<String, Integer>  sectionMap = new HashMap<String,Integer>();
		String[]  secs = sections.split("\\|");			
		for(int index = 0; index < secs.length; index++){
			String sec = secs[index];
			if(!StringUtil.isEmpty(sec)){
				String[]  secValues = sec.split(":");
				sectionMap.put(secValues[0], StringUtil.toInteger(secValues[1],-1));
			}
		}	
     	NDailyApplication.getInstance().setSectionMap(sectionMap) ;        	
		}
	}

	/**
	 * For each section index from 1 up, it builds the key: index 1 gives SEC02, index 12 gives
	 * SEC13. A button is shown only when its key maps to a value above 0, and is hidden when the
	 * key is missing or the value is 0 or below. With no map, or an empty one, nothing changes.
	 */
	protected void setCategoryVisibility(){
		Map<String, Integer>  sectionMap =NDailyApplication.getInstance().getSectionMap();

		if(sectionMap  != null && sectionMap.size()> 0 ){
			for(int index = 0; index <  sectionIDs.length; index++){
				int id = getImageButtonId(index);
				if(id > 0){
					ImageButton imageButton =(ImageButton)findViewById(id);
					if(imageButton != null){
						String key ;
						int id_index = index + 1;
						if(id_index < 10){
							key = "SEC0" + (id_index);
						}else{
							key = "SEC" + (id_index);
						}

						if(sectionMap.get(key) != null &&   sectionMap.get(key) > 0){
							imageButton.setVisibility(View.VISIBLE);
						}else{
							imageButton.setVisibility(View.GONE);
						}
					}
				}
			}
		}
				
	}

   /**
    * Returns -1 both for an out-of-range index and for index 0, so the cover button (index 0)
    * never gets an id and is never shown or hidden by setCategoryVisibility. Callers must check
    * for a result above 0.
    */
   protected int   getImageButtonId(int number){
			return   number > 0  && sectionIDs.length >number ?   sectionIDs[number] : -1 ;	
	}
	
	/**
	 * Linear search returning the first matching index or -1. Unlike getImageButtonId, it does
	 * return 0 for the cover button.
	 */
	protected int   getIndexByImageButtonId(int btnID){
		 for(int index = 0; index <  sectionIDs.length; index++){
			if(sectionIDs[index]  ==   btnID )
			    return index;
		 }
		 
		return   -1 ;
	}

	/**
	 * Cancels only a dialog that is showing; the instance is kept for reuse.
	 */
	protected  void   closeSettings() {
		if (settingDialog !=null && settingDialog.isShowing()) {
			settingDialog.cancel();
		}
	}

	/**
	 * Shows the shared settings dialog, then fills in its cached-period label and tips toggle.
	 * Cached-period entries still null are parsed once from "number=label" strings, and the
	 * application's arrays are overwritten in place; for example "7=label" gives period 7 and the
	 * display text "label".
	 */
	private void openSettings(){

		try {
			if(settingDialog == null){
				settingDialog = new SettingDialog(this, settings_layout);
			}

			if(!settingDialog.isShowing()){
				settingDialog.show();
			}		

			OnClickListener  clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					hiddenSoftInput();
					closeSettings();					
				}
			};

			String[] cached_period_arrays = NDailyApplication.cached_period_arrays;
			Integer[]  cached_periods = NDailyApplication.cached_periods;

			for (int i = 0; i < cached_period_arrays.length; i++) {
				
				// A non-null period marks an entry already parsed, so later openings skip the
				// split and the replaced labels are not parsed again.
				if (cached_periods[i] == null ) {
					String[]  temps   = cached_period_arrays[i].split("=");
					cached_periods[i] = Integer.parseInt(temps[0]);
					cached_period_arrays[i]= temps[1];
				}

				if (NDailyApplication.clean_cached_period == cached_periods[i]) {
					((TextView)settingDialog.findViewById(R.id.weibo_label_cached_period)).setText(cached_period_arrays[i]);
				}
			}

			final  ToggleButton  tbBtn =(ToggleButton)settingDialog.findViewById(R.id.weibo_toggle_btn_tips);
			if (tbBtn != null) {
				// The toggle is the inverse of TIPS_FLAG: switched on means TIPS_FLAG is false,
				// and the listener below keeps that inversion when it persists the flag.
				tbBtn.setTurnOn(!NDailyApplication.TIPS_FLAG);
			}


			tbBtn.setOnItemCheckedListiner(new OnItemCheckedListiner() {
				@Override
				public void onItemChecked(boolean checked) {
                    NDailyApplication.TIPS_FLAG  = !checked;
					storeSharedPreferences(BaseToolsActivity.this, "_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG",NDailyApplication.TIPS_FLAG);
				}
			});

			settingDialog.findViewById(R.id.settings_cancel).setOnClickListener(clickListener);

			LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(0, -NDailyApplication.FULL_SCREEN_HEIGHT, 0, 0);

			settings_layout.setFocusable(true);
			settings_layout.setFocusableInTouchMode(true);
			// Consuming every touch stops taps on the settings layout from passing to views
			// beneath it.
			settings_layout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			refreshSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Empty here, so subclasses can override it. It runs when settings open, when the zhuxiao
	 * button is pressed, and on every handler message while the settings layout is in the root
	 * view.
	 */
	public void refreshSettings(){

	}



	/**
	 * Handles clicks on the buttons inside the settings layout by view id.
	 */
	public void  registSettingsOnclick(View v){
		String  idString = null;
		switch (v.getId()) {
		case R.id.weibo_btn_zhuxiao:
			refreshSettings();
			break;
		case R.id.weibo_toggle_btn_tips:
			// The stored flag is the inverse of the toggle state and is persisted immediately.
			NDailyApplication.TIPS_FLAG = !(((ToggleButton)v).getTurnOn());
			storeSharedPreferences(this, "_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG",NDailyApplication.TIPS_FLAG);
			break;
		case R.id.weibo_btn_cached:
			showCachedPeriodDialog();
			break;
		case R.id.weibo_btn_clean:
			this.cleanAllData();
			break;
		case R.id.btn_feedback:
			new FeedBackDialog(this, "NDDAILY_FOR_NDMEDIA").show();
			break;
		case R.id.weibo_btn_about:
			showAboutLayout();
			break;

		}
		if (!StringUtil.isNull(idString)) {
			Thread thread = new Thread(new WeiboFollowFriendship(idString));
			thread.start();
		}
	}

	/**
	 * The about dialog is built once with the about text; dismissAboutLayout clears it so the next
	 * call rebuilds it.
	 */
	void showAboutLayout() {
		if (aboutDialog == null) {
			String right_text =getResources().getString(R.string.about_message);
			aboutDialog = new AboutDialog(this, right_text);
		}
		aboutDialog.show();
	}

	void dismissAboutLayout(){
		try {
			aboutDialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			aboutDialog = null;
			System.gc();
		}
	}

	/**
	 * After confirmation, it shows the spinner and deletes data on a worker thread. The finally
	 * block posts MSG_TYPE_REMOVE_LOADING so the spinner is dismissed on the handler's thread even
	 * when the deletion throws.
	 */
	public void cleanAllData(){
		AlertDialog alertBuilder = new AlertDialog.Builder(this).create();
		// The %s placeholder in delete_version_confirm is filled with the literal given here.
		alertBuilder.setMessage("\n"+String.format(getResources().getString(R.string.delete_version_confirm), "\u6240\u6709")+"\n");
		alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					 showProcessDialog();
					 new Thread(){ 
						 public void run(){
							 super.run();
							 try {
								 printf("\u5220\u9664\u6240\u6709\u6570\u636e");
								 NDDailyBusiness.getInstance().deleteAllData(month_book_id);
							 } catch (Exception e) {
							 }finally{
								 Message msg = toolsUIHandler.obtainMessage(MSG_TYPE_REMOVE_LOADING);
									toolsUIHandler.sendMessage(msg);
							 }
						 };
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		alertBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertBuilder.show();
	}

	/**
	 * Hides the keyboard only when some view has focus, because its window token is needed.
	 */
	public void hiddenSoftInput(){

		if (imm == null) {
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	class WeiboFollowFriendship implements Runnable{
		private String id;
		public  WeiboFollowFriendship(String id){
			this.id =  id ;
		}
		@Override
		public void run() {

		}
	}

	@Override
	public void onBackPressed() {
		System.out.println("onBackPressed......... ");
		try {
			if(aboutDialog != null && aboutDialog.isShowing()){
				dismissAboutLayout();
			}else if(help_layout != null && help_layout.getParent() != null){
			    dismissHelpLayout();
			}else if(settingDialog !=null && settingDialog.findViewById(R.id.webo_layout) != null){
				dismissWeiboDialog();
			}else if (settingDialog != null && settingDialog.isShowing()){
				hiddenSoftInput();
				closeSettings();
			}else if(this instanceof MainPageActivity){
				showExitTips();
			}else if(this instanceof BookPageActivity){
				homeOnClick(null);
			}else{
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no Looper argument the handler binds to the thread creating the activity. Overriding
	 * dispatchMessage runs the settings refresh before the switch; if getRootLayout returns null,
	 * the exception it raises skips the switch and is swallowed.
	 */
	protected Handler  toolsUIHandler =  new Handler(){
		public void dispatchMessage(android.os.Message msg) {
			try {
				super.dispatchMessage(msg);
				flagSetting = getRootLayout().findViewById(R.id.linearLayout_settings) != null;
				if (flagSetting) {
					refreshSettings();
				}

				switch (msg.what) {
				case MSG_TYPE_MESSAGE_FINISHED:{
					// arg1 of 0 means the send failed; any other value counts as success.
					if(msg.arg1 == 0){
						showToastMessage("\u6d88\u606f\u53d1\u9001\u5931\u8d25!");
					}else{
						showToastMessage("\u6d88\u606f\u53d1\u9001\u6210\u529f!");
					}

					settingDialog.findViewById(R.id.linearLayout_settings).setVisibility(View.VISIBLE);
					settingDialog.findViewById(R.id.feedback_layout).setVisibility(View.GONE);
					dismissProcessDialog();
					break;
				}
				case MSG_TYPE_DISMISS_TIPS:{
					printf("MSG_TYPE_DISMISS_TIPS.cleanTipsHandler()");
					break;
				}

				case MSG_TYPE_LOGIN_SUCCESS:{
					weiboShareDialog.show(getSharePage());
					break;	
				}

				case MSG_TYPE_LOGIN_FAILED:{
					dismissProcessDialog();
					AlertDialog alertBuilder = new AlertDialog.Builder(BaseToolsActivity.this).create();
					alertBuilder.setTitle(getResources().getString(R.string.label_login_fialed));
					alertBuilder.setMessage("\n"+getResources().getString(R.string.label_login_fialed_msg)+"\n");
					alertBuilder.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							printf("DialogInterface.OnClickListener");
						}
					});
					alertBuilder.show();
					break;		
				}

				case  MSG_TYPE_SEND_WEIBO_SUCCESS:{
					dismissWeiboDialog();
					showToastMessage("\u5206\u4eab\u6210\u529f!");
					break;	
				}

				case MSG_TYPE_SEND_WEIBO_FAILED:{	
					dismissProcessDialog();
					AlertDialog alertTips = new AlertDialog.Builder(BaseToolsActivity.this).create();
					alertTips.setTitle(getResources().getString(R.string.label_send_failed));
					alertTips.setMessage("\n"+getResources().getString(R.string.label_send_failed_msg)+"\n");
					alertTips.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							printf("DialogInterface.OnClickListener");
						}
					});

					alertTips.show();
					break;		
				}

				case MSG_TYPE_GZ_SUCCESS:
					break;

				case MSG_TYPE_GZ_FAILED:
					break;

				case MSG_TYPE_REMOVE_LOADING:
					dismissProcessDialog();
					break;
				}
			} catch (Exception e) {
			}
		};
	};

	/**
	 * On a Wi-Fi CONNECTED state it resumes the month book download, unless the activity is
	 * finishing, no book is set, or the status is 3. Exceptions such as a missing extra are only
	 * logged.
	 */
	public final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				
				String action = intent.getAction();
				if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {					
					NetworkInfo  net = (NetworkInfo)(intent.getExtras().getParcelable(WifiManager.EXTRA_NETWORK_INFO));
					printf(" WifiManager.NETWORK_STATE_CHANGED_ACTION: "+net.getState());
					if( net.getState() == NetworkInfo.State.CONNECTED){
						if(!isFinishing() && monthBooks!=null && monthBooks.getDownLoadStatus() != 3){
							 NDDailyBusiness.getInstance().resumeDownloadThread(download_content_handler,monthBooks.getKey());
						}
					}
				}
				
			} catch (Exception e) {
				Log.i("Output:", e.toString());
			}
		}
	};

	/**
	 * Used by toolsUIHandler to check whether the settings layout is currently in the view tree.
	 */
	public abstract ViewGroup getRootLayout();

	/**
	 * The view argument is ignored, so onBackPressed can call this with null. month_book_id is
	 * sent even when it is 0.
	 */
	public void homeOnClick(View v) {
		Intent intent = new Intent(this, MainPageActivity.class);
		intent.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", month_book_id);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Failures while dismissing the inherited progress tips are ignored so onPause always
			// finishes.
			dismissProgressTips();		
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Resumes any unfinished download first, then reapplies section visibility in case the
			// section map changed while the screen was paused.
			if(monthBooks != null && monthBooks.getDownLoadStatus() !=  3){
				NDDailyBusiness.getInstance().resumeDownloadThread(download_content_handler,monthBooks.getKey());
			}
			setCategoryVisibility();
		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		super.finish();
		try {
			// Clearing the flag after super.finish makes any later history click skip
			// unregisterReceiver.
			event_register_flag = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			event_register_flag = false;

		} catch (Exception e) {
		}
	}
}
