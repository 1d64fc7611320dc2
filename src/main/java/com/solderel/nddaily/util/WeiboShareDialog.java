/*
 * Shows a title-less share dialog for a book page. The constructor inflates the share layout once
 * into root, onCreate installs it as the content view, and show(BookPage) fills its image and
 * editable text from the page. findViewById is redirected to root, so views can be looked up even
 * before onCreate has set the content. The Context passed in is cast to Activity in onCreate, so
 * it must be one.
 */
package com.solderel.nddaily.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.solderel.nddaily.R;
import com.solderel.nddaily.model.BookPage;
import com.velririx.android.util.StringUtil;

public class WeiboShareDialog extends AlertDialog{

	private Context mContext;
	private ViewGroup root;
	
	
	public WeiboShareDialog(Context context) {
		super(context);
		mContext=context;
		root=(ViewGroup)LayoutInflater.from(context).inflate(R.layout.weibo_layout, null);
		root.setVisibility(View.VISIBLE);
		// requestWindowFeature has to run before any content is set, which is why it is called
		// here rather than after setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm=mContext.getResources().getDisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int shortLen=Math.min(dm.widthPixels, dm.heightPixels);
		
		int longLen=Math.max(dm.widthPixels, dm.heightPixels);
		int tempLen=Math.min(shortLen, longLen);
		setContentView(root);
	}


	public void show(BookPage bookPage) {
		if(bookPage!=null){
			root.findViewById(R.id.weibo_share_layout).setVisibility(View.VISIBLE);
			//设置图片
			try {
				// The horizontal cover is tried first and the small image second. decodeFile
				// returns null for a missing or unreadable file, so the image stays empty if both
				// fail. An OutOfMemoryError while decoding is caught so that the text below is
				// still filled.
				Bitmap bitmap=BitmapFactory.decodeFile(bookPage.getHori_cover_local_path());
				if(bitmap==null){
					bitmap=BitmapFactory.decodeFile(bookPage.getHori_small_local_path());
				}
				
				((ImageView)root.findViewById(R.id.weibo_share_image)).setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
			}
			//内容
			String shareContent=bookPage.getMeta_title()+" "+(StringUtil.isNull(bookPage.getMeta_keys())?"" :bookPage.getMeta_keys().substring(1));
			// The share text is the title, a space, then the keys with their first character
			// dropped. For example, title "A" with keys ",b,c" gives "A b,c ", while keys that
			// StringUtil.isNull reports empty give "A  ".
			EditText edit=(EditText)root.findViewById(R.id.weibo_share_edit);
			edit.setText(shareContent+" ");
			edit.requestFocus();
		}
	}
	
	@Override
	public View findViewById(int id) {
		if(root!=null){
			return root.findViewById(id);
		}else{
			return null;
		}
	}
}
