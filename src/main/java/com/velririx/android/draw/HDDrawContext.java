/*
 * Draws bitmaps and text onto one backing bitmap through a Canvas created in the constructor, then
 * wraps that bitmap as a BitmapDrawable. Each draw call writes straight into the backing bitmap,
 * so the drawable shows everything drawn before it.
 */
package com.velririx.android.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class HDDrawContext {
	private Canvas canvas;
	private Bitmap mBackBitmap;
	/**
	 * One Paint is shared by every drawText call, so each call sets its style, color, size and
	 * antialiasing again.
	 */
	Paint textPaint = new Paint();
	public HDDrawContext(Bitmap backBitmap){
		this.mBackBitmap=backBitmap;
		canvas = new Canvas(mBackBitmap);
	}

	/**
	 * 画图,参数为坐标
	 * @param bitmap
	 * @param left
	 * @param top
	 */
	public void drawBitmap(Bitmap bitmap,int left,int top){
		Matrix matrix = new Matrix();//如果没有该矩阵,那么图片的位置则始终为0,0
		matrix.postTranslate(left, top);//移动bitmap。
		canvas.drawBitmap(bitmap, matrix, null);
	}
	
	
	
	/**
	 * 画文字,参数为坐标
	 * @param text
	 * @param color
	 * @param left
	 * @param top
	 */
	public void drawText(String text,int left,int top,int maxWidth,int maxHeight,float textSize,int color){
		textPaint.setStyle(Paint.Style.FILL);//设置填充
		textPaint.setColor(color);
		final Rect bounds = new Rect();
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		
		int width = bounds.width();
		
		if(width>maxWidth)//如果超过最大长度,则截取
			text=text.substring(0, (int)(maxWidth/textSize));
		// Canvas.drawText uses top as the baseline y coordinate, not the top edge of the text.
		canvas.drawText(text, left, top,textPaint);
	}
	/**
	 * 获取BitmapDrawable
	 */
	public BitmapDrawable getBitmapDrawable(){
		return new BitmapDrawable(mBackBitmap);
	}
}
