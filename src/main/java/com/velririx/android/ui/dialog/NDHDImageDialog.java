/*
 * Shows a list of image sources in a full-screen dialog with a swipeable large-image pager. When
 * there are at least two images, it also shows a thumbnail strip with previous and next buttons
 * that stay in step with the pager. On creation a background thread starts one download per source
 * into a cache path derived from that source. The transfer callbacks post messages to uiHandler,
 * which updates the progress bar, loads the large image or loads the thumbnail on the main thread.
 * Both adapters keep one view holder per position in a map, and the pager frees bitmaps two places
 * from the selection whenever it moves. Cancel frees bitmaps on a worker thread and drops both
 * adapters so later messages are ignored.
 */
package com.velririx.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velririx.android.R;
import com.velririx.android.adapter.NDNestingAdapter;
import com.velririx.android.net.DownloadManager;
import com.velririx.android.net.Event;
import com.velririx.android.net.TransferListener;
import com.velririx.android.ui.NDElementLayout;
import com.velririx.android.ui.NDFlingGalleryLayout;
import com.velririx.android.ui.NDZoomInGallery;
import com.velririx.android.ui.progress.NDTextProgressBar;
import com.velririx.android.ui.zoom.NDImageZoomState;
import com.velririx.android.ui.zoom.NDImageZoomView;
import com.velririx.android.ui.zoom.NDSimpleImageZoomListener;
import com.velririx.android.util.BitmapUtil;
import com.velririx.android.util.FileUtil;
import com.velririx.android.util.MD5Util;
import com.velririx.android.util.StringUtil;
import com.velririx.android.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor stores the source list and start index, and onCreate reads both directly when it
 * builds the views, so they must be set before the dialog is shown.
 */
public class NDHDImageDialog  extends AlertDialog {

	
	/**
	 * Tag string set on each thumbnail container in ThumbGalleryAdapter.getView; nothing in this
	 * class reads it back.
	 */
	public final static String THUMBNAIL_SMALL_BG = "1000001";
	/**
	 * Thumbnail size in pixels, used both for each thumbnail ImageView's layout params and as the
	 * target size when a full image is scaled down into a thumbnail file.
	 */
	private  final static int gallery_item_height = 118;
	private  final static int gallery_item_width = 148;

	
	private Context mContext;
	private int  mPosition;
	private List<String> albumStrings;
	private HDImageAdapter hdImageAdapter;
	private ThumbGalleryAdapter thumbGalleryAdapter;
	/**
	 * Display size captured by onLayout; only mWidth is read, to make the thumbnail strip 80
	 * percent of the window width.
	 */
	private int mWidth,mHeight;
	private NDFlingGalleryLayout hdimage_gallery;
	private NDZoomInGallery zoomInGallery;
	private Button preBtn,nextBtn;
	
	public NDHDImageDialog(Context context,List<String> strs, int index) {
		super(context);
		mContext = context;
		mPosition = index;
		albumStrings = strs;
		// Field initializers run before this body, so the -1 below is overwritten with the start
		// index and the first selection event can restore that thumbnail's normal background.
		lastSelectedPosition = mPosition;
	}
			
	/**
	 * status and LOCK guard the save action: a save thread sets FILE_SAVE while copying and puts
	 * NONE back in a finally block.
	 */
	private final static String FILE_SAVE = "FILE_SAVE", NONE = "NONE";
	String status = NONE;
	private final static Object LOCK = new Object();
	FrameLayout root;
	/**
	 * Message codes for uiHandler. For codes 3 to 5, arg1 carries the adapter position and code 3
	 * carries the whole-percent progress in arg2. For codes 1 and 2, obj carries the display path.
	 */
	private final static int MSG_TYPE_DOWNLOAD_SUCCESS = 1;
	private final static int MSG_TYPE_DOWNLOAD_ALREADY = 2;
	private final static int MSG_TYPE_REFRESH_PROGRESS = 3;
	private final static int MSG_TYPE_SHOW_HDIMAGE = 4;
	private final static int MSG_TYPE_SHOW_THUMBS_IMAGE = 5;

	
	private int lastSelectedPosition = -1;
	
	/**
	 * One Toast is reused for every message, so a new save result replaces the text instead of
	 * queueing another toast.
	 */
	private Toast toastMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)  {

		// Window features must be requested before any content is set on the window, which is why
		// this call precedes super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Sizes the window first so that mWidth is known when the thumbnail strip width is
		// computed below.
		onLayout();

		LayoutInflater layoutInflater = getLayoutInflater();
		FrameLayout root = (FrameLayout)layoutInflater.inflate(R.layout.gallery_dialog, null);
		getWindow().setContentView(root);
		
		zoomInGallery = (NDZoomInGallery)findViewById(R.id.thumb_image_gallery);
		zoomInGallery.setSpacing(10);
		preBtn = (Button) findViewById(R.id.thumb_image_prev);
		nextBtn = (Button) findViewById(R.id.thumb_image_next);
		
		// Steps one image back, moving the pager and the strip together. It then frees bitmaps two
		// places from the new position and resets zoom on its neighbours. Example: at position 1 a
		// click goes to 0, disables this button and enables next.
		preBtn.setOnClickListener(new View.OnClickListener() {
			private boolean flag;
			@Override
			public void onClick(View v) {
				long t1 = System.currentTimeMillis();
				int position = zoomInGallery.getSelectedItemPosition();
				position -= 1;
				if (position >= 0) {
					hdimage_gallery.setCurrentPosition(position);
					zoomInGallery.setSelection(position, true);
					hdImageAdapter.recycleView(position);
					hdImageAdapter.resetCachedView(position);
					System.out.println("hdimage_gallery.onItemSelected: " + position + " cast: "
							+ (System.currentTimeMillis() - t1));
					
					if(position==0){
						preBtn.setEnabled(false);
					}
					
					nextBtn.setEnabled(true);

				}

			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			private boolean flag;
			@Override
			public void onClick(View v) {
				long t1 = System.currentTimeMillis();
				int position = zoomInGallery.getSelectedItemPosition();
				position += 1;
				// Bounded by the thumbnail count, which equals the number of sources. Example with
				// 5 images: from 3 a click goes to 4, the last index, so next is disabled.
				if (position < zoomInGallery.getCount()) {
					hdimage_gallery.setCurrentPosition(position);
					zoomInGallery.setSelection(position, true);
					if (hdImageAdapter != null) {
						// recycle old view
						hdImageAdapter.recycleView(position);

						// reset new view
						hdImageAdapter.resetCachedView(position);
					}
					System.out.println("hdimage_gallery.onItemSelected: " + position + " cast: "
							+ (System.currentTimeMillis() - t1));
					if(position==zoomInGallery.getCount()-1){
						nextBtn.setEnabled(false);
					}
					preBtn.setEnabled(true);

				}
			}
		});
		// With zero or one image there is nothing to browse, so the strip, its background and both
		// buttons are hidden and no thumbnail adapter or listeners are created.
		// thumbGalleryAdapter then stays null, which the handler and cancel both check for.
		if(albumStrings.size()<2){
			findViewById(R.id.thumb_image_gallery_bg).setVisibility(View.GONE);
			zoomInGallery.setVisibility(View.GONE);
			preBtn.setVisibility(View.GONE);
			nextBtn.setVisibility(View.GONE);
		}else{
			// Example: a 720-pixel-wide window gives a 576-pixel strip; the width is applied only
			// if the view already has RelativeLayout params.
			int gallery_width =(int) (mWidth*0.8f);
			RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomInGallery.getLayoutParams();
			if (zoomParams !=null ) {
				zoomParams.width = gallery_width;
			}
			thumbGalleryAdapter = new ThumbGalleryAdapter();
			zoomInGallery.setAdapter(thumbGalleryAdapter);
			zoomInGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Events are ignored once the dialog is gone. Otherwise the buttons follow
					// where the selection sits: the first index disables previous, the last index
					// disables next, and anything between enables both.
					if (isShowing()) {
						if(position ==0){
							preBtn.setEnabled(false);
							nextBtn.setEnabled(true);
						}else if(position ==zoomInGallery.getCount()-1){
							nextBtn.setEnabled(false);
							preBtn.setEnabled(true);
						}else{
							preBtn.setEnabled(true);
							nextBtn.setEnabled(true);
						}
						// getView returns the cached view for a position, so calling it with null
						// arguments reaches the previously highlighted thumbnail. That view gets
						// its normal background back before the new one gets the chosen frame.
						if(thumbGalleryAdapter!=null && lastSelectedPosition >= 0 && lastSelectedPosition<=zoomInGallery.getCount()-1){
							thumbGalleryAdapter.getView(lastSelectedPosition, null, null).setBackgroundResource(R.drawable.thumbnail_small_bg);
						}
						view.setBackgroundResource(R.drawable.thumbnail_choose);
						lastSelectedPosition = position;
						Log.e("----", lastSelectedPosition+"");
						
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			
			zoomInGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				private boolean flag;
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// flag is set and cleared around the call, so a click that arrives again
					// during setCurrentPosition is ignored.
					if (!flag) {
						flag = true;
						hdimage_gallery.setCurrentPosition(position);
						flag = false;
					}
				}
			});
		}
		
	


		// Selects the start image in the strip without animation; this runs even when the strip is
		// hidden.
		zoomInGallery.setSelection(mPosition, false);

		hdimage_gallery = (NDFlingGalleryLayout)root.findViewById(R.id.hdimage_gallery);
		hdimage_gallery.setBackgroundColor(Color.BLACK);
		hdImageAdapter = new HDImageAdapter();
		

		hdimage_gallery.setAdapter(hdImageAdapter);
		hdimage_gallery.setCurrentPosition(mPosition);
		hdimage_gallery.setOnItemSelectedListener(new NDFlingGalleryLayout.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				long t1 = System.currentTimeMillis();

				// A swipe moves the strip only when it is visible, that is with two or more
				// images. It then applies the same keep-neighbours window as the buttons.
				if (isShowing()) {
					if (zoomInGallery != null && zoomInGallery.getVisibility() == View.VISIBLE) {
						zoomInGallery.setSelection(position, true);
					}

					if (hdImageAdapter != null) {
						// recycle old view
						hdImageAdapter.recycleView(position);

						// reset new view
						hdImageAdapter.resetCachedView(position);
					}
					
					System.out.println("hdimage_gallery.onItemSelected: " + position + " cast: "
							+ (System.currentTimeMillis() - t1));
				}
			}
		});
		
		// All five toolbar buttons share one listener that dispatches on view id.
		findViewById(R.id.hdimage_gallery_back_btn).setOnClickListener(onClickListener);
		findViewById(R.id.hdimage_gallery_download_btn).setOnClickListener(onClickListener);
		findViewById(R.id.hdimage_gallery_zoomin_btn).setOnClickListener(onClickListener);
		findViewById(R.id.hdimage_gallery_zoomout_btn).setOnClickListener(onClickListener);
		findViewById(R.id.hdimage_gallery_shareicon_btn).setOnClickListener(onClickListener);

		//后台线程：把所有图片下载到本地
		new Thread() {
			@Override
			public void run() {
				// Each source gets a download task into its normal cache path, and a directory
				// already sitting at that path is deleted first so the file can go there.
				if (!StringUtil.isNull(albumStrings)) {
					try {
						final int size = albumStrings.size();
						for (int i = 0; i < size; i++) {
							String sourceUrl = albumStrings.get(i);
							String local_path = getNormalLocalPath(sourceUrl);
							File local_file = new File(local_path);
							if (local_file.isDirectory()) {
								local_file.delete();
							}
							
							DownloadManager.createDownloadTask(mContext, sourceUrl, local_path, new TransferListener() {
								// Resolved lazily from the callback's URL to the first matching
								// index; it stays -1 for a URL not in the list.
								private int position = -1;
								@Override
								public void handleProgress(String source, float progress) {
									if (position==-1) {
										position = getURLPosition(source);
									}
									int selected_position = hdimage_gallery.getCurrentAdapterIndex();
									System.out.println("TransferListener.handleProgress: " + source
											+ " progress: " + progress + " position : " + position
											+ " selected_positon: " + selected_position);
									// Progress is forwarded only for the image currently shown, so
									// off-screen pages are not updated. The float is truncated,
									// for example 42.7 becomes 42.
									if(position == selected_position)
										uiHandler.sendMessage(uiHandler.obtainMessage(
												MSG_TYPE_REFRESH_PROGRESS,
												position,
												(int)progress));
								}
								@Override
								public void handleEvent(Event event) {
									// Only completion is handled; other events are ignored.
									if (event.getTransferStatus() == Event.TRANSFER_STATUS_COMPLETED) {
										
										 if(position==-1){
											 position = getURLPosition(event.getURL());
										 }
										 
										 int selected_position = hdimage_gallery.getCurrentAdapterIndex();
										 // The large image is loaded only for the shown position
										 // and its two neighbours, the same pages whose bitmaps
										 // recycleView keeps; other pages load when getView runs
										 // for them. Example: with 4 shown, completions at 3, 4 or
										 // 5 post the message, but 6 does not.
										 if (position >= selected_position - 1
												 && position <= selected_position + 1) {
											 
											 System.out.println("TransferListener.handleEvent: " + event.getURL()
														+ " status: " + event.getTransferStatus() + " position: "
														+ position + " selected_positon: " + selected_position);
											 uiHandler.sendMessage(uiHandler.obtainMessage(
														MSG_TYPE_SHOW_HDIMAGE,
														position,
														-1));
										 }
										 // The thumbnail message goes out on every completion; the
										 // thumbnail adapter ignores positions it has not built a
										 // view for.
										 uiHandler.sendMessage(uiHandler.obtainMessage(
													MSG_TYPE_SHOW_THUMBS_IMAGE,
													position,
													-1));
										DownloadManager.removeTransferListener(event.getURL());
									}
									
								}
							});
						}
					} catch (Exception e) {
						// An exception here ends the loop, so sources after the failing one get no
						// download task.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * A path starting with '/' is taken as a local file and returned unchanged. Anything else maps
	 * to the cache directory plus the MD5 of the string, so the same URL always yields the same
	 * file. Example: '/data/a.jpg' is returned as is.
	 */
	public static String getNormalLocalPath(String sourceUrl) {
		return sourceUrl.startsWith("/") ? sourceUrl : new StringBuilder().append(Constants.FILE_PATH_CACHED_DIRECTORY)
				.append(MD5Util.getStringMD5(sourceUrl)).toString();
	}
	
	/**
	 * Same mapping as getNormalLocalPath with a 'thumb_' prefix before the hash. A path starting
	 * with '/' is returned unchanged by both methods, so it has no separate thumbnail path.
	 */
	public static String getThumbsLocalPath(String sourceUrl) {
		return sourceUrl.startsWith("/") ? sourceUrl : new StringBuilder().append(Constants.FILE_PATH_CACHED_DIRECTORY).append("thumb_")
				.append(MD5Util.getStringMD5(sourceUrl)).toString();
	}
	
	/**
	 * Pager adapter: one holder per position, built on first request and reused for the life of
	 * the dialog; convertView is ignored.
	 */
	private class HDImageAdapter extends NDNestingAdapter {
		private Map<Integer, HDImageViewHolder> viewMapCacheds = new HashMap<Integer, HDImageViewHolder>();
		
		
		public View getView(int position, View convertView, ViewGroup parent) {
			HDImageViewHolder imageViewHolder  = viewMapCacheds.get(position);
			if (imageViewHolder == null) {
				imageViewHolder = new HDImageViewHolder();
				
				RelativeLayout relativeLayout = new RelativeLayout(mContext);
				// Each page stacks a full-size zoom view, hidden until its bitmap is loaded, under
				// a centred progress bar that runs out of 100.
				RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
				
				NDImageZoomView imageZoomView = new NDImageZoomView(mContext);
				
					// The view and its touch listener share one zoom state, so gestures and the
					// toolbar zoom buttons change the same values.
					NDImageZoomState zoomState = new NDImageZoomState();
					NDSimpleImageZoomListener zoomListener = new NDSimpleImageZoomListener();
					zoomListener.setZoomState(zoomState);
					imageZoomView.setImageZoomState(zoomState);
					imageZoomView.setOnTouchListener(zoomListener);
					imageZoomView.setVisibility(View.GONE);
				
				NDTextProgressBar progressBar = new NDTextProgressBar(mContext);
				progressBar.setMax(100);

				relativeLayout.addView(imageZoomView, reParams);

				RelativeLayout.LayoutParams cenParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				cenParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				cenParams.addRule(RelativeLayout.CENTER_VERTICAL);
				relativeLayout.addView(progressBar, cenParams);

				imageViewHolder.root_view = relativeLayout;
				
				// Setting any click listener makes the page clickable, so taps on it are consumed
				// here.
				relativeLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});

				imageViewHolder.imageZoomView = imageZoomView;
				imageViewHolder.progressBar = progressBar;
				imageViewHolder.sourceUrl = albumStrings.get(position);


				viewMapCacheds.put(position, imageViewHolder);
			}
			// Runs on every request, so a page whose file finished while it was detached gets its
			// image now.
			showHDImageView(imageViewHolder);
			return imageViewHolder.root_view;
		}
		
		@Override
		public boolean interceptTouch(int currentAdapterIndex, NDElementLayout elementLayout, boolean isLeft) {
			HDImageViewHolder hdImageViewHolder = viewMapCacheds.get(currentAdapterIndex);
			return hdImageViewHolder!=null && hdImageViewHolder.imageZoomView !=null ?
					hdImageViewHolder.imageZoomView.isImpropriateGesture() : false;
		}
		
		/**
		 * Positions whose page has not been built yet are ignored.
		 */
		public void updateProgress(int position, int progress) {
			HDImageViewHolder imageViewHolder  = viewMapCacheds.get(position);
			if (imageViewHolder != null) {
				imageViewHolder.progressBar.setProgress(progress);
			}
		}

		/**
		 * Only pages attached to a parent are loaded, so a completion message for a detached page
		 * waits until getView.
		 */
		public void showHDImageView(int position) {
			HDImageViewHolder imageViewHolder  = viewMapCacheds.get(position);
			if (  imageViewHolder!=null && imageViewHolder.root_view.getParent() != null){
				System.out.println("showHDImageView : " + position);
				showHDImageView(imageViewHolder);
			}
		}
		public void showHDImageView(HDImageViewHolder imageViewHolder) {

			try {

				// Loading is skipped while the view already holds a bitmap, while a transfer for
				// the URL is active, or until the cached file exists as a regular file. An
				// OutOfMemoryError from decoding is caught before the image is set, so the page
				// stays on its progress bar.
				if (imageViewHolder.imageZoomView.getImageBitmap() == null
						&& !DownloadManager.isExistsDataTransfer(imageViewHolder.sourceUrl)) {

					String local_path = getNormalLocalPath(imageViewHolder.sourceUrl);
					File local_file = new File(local_path);
					if (local_file.exists() && !local_file.isDirectory()) {
						
						Bitmap hdBitmap = BitmapFactory.decodeFile(local_path);
						imageViewHolder.imageZoomView.setImage(hdBitmap);
						imageViewHolder.imageZoomView.setVisibility(View.VISIBLE);
						imageViewHolder.progressBar.setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
			}
		}
		
		/**
		 * Resets zoom on the two neighbours of the new position so that returning to them starts
		 * unzoomed; the selected page keeps its own zoom.
		 */
		public void resetCachedView(int selected_position) {
			try {
				HDImageViewHolder imageViewHolder = viewMapCacheds.get(selected_position - 1);
				if (imageViewHolder != null && imageViewHolder.imageZoomView != null) {
					imageViewHolder.imageZoomView.resetStatus();
				}

				imageViewHolder = viewMapCacheds.get(selected_position + 1);
				if (imageViewHolder != null && imageViewHolder.imageZoomView != null) {
					imageViewHolder.imageZoomView.resetStatus();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		/**
		 * For each index this clears the pages two places away. With one or two images no page is
		 * two away from another, so nothing is freed.
		 */
		public void recycleView() {
			int count = getCount();
			for (int i = 0; i < count; i++) {
				recycleView(i);
			}
		}
		/**
		 * Keeps bitmaps for selected_position and its immediate neighbours and frees those two
		 * places away. Example: moving to 5 frees pages 3 and 7. The image is detached from the
		 * view before its bitmap is recycled, and System.gc runs afterwards either way.
		 */
		public void recycleView(int selected_position) {

			try {
				Bitmap bitmap = null;

				HDImageViewHolder imageViewHolder = viewMapCacheds.get(selected_position - 2);
				if (imageViewHolder != null) {
					bitmap = imageViewHolder.imageZoomView.getImageBitmap();

					imageViewHolder.imageZoomView.setImage(null);
					imageViewHolder.imageZoomView.setVisibility(View.GONE);

					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}

				imageViewHolder = viewMapCacheds.get(selected_position + 2);
				if (imageViewHolder != null) {
					bitmap = imageViewHolder.imageZoomView.getImageBitmap();

					imageViewHolder.imageZoomView.setImage(null);
					imageViewHolder.imageZoomView.setVisibility(View.GONE);

					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				System.gc();
			}
		}
		@Override
		public long getItemId(int position) {
			// Every page reports id 0.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return albumStrings.get(position);
		}
		
		public HDImageViewHolder getItemHolder(int position) {
			return viewMapCacheds != null ? viewMapCacheds.get(position) : null;
		}
		
		@Override
		public int getCount() {
			return albumStrings.size();
		}
	}
	
	/**
	 * Per-page parts kept together; sourceUrl lets showHDImageView find the cached file and check
	 * for an active transfer.
	 */
	private class HDImageViewHolder {
		NDImageZoomView imageZoomView;
		NDTextProgressBar progressBar;
		ViewGroup root_view;
		String sourceUrl;
	}
	
	
	/**
	 * Thumbnail adapter that also caches one holder per position and ignores convertView;
	 * onItemSelected relies on this to reach the previous item's view.
	 */
	private class ThumbGalleryAdapter extends BaseAdapter {

		private Map<Integer, ThumbGalleryViewHolder> viewMapCacheds = new HashMap<Integer, ThumbGalleryViewHolder>();

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ThumbGalleryViewHolder imageViewHolder = viewMapCacheds.get(position);
			if (imageViewHolder == null) {
				imageViewHolder = new ThumbGalleryViewHolder();

				ImageView imageView = new ImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				// The source URL rides on the ImageView tag and is read back by
				// showThumbsImageView.
				imageView.setTag(albumStrings.get(position));

				LinearLayout layout = new LinearLayout(getContext());
				layout.setTag(THUMBNAIL_SMALL_BG);
				layout.setBackgroundResource(R.drawable.thumbnail_small_bg);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gallery_item_width,
						gallery_item_height);
				layoutParams.gravity = Gravity.CENTER;

				layout.addView(imageView, layoutParams);

				imageViewHolder.root_view = layout;
				imageViewHolder.thumbsImageView = imageView;

				viewMapCacheds.put(position, imageViewHolder);
			}
			// The frame is chosen against the strip's current selection, so a view requested again
			// later still shows the right highlight.
			showThumbsImageView(imageViewHolder);
				if (position != zoomInGallery.getSelectedItemPosition()) {
					imageViewHolder.root_view.setBackgroundResource(R.drawable.thumbnail_small_bg);
				}  
				else {
					imageViewHolder.root_view.setBackgroundResource(R.drawable.thumbnail_choose);
				}
			return imageViewHolder.root_view;
		}

		public void showThumbsImageView(int position) {
			ThumbGalleryViewHolder imageViewHolder = viewMapCacheds.get(position);
			if (imageViewHolder!=null) {
				showThumbsImageView(imageViewHolder);
			}
		}
		
		public void showThumbsImageView(ThumbGalleryViewHolder imageViewHolder) {
			try {
				// Decodes once per holder: a stored bitmap marks the thumbnail as done.
				if (imageViewHolder.bitmap == null && imageViewHolder.thumbsImageView != null) {
					String uri = (String) imageViewHolder.thumbsImageView.getTag();
					imageViewHolder.thumbsImageView.setTag(uri);

					Bitmap bitmap = imageViewHolder.bitmap;
					if (bitmap == null) {
						String local_path = getThumbsLocalPath(uri);
						File local_file = new File(local_path);
						if (!local_file.exists()) {//有可能缩略图还没有生成
							local_file = new File(getNormalLocalPath(uri));
						}
						
						// Nothing is decoded while DownloadManager reports a transfer for the URL.
						if (local_file.exists() && !local_file.isDirectory()
								&& !DownloadManager.isExistsDataTransfer(uri)) {
							bitmap = BitmapFactory.decodeFile(local_file.getAbsolutePath());
							
							 if (bitmap != null) {
								 // 用原图生成缩略图，并在后台保存
								 if(!local_path.equals(local_file.getAbsolutePath())){
									 // Reached when the full image was used instead of a thumbnail
									 // file. It is scaled to 148 by 118 and written to the
									 // thumbnail path on its own thread, so a later load can
									 // decode the small file.
									 bitmap = BitmapUtil.bitmapRoom(bitmap,gallery_item_width ,gallery_item_height, false);
									 final Bitmap savBitmap = bitmap;
									 new Thread(){
										 public void run() {
											 try {
												BitmapUtil.writeBitmapToFile(savBitmap, new File(local_path));
											} catch (Exception e) {
												e.printStackTrace();
											}
										 };
									 }.start();
								 }
								 imageViewHolder.thumbsImageView.setImageBitmap(bitmap);
								 imageViewHolder.bitmap = bitmap;
							 }
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
			}

		}

		/**
		 * Clears each thumbnail's image before recycling its bitmap. Holders keep the recycled
		 * reference, and showThumbsImageView only decodes when that reference is null, so these
		 * thumbnails are not reloaded afterwards.
		 */
		public void recycleView() {
			int count = getCount();
			for (int i = 0; i < count; i++) {
				ThumbGalleryViewHolder imageViewHolder = viewMapCacheds.get(i);
				if (imageViewHolder != null) {
					Bitmap bitmap = imageViewHolder.bitmap;
					imageViewHolder.thumbsImageView.setImageBitmap(null);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return albumStrings.get(position);
		}

		@Override
		public int getCount() {
			return albumStrings.size();
		}
	}

	private class ThumbGalleryViewHolder {
		ImageView thumbsImageView;
		ViewGroup root_view;
		Bitmap bitmap;
	}

	/**
	 * Linear search that returns the first index whose string equals the URL, or -1; duplicate
	 * URLs always resolve to their first index.
	 */
	private int getURLPosition(String sourceUrl) {
		final int size = albumStrings.size();
		for (int i = 0; i < size; i++) {
			if (albumStrings.get(i).equals(sourceUrl)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sizes the dialog window to the full display and turns off background dimming; the size is
	 * also kept for the strip width in onCreate.
	 */
	public void onLayout() {
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = display.getHeight();
		params.width = display.getWidth();

		mWidth = params.width;
		mHeight = params.height;

		params.dimAmount = 0.0f;
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void cancel() {
		// The dialog is cancelled first and the bitmaps are freed on a worker thread. The adapters
		// are nulled in the finally block, and uiHandler checks both for null, so transfer
		// messages that arrive later do nothing.
		super.cancel();
		new Thread() {
			public void run() {

				try {
					if (hdImageAdapter != null) {
						hdImageAdapter.recycleView();
					}
					if (thumbGalleryAdapter != null) {
						thumbGalleryAdapter.recycleView();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					hdImageAdapter = null;
					thumbGalleryAdapter = null;
					System.gc();
				}
			};
		}.start();


	}

	View.OnClickListener onClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int view_id = v.getId();
			// This button lowers the zoom by 0.2, snapping to 1.0 when the result lands just above
			// it. Example: 1.3 becomes 1.1 and then 1.0, while 1.0 becomes 0.8 with no snap.
			if (R.id.hdimage_gallery_zoomin_btn == view_id) {
				Log.e(getClass().getName(), "hdimage_gallery_zoomin_btn");
				HDImageViewHolder holder = hdImageAdapter.getItemHolder(hdimage_gallery.getCurrentAdapterIndex());
				if (holder != null && holder.imageZoomView != null) {
					NDImageZoomState zoomState = holder.imageZoomView.getZoomState();
					if (zoomState != null) {
						float zoomValue = zoomState.getZoom() - 0.2F;
						if (zoomValue > 1.0F && zoomValue <= 1.2F) {
							zoomValue = 1.0f;
						}
						zoomState.setZoom(zoomValue);
						zoomState.notifyObservers();
					}
				}
			} else if (R.id.hdimage_gallery_zoomout_btn == view_id) {
				Log.e(getClass().getName(), "hdimage_gallery_zoomout_btn");
				HDImageViewHolder holder = hdImageAdapter.getItemHolder(hdimage_gallery.getCurrentAdapterIndex());
				if (holder != null && holder.imageZoomView != null) {
					NDImageZoomState zoomState = holder.imageZoomView.getZoomState();
					if (zoomState != null) {
						// This button raises the zoom by 0.2, snapping to 1.0 from just below.
						// Example: 0.7 becomes 0.9 and then 1.0, while 1.0 becomes 1.2.
						float zoomValue = zoomState.getZoom() + 0.2F;
						if (zoomValue < 1.0F && zoomValue >= 0.8F) {
							zoomValue = 1.0f;
						}
						zoomState.setZoom(zoomValue);
						zoomState.notifyObservers();
					}
				}
			} else if (R.id.hdimage_gallery_back_btn == view_id) {
				cancel();
			} else if (R.id.hdimage_gallery_download_btn == view_id) {
				// Saving runs off the main thread under LOCK, so at most one copy runs at a time;
				// the result reaches the user through uiHandler.
				new Thread() {
					@Override
					public void run() {
						synchronized (LOCK) {
							if (FILE_SAVE.equals(status)) {
								Log.e(getClass().getName(),"is saving running!");
							}else {
								status = FILE_SAVE;
								try {
									String sourceUrl = hdImageAdapter.getItem(hdimage_gallery.getCurrentAdapterIndex()).toString();
									// Skipped when the URL is empty or a transfer for it is still
									// active.
									if (!StringUtil.isNull(sourceUrl) && !DownloadManager.isExistsDataTransfer(sourceUrl)) {
										
										final String sourcePath =getNormalLocalPath(sourceUrl);
										File sourceFile = new File(sourcePath);

										// The extension is taken from the last dot in the URL; if
										// it is longer than five characters, as with '.jpeg?x=1',
										// '.jpg' is used instead. A URL with no dot makes
										// substring(-1) throw, which the catch below logs.
										String suffix = sourceUrl.substring(sourceUrl.lastIndexOf("."));
										if(suffix.length()>5){
											suffix = ".jpg";
										}
										// The target is named from the cache file name plus the
										// extension, so saving the same image twice finds the
										// existing file and reports it instead of copying again.
										File targetFile = new File(Constants.FILE_PATH_DOWNLOAD + sourceFile.getName() + suffix);
										if (!targetFile.getParentFile().exists()) {
											targetFile.getParentFile().mkdirs();
										}
										// The path shown to the user drops the first four
										// characters of the parent directory.
										String out_path = targetFile.getParent().substring(4);
										if (!targetFile.exists()) {
											InputStream in = new FileInputStream(sourceFile);
											OutputStream out = new FileOutputStream(targetFile);
											FileUtil.copy(in, out);
											FileUtil.closeQuietly(in);
											FileUtil.closeQuietly(out);

											uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TYPE_DOWNLOAD_SUCCESS,
													out_path));
										} else {
											uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TYPE_DOWNLOAD_ALREADY,
													out_path));
										}
									}else{
										Log.d(getClass().getName(), "正在下载或没有链接，取消操作");
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Reset in finally so that a failed copy does not leave
									// FILE_SAVE set and turn away later saves.
									status = NONE;
								}
							}
						}
					}
				}.start();
			} else if (R.id.hdimage_gallery_shareicon_btn == view_id) {
				Log.e(getClass().getName(), "hdimage_gallery_shareicon_btn");
			}
		}
	};
	
	
	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that builds the dialog. Download callbacks and save threads hand their results to it.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = null;
			if (MSG_TYPE_DOWNLOAD_SUCCESS == msg.what) {
				 message="图片成功下载至："+msg.obj;
			}else if (MSG_TYPE_DOWNLOAD_ALREADY == msg.what) {
				message="图片已下载至："+msg.obj;
			}else if (MSG_TYPE_REFRESH_PROGRESS == msg.what) {
				if (hdImageAdapter!=null) {
					hdImageAdapter.updateProgress(msg.arg1, msg.arg2);
				}
			}else if (MSG_TYPE_SHOW_HDIMAGE == msg.what) {
				if(hdImageAdapter!=null){
					hdImageAdapter.showHDImageView(msg.arg1);
				}
			}else if(MSG_TYPE_SHOW_THUMBS_IMAGE == msg.what){
				if(thumbGalleryAdapter!=null){
					thumbGalleryAdapter.showThumbsImageView(msg.arg1);
				}
			}
			
			// Only the two save codes set a message; progress and image codes show no toast.
			if (!StringUtil.isNull(message)) {
				if (null == toastMessage) {
					toastMessage = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
				} else {
					toastMessage.setText(message);
				}
				toastMessage.show();
			}
		}
	};
	
	/**
	 * Declares one query keyed by adapter index, the same question HDImageAdapter.interceptTouch
	 * asks the zoom view; nothing in this class implements it.
	 */
	public interface GestureDistributor {
		
		boolean isImpropriateGesture(int currentAdapterIndex);
	}
}
