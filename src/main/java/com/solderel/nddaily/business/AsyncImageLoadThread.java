/*
 * Loads bitmaps from file paths into a caller-owned cache map keyed by path, recycling the bitmaps
 * named in a path list before each lookup to bound memory. asynLoadDrawable runs
 * createBitmapByPath on a new thread, retrying up to five times two seconds apart, and delivers
 * the result through a Handler on the calling thread. decodeFile is a separate path that
 * downsamples by a power of two to fit a maximum width.
 */
package com.solderel.nddaily.business;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velririx.android.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncImageLoadThread {

  /**
   * Loads the image on a background thread, retrying up to five times,
   * and hands it to the callback on the calling thread's handler.
   */
  public void asynLoadDrawable(final Map<String, Bitmap> bitmapCache, final String imgPath,
      final List<String> recyclePathList, final ImageCallback imageCallback) {

    // 建立新的一个handler来获取加载完成的图片
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message) {

        // Runs on the Looper of the thread that called asynLoadDrawable, which must have one; the
        // callback only ever gets a non-null bitmap, and is never called if all five attempts
        // fail.
        imageCallback.imageLoaded((Bitmap) message.obj);
      }
    };
    /*
     * 建立一个新的线程来加载图片
     */
    new Thread() {
      private int retry_times = 5;

      @Override
      public void run() {
        try {
          // Each failed attempt recycles the listed bitmaps again and waits 2 s, so a missing file
          // costs about 10 s before the thread ends.
          while (retry_times > 0) {
            Bitmap bit = createBitmapByPath(bitmapCache, imgPath, recyclePathList);
            if (bit != null) {
              Message message = handler.obtainMessage(0, bit);
              handler.sendMessage(message);
              break;
            } else {
              recycleSecImg(bitmapCache, recyclePathList);
              sleep(2 * 1000l);
              retry_times--;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * 内存缓存机制,先从内存中找是否存取要载入的图片,如果找不到就去外部导进来
   * 在获取下一个书架页面图片信息的时候先去释放上上一频图片页的图片资源
   *
   * @param bitmapCache
   * @param imgPath
   * @param recyclePathList
   * @return
   */
  public Bitmap createBitmapByPath(Map<String, Bitmap> bitmapCache, String imgPath,
      List<String> recyclePathList) {

    Bitmap imgBit = null;
    // A path that StringUtil.isEmpty rejects returns null before any recycling or cache access.
    if (StringUtil.isEmpty(imgPath)) {
      return imgBit;
    }
    // Recycling comes first, so a path that is itself in recyclePathList is decoded again from
    // disk rather than served from the cache.
    recycleSecImg(bitmapCache, recyclePathList);
    if (bitmapCache != null && bitmapCache.get(imgPath) != null) {
      imgBit = bitmapCache.get(imgPath);
    }
    if (imgBit == null) {
      try {
        imgBit = BitmapFactory.decodeFile(imgPath);
        if (imgBit != null) {
          // With no cache map passed in, the bitmap goes into a new local map and is returned
          // without being kept for later calls.
          if (bitmapCache == null) {
            bitmapCache = new HashMap<String, Bitmap>();
          }
          bitmapCache.put(imgPath, imgBit);
        } else {
          System.err.println(" this img is lost -----" + imgPath);
        }
      } catch (OutOfMemoryError err) {
        // Out of memory yields null after a GC request, which asynLoadDrawable treats as a failed
        // attempt to retry.
        err.printStackTrace();
        System.gc();
      }
    }
    return imgBit;
  }

  /**
   * 从书架图片容器删除第二张书架页面的图片,使驻留在内存中的图片最多只有两张
   */
  public void recycleSecImg(Map<String, Bitmap> bitmapCache, List<String> recyclePathList) {

    // Once the list passes the isNull check, bitmapCache is dereferenced for each path and must
    // not be null; the list is not cleared, so paths already removed log an error on later calls.
    if (!StringUtil.isNull(recyclePathList)) {
      for (int index = 0; index < recyclePathList.size(); index++) {
        String recyclePath = recyclePathList.get(index);
        Bitmap firstBit = bitmapCache.get(recyclePath);
        if (firstBit != null) {
          // Recycling frees the pixels at once, so no view may still be drawing this bitmap.
          firstBit.recycle();
          bitmapCache.remove(recyclePath);
        } else {
          Log.e("NDDailyBusiness", " map is not cotains this img" + recyclePath);
        }
      }
    }
  }

  /**
   * 解析通过path获取到的file
   *
   * @param filePath
   * @return
   */
  public Bitmap decodeFile(String filePath, int maxWidth) {

    Bitmap bitmap = null;
    if (!StringUtil.isEmpty(filePath)) {
      File f = new File(filePath);
      if (f != null && f.exists()) {
        try {
          // decode image size
          BitmapFactory.Options o = new BitmapFactory.Options();
          // The first pass reads only the size and returns no bitmap, so the file is opened twice.
          o.inJustDecodeBounds = true;
          o.inTempStorage = new byte[100 * 1024];
          FileInputStream fis = new FileInputStream(f);
          BitmapFactory.decodeStream(fis, null, o);
          fis.close();

          int scale = 1;
          // Scale is 2 raised to round(log2 of largest side over maxWidth). Example: 1200x800 with
          // maxWidth 300 gives 1200/300 = 4, so inSampleSize 4 and about 300x200; the check uses
          // width only, while the ratio uses the larger side.
          if (o.outWidth > maxWidth) {
            scale =
                (int) Math.pow(
                    2,
                    (int) Math.round(Math.log(maxWidth
                        / (double) Math.max(o.outHeight, o.outWidth))
                        / Math.log(0.5)));
          }

          //Decode with inSampleSize
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize = scale;
          FileInputStream fis1 = new FileInputStream(f);
          bitmap = BitmapFactory.decodeStream(fis1, null, o2);
          fis1.close();
        } catch (Exception e) {
          // Any failure leaves the result null.
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }

  public interface ImageCallback {
    public void imageLoaded(Bitmap bitmap);
  }
}
