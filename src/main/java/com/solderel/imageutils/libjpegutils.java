/*
 * Wraps a native JPEG library. A file is decoded into a native slot keyed by an integer id with
 * loadjpegfile, its size is read back with getjpegsize, and its pixels are copied into an Android
 * Bitmap with drawjpeg or, for a region, with jpegbitblt. initBitmapEngine starts the engine once,
 * guarded by init_engine_flag. clearBitmapCache tears the engine down and clears the flag, so the
 * next initBitmapEngine starts it again. Callers load an id before drawing it.
 */
package com.solderel.imageutils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.solderel.nddaily.ui.BitmapTexture;

import java.io.File;

public class libjpegutils {
	private static final String TAG = "NDJHBitmapFactory";
	static protected boolean init_engine_flag = false;

	 static {
		System.loadLibrary("libjpegutils");
		init_engine_flag = false ;				
	}
	
	/**
	 * Status codes returned by the native calls. Where a result is checked here, only rSUCCESS
	 * counts as success and any other value, listed or not, counts as failure.
	 */
	public static final int rSUCCESS						= 0;
	public static final int rFAILURE						= -1;
	public static final int rNOT_ENOUGH_MEMORY				= -10000;
	public static final int rIMAGE_NOTEXIST					= -1000;
	public static final int rIMAGE_BITBLT_BAD_PARAMS		= -1001;
	public static final int rIMAGE_DRAWIMAGE_OUTOFRANGE		= -1002;
	public static final int rIMAGE_FORMAT_NOTMATCH			= -1003;
	public static final int rIMAGE_SIZENOTMATCH				= -1004;
	public static final int rINVALID_IMAGEFILE				= -2000;
	
	/**
	 * Synchronized so two threads cannot both see the flag unset and start the engine twice. Later
	 * calls do nothing until clearBitmapCache resets the flag.
	 */
	public static synchronized void initBitmapEngine(){
		if(!init_engine_flag){
			init_jpegengine(1024,768);
			init_engine_flag = true;
		}
	}
	
	/**
	 * loading jpeg file to native memory
	 * @param file_path
	 * @param jpgID
	 * @return
	 */
	public static boolean loadingBitmap(String file_path,int jpgID){
		boolean result = false;
		File file = new File(file_path);
		// Missing or zero-length files are rejected before the native decoder runs, so the slot
		// for jpgID is left untouched and the method returns false.
		if(file.exists() && file.length() > 0){
			if (loadjpegfile(file_path,jpgID) == rSUCCESS) {
				result = true;
			}
		}else{
			Log.e(TAG, " this file is wrong : " + file_path);
		}
		return result;
	}
	
	public static Bitmap drawBitmap(int imgID,String local_path) {
		if(loadingBitmap(local_path, imgID)){
			return drawBitmap(imgID);
		}
		return null;
	}
	
	/**
	 * draw jpeg file to Bitmap
	 * @param imgID
	 * @return
	 */
	public synchronized static Bitmap drawBitmap(int imgID) {
		Bitmap bitmap = getBlankBitmap(imgID);
		if(bitmap == null){
			return null;
		}
		if (drawBitmap(imgID,bitmap)) {
			return bitmap;
		}
		return null;		
	}
	
	public static synchronized Bitmap getBlankBitmap(int imgID){
		Bitmap bitmap = null;
		// The native side returns the size as {width, height}. A null or differently sized array
		// yields null; for example, {800, 600} gives an 800x600 RGB_565 bitmap.
		int [] bounds = getjpegsize(imgID);
		if (bounds != null && bounds.length == 2) {
			Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
			if (bitmapConfig != null) {
				bitmap = getBlankBitmap(bounds[0], bounds[1], bitmapConfig);
			}
		}
		return bitmap;
	}
	
	private static Bitmap getBlankBitmap(int w, int h, Bitmap.Config bitmapConfig) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(w,h,bitmapConfig);
			// Pre-filled with white so any area the native draw leaves untouched shows white. An
			// OutOfMemoryError is caught here, so callers get null instead of a crash.
			bitmap.eraseColor(Color.WHITE);
		}catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * loading jpeg file to native memory
	 * @param file
	 * @param jpgID
	 * @return
	 */
	public static boolean loadingBitmap(File file, int jpgID){
		boolean result = false;
		if(file.exists() && file.length() > 0){
			if (loadjpegfile(file.getAbsolutePath(), jpgID)==rSUCCESS) {
				result = true;
			}
		}else{
			Log.e(TAG, " this file is empty or not exists : " + file);
		}
		return result;
	}
	
	/**
	 * draw jpeg file to Bitmap
	 * @param jpgID
	 * @param outBitmap
	 * @return
	 */
	public static boolean drawBitmap(int jpgID, Bitmap outBitmap){
		return (drawjpeg(jpgID, outBitmap) == rSUCCESS);
	}
	
	public static void drawBitmap(BitmapTexture texture) {
		if (texture != null) {
			texture.releaseBitmap();
			drawjpeg(texture.getIndex(),texture.getTextureBitmap());
		}
	}
	
	public static Bitmap drawBitmap(int jpgID,int canvas_x,int canvas_y,int canvas_width,int canvas_height,int jpeg_x,int jpeg_y) {
		// Makes a white canvas of canvas_width by canvas_height and copies into it at scale 1.0
		// from the image starting at (jpeg_x, jpeg_y). For example, a 200x100 canvas with jpeg_x
		// 50 and jpeg_y 40. The blit result is ignored, so the canvas is returned even if nothing
		// was copied.
		Bitmap bitmap = Bitmap.createBitmap(canvas_width, canvas_height, Bitmap.Config.RGB_565);
		bitmap.eraseColor(Color.WHITE);
		jpegbitblt(jpgID, bitmap, canvas_x, canvas_y, canvas_width, canvas_height, jpeg_x, jpeg_y,1.0f);
		return bitmap;
	}
	
	/**
	 * draw jpeg file to Bitmap
	 * @param jpgID
	 * @param outBitmap
	 * @param outBitmap_x
	 * @param outBitmap_y
	 * @param jpeg_x
	 * @param jpeg_y
	 * @return
	 */		
	public static Bitmap drawBitmap(int jpgID, Bitmap outBitmap, int outBitmap_x, int outBitmap_y, int jpeg_x, int jpeg_y) {
		jpegbitblt(jpgID, outBitmap, outBitmap_x, outBitmap_y, outBitmap.getWidth(), outBitmap.getHeight(), jpeg_x,jpeg_y, 1.0f);
		return outBitmap;
	}

	/**
	 * draw jpeg file to Bitmap
	 * @param jpgID
	 * @param outBitmap
	 * @param jpeg_x
	 * @param jpeg_y
	 * @return
	 */		
	public static Bitmap drawBitmap(int jpgID, Bitmap outBitmap, int jpeg_x, int jpeg_y) {
		jpegbitblt(jpgID, outBitmap, 0, 0, outBitmap.getWidth(), outBitmap.getHeight(), jpeg_x, jpeg_y, 1.0f);
		return outBitmap;
	}
	
	/**
	 * 清掉引擎中的cache缓存数据
	 */
	public static void clearBitmapCache(){
		try {
			uninit_jpegengine();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The flag is cleared in finally, so even if teardown throws, the next
			// initBitmapEngine call starts the engine again.
			init_engine_flag = false ;
		}
	}
	
	public static native void clearjpegs();
	public static native int drawjpeg(int imgID,Object bitmap);
	public static native int[] getjpegsize(int imgID);
	public static native int init_jpegengine(int width, int height);
	private static native void uninit_jpegengine();
	public static native int loadjpegfile(String jpegfile,int imgID);
	public static native int freejpeg(int imgID);
	public static native int jpegbitblt(int imgID,Object dest_bitmap,int dest_left,int dest_top,int dest_canvas_width,int dest_canvas_height,int src_left,int src_top,float ratio);
}
