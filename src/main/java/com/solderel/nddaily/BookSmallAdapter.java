/*
 * Supplies one ImageView per BookPage to a list widget, decoding each page's small horizontal
 * image from its local file and caching the built view per position in mImages so later getView
 * calls reuse it. currClickPosition, set from outside, selects the position that shows the
 * bg_click background; every other cached view gets bg. releaseBitmap recycles bitmaps of cached
 * views that have no parent, and it also runs when a decode runs out of memory. destroy drops the
 * page list, so getCount returns 0 afterwards, and recycles every cached bitmap.
 */
package com.solderel.nddaily;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solderel.nddaily.model.BookPage;
import com.velririx.android.util.StringUtil;

import java.util.List;

public class BookSmallAdapter extends BaseAdapter{

    private List<BookPage> bookPageList;
    /**
     * -1 matches no position, so nothing is highlighted until a caller sets one.
     */
    private int currClickPosition=-1;
    /**
     * Only stored and returned through its getter and setter; nothing else in this class reads it.
     */
    private int lastClickPosition=0;
    
    /**
     * Indexed by position and sized once in the constructor; a null entry means that position has
     * no cached view, either never built or released.
     */
    private View mImages[];

    public BookSmallAdapter(List<BookPage> bookPageList){
        this.bookPageList = bookPageList;
        // The list must be non-null here; items added to it later have no slot, and getView's
        // length check sends them down the uncached path.
        mImages = new View[bookPageList.size()];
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

        // A cached view is returned as is, with only its background refreshed, so a new
        // currClickPosition shows on the next redraw.
        if (mImages.length > position && mImages[position] != null) {
            if(currClickPosition==position){
                ((ImageView)mImages[position]).setBackgroundResource(R.drawable.bg_click);
            }else{
                ((ImageView)mImages[position]).setBackgroundResource(R.drawable.bg);
            }
            return mImages[position];
        }

        // A recycled convertView is returned unchanged: it is neither decoded nor cached and keeps
        // its old image and background.
        if (convertView == null) {
            convertView = new ImageView(parent.getContext());
            
            if (!StringUtil.isNull(bookPageList) && position < bookPageList.size()) {
                
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves each dimension, so a 400x300 file decodes to
                    // 200x150, a quarter of the memory.
                    options.inSampleSize = 2;
                    
                    
                    Bitmap bitmap = BitmapFactory.decodeFile(bookPageList.get(position).getHori_small_local_path(), options);
                    // decodeFile returns null for a missing or unreadable file; the view is still
                    // cached, just without an image.
                    if(bitmap!=null){
                        ((ImageView) convertView)
                                .setImageBitmap(bitmap);
                    }
                    mImages[position] = convertView;

                    if (currClickPosition == position) {
                        ((ImageView) convertView)
                                .setBackgroundResource(R.drawable.bg_click);
                    } else {
                        ((ImageView) convertView)
                                .setBackgroundResource(R.drawable.bg);
                    }

                } catch (OutOfMemoryError ome) {
                    ome.printStackTrace();
                    // After running out of memory, detached cached bitmaps are freed; the view
                    // being built is returned without an image and is not cached, so a later call
                    // can try again.
                    releaseBitmap();
                    System.gc();
                }
            }
        }
        
        return convertView;
    }

    public int getCurrClickPosition() {
        return currClickPosition;
    }

    public void setCurrClickPosition(int currClickPosition) {
        this.currClickPosition = currClickPosition;
    }

    public int getLastClickPosition() {
        return lastClickPosition;
    }

    public void setLastClickPosition(int lastClickPosition) {
        this.lastClickPosition = lastClickPosition;
    }

    /**
     * Recycles bitmaps only for cached views that are not attached to a parent; positions not
     * cached, and views whose decode failed, hold no bitmap and are skipped.
     */
    public void releaseBitmap() {
        // Any exception, such as a null list after destroy or a drawable that is not a
        // BitmapDrawable, ends the loop silently and leaves the remaining entries as they are.
        try {

            int size = bookPageList.size();
            for (int i = 0; i < size; i++) {
                if (mImages[i] != null && mImages[i].getParent() == null
                        && ((ImageView) mImages[i]).getDrawable() != null) {
                    Bitmap bitmap = ((BitmapDrawable) ((ImageView) mImages[i])
                            .getDrawable()).getBitmap();
                    ((ImageView) mImages[i]).setImageBitmap(null);
                    System.out.println(" mImages[i]: " + i + " bitmap: "
                            + bitmap + " parent: " + mImages[i].getParent());

                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // Clearing the slot lets getView decode this position again.
                    mImages[i] = null;
                }
            }
        } catch (Exception e) {
        } 
    }
    
    public void destroy() {
        try {
            // From here on getCount returns 0.
            bookPageList = null;
            for (int i = 0; i < mImages.length; i++) {
                // Unlike releaseBitmap, views still attached to a parent are recycled too, and the
                // ImageView keeps its drawable reference.
                if (mImages[i] == null || ((ImageView) mImages[i]).getDrawable() == null) {
                    continue;
                }
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) mImages[i])
                        .getDrawable()).getBitmap();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                mImages[i] = null;
            }
        } catch (Exception e) {
        } 
    }
}
