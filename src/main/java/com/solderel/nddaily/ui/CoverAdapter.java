/*
 * Supplies min3d rectangles, one per BookPage, textured with the page's horizontal cover image.
 * getObject3d decodes the cover and copies it into a power-of-two bitmap. It registers that bitmap
 * with the shared texture manager and sets UVs so only the image area is shown. Static keyMap and
 * uvMap cache each position's texture id and UV extents across instances, and destroyCache deletes
 * the cached textures. maxU and maxV are written by getTexture2D or read from uvMap just before
 * getObject3d uses them.
 */
package com.solderel.nddaily.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.solderel.nddaily.model.BookPage;
import com.velririx.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import min3d.Shared;
import min3d.core.Object3d;
import min3d.objectPrimitives.Rectangle;
import min3d.vos.Color4;

public class CoverAdapter implements Object3dAdapter {
	private static int COVER_START_ID = 2001;
	Context _context;
	/**
	 * Rectangle size in scene units for newly created objects.
	 */
	private float item_width = 2.912f;
	private float item_height = 2.184f;
	/**
	 * Fraction of the padded texture's width and height that the image fills.
	 */
	private float maxU;
	private float maxV;
	private final float stand_item_width = 2.912f;
	private final float stand_item_height = 2.184f;
	private List<BookPage> bookPageList;
	/**
	 * Position to texture id; static, so all adapters share it until destroyCache replaces it.
	 */
	private static Map<Integer, String> keyMap = new HashMap<Integer, String>();
	/** maxU and maxV of each position's cached texture, for the UVs when the texture is reused. */
	private static Map<Integer, float[]> uvMap = new HashMap<Integer, float[]>();
	public CoverAdapter(Context context, List<BookPage> bookPageList) {
		this._context = context;
		final Resources resources = _context.getResources();
		DisplayMetrics metric = resources.getDisplayMetrics();
		((Activity) _context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		
		float aspectRatio = metric.widthPixels * 1.0f / metric.heightPixels;

		float mWidthScale = 1.34f / aspectRatio;
		this.bookPageList = bookPageList;
	}

	@Override
	public int getCount() {
		return bookPageList.size();
	}

	/**
	 * Smallest power of two not below size: 300 gives 2^8 = 256, which is too small, so 512; 256
	 * gives 256.
	 */
	public static int pow2(int size) {
		int small = (int) (Math.log(size) / Math.log(2));
		if ((1 << small) >= size) {
			return 1 << small;
		} else {
			return 1 << (small + 1);
		}
	}

	// Copies the bitmap into a power-of-two sized bitmap and records the used texture area
	private Bitmap getTexture2D(Bitmap bmp) {
		// Example: a 300×200 cover goes into a 512×256 bitmap, giving maxU ≈ 0.586 and maxV ≈
		// 0.781; the image sits at the top-left corner.
		int mPow2Width, mPow2Height, w = bmp.getWidth(), h = bmp.getHeight();
		mPow2Width = pow2(w);
		mPow2Height = pow2(h);
		maxU = (float) w / mPow2Width;
		maxV = (float) h / mPow2Height;

		Bitmap bitmap = Bitmap.createBitmap(
				mPow2Width,
				mPow2Height,
				bmp.hasAlpha() ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bmp, 0, 0, null);
		return bitmap;
	}

	@Override
	public Object3d getObject3d(int position) {
		return getObject3d(position, null, true);
	}

	@Override
	public Object3d getObject3d(int position, Object3d object3d,
			boolean texture_flag) {
		String textureKey = null;
		boolean recycleFlag = false;
		Bitmap cover_texture = null;
		Bitmap original_texture = null;
		try {
			BookPage bookPage = bookPageList.get(position);
			if (object3d == null) {
				object3d = new Rectangle(item_width, item_height, 1, 1,
						new Color4());
				object3d.doubleSidedEnabled(true);
				object3d.normalsEnabled(false);
				object3d.pointSmoothing(false);
				object3d.lineSmoothing(true);
				object3d.vertexColorsEnabled(false);
			}

			if (texture_flag) {
				textureKey = keyMap.get(position);
				// A new texture is built when the position has no key or the texture manager no
				// longer holds it, such as after destroyCache.
				if (StringUtil.isNull(textureKey)||!Shared.textureManager().contains(textureKey)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					original_texture = BitmapFactory.decodeFile(
							bookPage.getHori_cover_local_path(), options);
					if (original_texture == null) {
						original_texture = Bitmap.createBitmap(cover_texture);
					}
					original_texture = getTexture2D(original_texture);
					textureKey = Shared.textureManager().createTextureId(
							original_texture, false);
					uvMap.put(position, new float[] { maxU, maxV });
				} else {
					// On a cache hit the stored extents are restored, because maxU and maxV may
					// hold another position's values.
					maxU = uvMap.get(position)[0];
					maxV = uvMap.get(position)[1];
				}

				if (!StringUtil.isNull(textureKey)) {
					object3d.textures().addById(textureKey);
					// Vertices 0 and 2 take u = 0 and vertices 1 and 3 take u = maxU, and v runs
					// from maxV to 0, so only the drawn image area is mapped onto the rectangle.
					object3d.uvs().set(0, 0, maxV);
					object3d.uvs().set(1, maxU, maxV);
					object3d.uvs().set(2, 0, 0);
					object3d.uvs().set(3, maxU, 0);
				}
				keyMap.put(position, textureKey);
			}
			System.out.println("getObject3d: " + position + " itemKey: "
					+ keyMap.get(position) + " path: "+ bookPage.getHori_cover_local_path());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			if (recycleFlag) {
				cover_texture.recycle();
			}
			// The padded bitmap is recycled once createTextureId has run.
			if(original_texture!=null){
				original_texture.recycle();
			}
		}

		return object3d;
	}

	/**
	 * Returns a white RGB_565 bitmap, or null if creation throws an Exception.
	 */
	private Bitmap getBlankBitmapTexture(int w, int h, Bitmap.Config colors) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bitmap.eraseColor(Color.WHITE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public Object getItem(int position) {
		return bookPageList.get(position);
	}

	@Override
	public String getItemKey(int position) {
		return keyMap.get(position);
	}

	/**
	 * Deletes every cached texture, then resets the manager; keyMap is replaced in finally, even
	 * if deletion fails. uvMap entries are kept but are only read when keyMap holds a live key.
	 */
	public static void destroyCache() {
		try {
			Object[] keys = keyMap.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				Shared.textureManager().deleteTexture(
						keyMap.get(keys[i]));
			}
			Shared.textureManager().reset();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			keyMap = new HashMap<Integer, String>();
		}

	}

}
