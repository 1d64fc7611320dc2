/*
 * Supplies gallery items, one ImageView per BookPage, showing the page's horizontal cover image
 * decoded from its local file and laid out at 540 by 426 pixels. Built views are cached per
 * position in mImages and returned unchanged on later getView calls. createBitmap does the
 * decoding; when the view already has a parent it then runs clearInvisibleView to recycle cached
 * bitmaps outside the visible range, and on running out of memory it frees detached cached bitmaps
 * and shows the supplied cover bitmap instead. destroy recycles every cached bitmap and the cover,
 * and drops the page list.
 */
package com.solderel.nddaily;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.solderel.nddaily.model.BookPage;
import com.velririx.android.util.StringUtil;

import java.util.List;

public class GalleryAdapter extends BaseAdapter{

    private List<BookPage> bookPageList;
    private View mImages[];
    /**
     * Fallback image for views whose decode ran out of memory; destroy recycles it, so it is owned
     * by this adapter.
     */
    private Bitmap coverBitmap;
    
    public GalleryAdapter(List<BookPage> bookPageList, Bitmap cover){
        this.bookPageList = bookPageList;
        this.coverBitmap = cover;
        // Sized once from the list, so the list must be non-null here and positions past its
        // original size have no slot.
        mImages = new ImageView[bookPageList.size()];
    }
    
    @Override
    public int getCount() {
        return bookPageList == null ? 0 : bookPageList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the cached view with no further work; there is no bounds check, so position must
        // lie within the array sized in the constructor.
        if (mImages[position] != null) {
           return mImages[position];
        }
        
        // A recycled convertView is returned unchanged, without being decoded or cached.
        if (convertView == null) {
            convertView = new ImageView(parent.getContext());
            
            if (!StringUtil.isNull(bookPageList) && position < bookPageList.size()
                    && mImages[position] == null) {

                // A sample size of 2 halves each dimension of the decoded bitmap, a quarter of the
                // memory.
                createBitmap(position, convertView, 2);
                convertView.setLayoutParams(new Gallery.LayoutParams(540, 426));
            }
        }
        
        return convertView;
    }

    /**
     * Recycles the bitmap of each cached view with no parent and clears its slot; attached views
     * keep theirs. Any exception is printed and stops the loop, and the finally block requests a
     * garbage collection either way.
     */
    private void releaseBitmap() {
        try {

            int size = mImages.length;
            for (int i = 0; i <= size; i++) {
                if (mImages[i] == null)
                    continue;
                if (mImages[i].getParent() == null) {
                    // The cast assumes the view holds a BitmapDrawable; a null drawable or another
                    // type throws and ends the loop.
                    Bitmap bitmap = ((BitmapDrawable) ((ImageView) mImages[i])
                            .getDrawable()).getBitmap();
                    
                    System.out.println(" mImages[i]: " + i + " bitmap: "
                            + bitmap + " parent: " + mImages[i].getParent());

                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    mImages[i] = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }

    public void destroy() {
        try {
            // From here on getCount returns 0.
            bookPageList = null;
            for (int i = 0; i < mImages.length; i++) {
                if (mImages[i] == null)
                    continue;
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) mImages[i])
                        .getDrawable()).getBitmap();
                // Unlike releaseBitmap, attached views are recycled too.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                mImages[i] = null;
            }
            // coverBitmap must be non-null here; it is set to null only when it was not already
            // recycled.
            if(!coverBitmap.isRecycled()){
                coverBitmap.recycle();
                coverBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }

    
    /**
     * index stays 0, so a child index i is skipped only when firstPosition <= i <= endPosition,
     * and i is then used as an adapter position. Example: with 3 children and positions 5 to 7
     * visible, positions 0, 1 and 2 fall outside 5..7 and their cached bitmaps are recycled.
     */
    public void clearInvisibleView(AdapterView<?> gallery) {
        int size = gallery.getChildCount();
        int index = 0;

        int firstPosition = gallery.getFirstVisiblePosition();
        int endPosition = gallery.getLastVisiblePosition();
        for (int i = 0; i < size; i++) {
            if (i >= index + firstPosition && i <= index + endPosition) {
                continue;
            }

            View view = mImages[i];
            if (view == null)
                continue;


            // A cached view whose drawable is null throws a NullPointerException out of this
            // method.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable())
                    .getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            mImages[i] = null;
        }
    }
    
    /**
     * Decodes the cover for position at the given sample size into convertView and caches that
     * view under the position.
     */
    public void createBitmap(int position, View convertView, int inSampleSize) {
        try {
            BookPage bookPage = bookPageList.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = inSampleSize;
          Bitmap bitmap = BitmapFactory.decodeFile(bookPage.getHori_cover_local_path(), options);
          ((ImageView)convertView).setImageBitmap(bitmap);
          mImages[position] = convertView;
          
          // The parent is cast to an AdapterView; a view freshly made in getView has no parent
          // yet, so this runs only for views already placed.
          if(convertView.getParent()!=null){
              clearInvisibleView((AdapterView<?>)convertView.getParent());
          }
          
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
            // Detached cached bitmaps are freed and the cover bitmap is shown in place of the
            // page; the view is not cached, so a later getView with no convertView decodes again.
            releaseBitmap();
            ((ImageView) convertView).setImageBitmap(coverBitmap);
            System.gc();
        }
    }
    
}
