package com.velririx.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderel.nddaily.StandIn;
import com.velririx.android.R;
import com.velririx.android.ui.NDFlingGalleryLayout;
import com.velririx.android.ui.NDZoomInGallery;
import com.velririx.android.ui.progress.ProgressMessageManager;
import com.velririx.android.ui.zoom.NDImageZoomView;
import com.velririx.android.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The library's dialogs: the HD image viewer, the alert dialogs and the progress dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until done holds; the dialogs work on threads of their own. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for at most 10 s. Each pass idles the main looper so that callbacks
		// posted from the dialogs' own threads run; without it the condition could never turn
		// true.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void hdImageDialogLoadsZoomsPansWithinTheImageAndSaves() throws Exception {
		StandIn.start(tmp.newFolder("records"));
		// The matching stop is in finally, so a failed assertion does not leave it running into
		// the next test.
		try {
			String base = "http://media.example/ipad/20261212/";
			NDHDImageDialog dialog = new NDHDImageDialog(activity,
					Arrays.asList(base + "p01.jpg", base + "p02.jpg", base + "p03.jpg"), 0);
			dialog.show();
			NDFlingGalleryLayout gallery = dialog.findViewById(R.id.hdimage_gallery);
			// The zoom view sits two levels down in the current element layout; the casts break if
			// that nesting changes.
			NDImageZoomView image = (NDImageZoomView) ((ViewGroup) gallery.getCurrentElementLayout().getChildAt(0))
					.getChildAt(0);
			// The width is awaited as well because shown() and the pan checks need a laid-out
			// view.
			await(() -> image.getImageBitmap() != null && image.getWidth() > 0);
			assertEquals(View.VISIBLE, image.getVisibility());
			assertEquals(1024, image.getImageBitmap().getWidth());

			// The arrows walk the thumbnails and the large image together; the first and the last
			// image disable the arrow that would leave the list.
			NDZoomInGallery thumbs = dialog.findViewById(R.id.thumb_image_gallery);
			assertEquals(3, thumbs.getCount());
			dialog.findViewById(R.id.thumb_image_next).performClick();
			dialog.findViewById(R.id.thumb_image_next).performClick();
			assertEquals(2, gallery.getCurrentAdapterIndex());
			assertEquals(2, thumbs.getSelectedItemPosition());
			assertFalse(dialog.findViewById(R.id.thumb_image_next).isEnabled());
			dialog.findViewById(R.id.thumb_image_prev).performClick();
			dialog.findViewById(R.id.thumb_image_prev).performClick();
			assertEquals(0, gallery.getCurrentAdapterIndex());
			assertFalse(dialog.findViewById(R.id.thumb_image_prev).isEnabled());
			assertTrue(dialog.findViewById(R.id.thumb_image_next).isEnabled());
			// Two pages away the image was dropped; back on it, it is read again.
			await(() -> image.getImageBitmap() != null);

			// Three steps up give 1.6; two steps down land on 1.2, which snaps to the fitted 1.0.
			for (int i = 0; i < 3; i++) {
				// Despite its id, each click of this button raises the zoom. With 0.2 per step,
				// 1.0 + 3 × 0.2 = 1.6, and the two steps back give 1.2.
				dialog.findViewById(R.id.hdimage_gallery_zoomout_btn).performClick();
			}
			assertEquals(1.6f, image.getZoomState().getZoom(), 0.001f);
			// While this holds, a drag goes to the image and not to the gallery's page turn.
			assertTrue(image.isImpropriateGesture());

			// Zoomed, a drag pans the image instead of turning the page. Dragged far either way, the
			// image (wider than the view) keeps its edge on the view's edge; its height is below the
			// view's, so it stays centred vertically.
			swipe(gallery, -5000);
			float[] shown = shown(image);
			// Dragging 5000 px is far beyond what the image can move, so the pan stops at its
			// limit: left plus width equals the view's width.
			assertEquals(image.getWidth(), shown[0] + shown[2], 1f);
			assertEquals((image.getHeight() - shown[3]) / 2, shown[1], 1f);
			swipe(gallery, 5000);
			shown = shown(image);
			assertEquals(0, shown[0], 1f);
			assertTrue(shown[2] > image.getWidth());
			// Still on page 0, which shows the pan did not turn the page.
			assertEquals(0, gallery.getCurrentAdapterIndex());

			dialog.findViewById(R.id.hdimage_gallery_zoomin_btn).performClick();
			dialog.findViewById(R.id.hdimage_gallery_zoomin_btn).performClick();
			// The delta is 0 because the snap must land on exactly 1.0.
			assertEquals(1.0f, image.getZoomState().getZoom(), 0f);
			assertFalse(image.isImpropriateGesture());

			// Fitted, the same drag turns the page, and the thumbnails follow.
			swipe(gallery, -gallery.getWidth() * 0.6f);
			// The page turn and the thumbnail selection finish asynchronously, so both are awaited
			// together.
			await(() -> gallery.getCurrentAdapterIndex() == 1 && thumbs.getSelectedItemPosition() == 1);
			swipe(gallery, gallery.getWidth() * 0.6f);
			await(() -> gallery.getCurrentAdapterIndex() == 0 && thumbs.getSelectedItemPosition() == 0);

			// Saving copies the cached image into the picture folder once; a second save only
			// tells where the copy is.
			dialog.findViewById(R.id.hdimage_gallery_download_btn).performClick();
			// String.valueOf turns a missing toast into "null" instead of throwing, so the loop
			// keeps waiting.
			await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片成功下载至："));
			File saved = new File(Constants.FILE_PATH_DOWNLOAD,
					new File(NDHDImageDialog.getNormalLocalPath(base + "p01.jpg")).getName() + ".jpg");
			assertEquals(new File("stubs/server/data/media.example/ipad/20261212/p01.jpg").length(), saved.length());
			dialog.findViewById(R.id.hdimage_gallery_download_btn).performClick();
			await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已下载至："));

			dialog.findViewById(R.id.hdimage_gallery_back_btn).performClick();
			// Lets any dismissal posted to the main looper run before isShowing is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		} finally {
			StandIn.stop();
		}
	}

	/** Drags across the middle of the view by dx in 50 ms, then lifts. */
	private static void swipe(View view, float dx) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// All events share down time 0. Five moves at 10 ms apart split dx evenly: dx = -5000
		// gives steps of -1000 px.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/**
	 * Where the image is drawn: left, top, width and height in view pixels, read from the canvas
	 * transform the view applies.
	 */
	private static float[] shown(NDImageZoomView view) {
		// Only the last translate and the x scale are kept, so the view must draw with one
		// translate and an equal x and y scale. For example, a 1024-wide bitmap at scale 0.5
		// reports width 512.
		float[] t = new float[3];
		view.draw(new Canvas() {
			@Override
			public void translate(float tx, float ty) {
				t[0] = tx;
				t[1] = ty;
			}

			@Override
			public void scale(float sx, float sy) {
				t[2] = sx;
			}
		});
		return new float[] { t[0], t[1], view.getImageBitmap().getWidth() * t[2], view.getImageBitmap().getHeight() * t[2] };
	}

	@Test
	public void alertDialogsRunTheirButtons() {
		List<String> clicks = new ArrayList<>();
		NDAlertDialog alert = new NDAlertDialog(activity, R.drawable.icon_hook, "标题", "内容", "确定", "取消",
				v -> clicks.add("ok"), v -> clicks.add("cancel"));
		alert.show();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("内容", ((TextView) shown.findViewById(R.id.alert_message)).getText().toString());
		shown.findViewById(R.id.positive_btn).performClick();
		assertFalse(shown.isShowing());
		alert.setNegativeButton("放弃", v -> clicks.add("gave up"));
		alert.show();
		// This clicks the Dialog captured at the first show, so the second show must reuse that
		// same Dialog.
		shown.findViewById(R.id.negative_btn).performClick();
		assertFalse(shown.isShowing());
		// "cancel" never appears because setNegativeButton replaced that listener.
		assertEquals(Arrays.asList("ok", "gave up"), clicks);

		// Without a title the title view is hidden; without a negative button its gap goes too;
		// the positive button runs its listener and closes the dialog.
		StandardAlertDialog standard = new StandardAlertDialog.Builder(activity).setMessage("确认删除?")
				.setPositiveButton("删除", (d, which) -> clicks.add("which " + which)).create();
		standard.show();
		assertEquals(View.GONE, standard.findViewById(R.id.standard_alertdialog_title).getVisibility());
		assertEquals(View.GONE, standard.findViewById(R.id.standard_alertdialog_negativeButton).getVisibility());
		assertEquals(View.GONE, standard.findViewById(R.id.standard_alertdialog_space).getVisibility());
		standard.findViewById(R.id.standard_alertdialog_positiveButton).performClick();
		assertFalse(standard.isShowing());
		// Index 2, since "ok" and "gave up" were recorded first.
		assertEquals("which " + DialogInterface.BUTTON_POSITIVE, clicks.get(2));
		// A positive button given no listener still closes the dialog.
		standard = new StandardAlertDialog.Builder(activity).setMessage("已保存").setPositiveButton("确定", null).create();
		standard.show();
		standard.findViewById(R.id.standard_alertdialog_positiveButton).performClick();
		assertFalse(standard.isShowing());

		// The negative button cancels, so the cancel listener runs as well.
		standard = new StandardAlertDialog.Builder(activity).setTitle("提示").setMessage("取消下载?")
				.setNegativeButton("取消", null).create();
		standard.setOnCancelListener(d -> clicks.add("cancelled"));
		standard.show();
		standard.findViewById(R.id.standard_alertdialog_negativeButton).performClick();
		// Dialog.cancel delivers the cancel listener through a message, so the looper must run
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancelled", clicks.get(3));
	}

	@Test
	public void progressDialogsCloseByButtonOrByTime() throws Exception {
		NDProgressDialog progress = new NDProgressDialog(activity);
		progress.setMessage("加载中...");
		List<String> events = new ArrayList<>();
		progress.setOnCancelListener(d -> events.add("cancelled"));
		progress.show();
		assertEquals("加载中...", ((TextView) progress.findViewById(R.id.progress_msg_text)).getText().toString());
		progress.findViewById(R.id.progress_btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("cancelled"), events);
		progress = new NDProgressDialog(activity);
		progress.setDisabledCanceled(false);
		progress.show();
		// With setDisabledCanceled(false) the close button is hidden, as asserted.
		assertEquals(View.GONE, progress.findViewById(R.id.progress_btn_close).getVisibility());

		// Past its time limit the loading dialog tells its listener and closes.
		NDTimeoutProgressDialog loading = new NDTimeoutProgressDialog(activity, () -> events.add("timed out"));
		loading.setDialogLoadingMaxTime(200);
		loading.show();
		await(() -> !loading.isShowing());
		assertEquals("timed out", events.get(1));
		// Closed and shown again, it keeps the later showing open for its full time.
		loading.setDialogLoadingMaxTime(1500);
		// This showing is dismissed at once, and its timer must not close the next showing.
		loading.show();
		loading.dismiss();
		Thread.sleep(800);
		loading.show();
		// The second showing has run 1100 ms (< 1500), although 800 + 1100 = 1900 ms have passed
		// since the first. Only a limit counted from the latest show keeps it open.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loading.isShowing());
		await(() -> !loading.isShowing());
		// Each showing that reached its limit adds one "timed out"; the dismissed one adds none.
		assertEquals(Arrays.asList("cancelled", "timed out", "timed out"), events);

		// The message manager's dialog closes itself after the given time.
		ProgressMessageManager manager = ProgressMessageManager.getMessageInstance();
		manager.init(activity);
		manager.show("分享成功!", false, 200);
		Dialog shown = manager.getProgressDialog();
		assertNotNull(shown);
		assertEquals(View.GONE, shown.findViewById(R.id.progress_btn_close).getVisibility());
		await(manager::isDismiss);
		// isDismiss can turn true before the dialog closes on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown.isShowing());
	}
}
