package com.solderel.nddaily.start;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.solderel.nddaily.StandIn;
import com.solderel.nddaily.host.PreLollipopServiceIntents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start (not one of the tests: surefire's default includes don't match its name).
 * Starts the stand-in server, then the app as a device would — the manifest's Application, then
 * the launcher intent from the package manager — and lets the app's own flow run on a 1024x768
 * landscape tablet: each dialog is answered by a tap on its own button (version tips, guide pages,
 * "download now?"), downloads and progress run, and the activity the launcher starts is brought up.
 * Every screen reached is written to target/start/NN-*.png. Needs port 80 and /sdcard (run as root):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = PreLollipopServiceIntents.class)
public class StartApp {
	private static final File OUT = new File("target/start");

	private final Application app = RuntimeEnvironment.getApplication();
	private int shots;

	@Test
	public void start() throws Exception {
		OUT.mkdirs();
		// Old shots are removed, so the numbering starts again at 01.
		for (File old : OUT.listFiles((dir, name) -> name.endsWith(".png"))) {
			old.delete();
		}
		StandIn.freshCard();
		StandIn.start(new File(OUT, "server-records"));
		try {
			// The launch intent from the package manager names the launcher activity, as on a
			// device.
			Activity launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			Activity activity = launcher;
			String shown = null;
			int taps = 0;
			// The loop ends at 60 s, or 3 s after the last new activity.
			long deadline = System.currentTimeMillis() + 60000, settled = Long.MAX_VALUE;
			while (System.currentTimeMillis() < Math.min(deadline, settled)) {
				// idleFor advances the paused clock so that delayed posts fire. The real sleep
				// gives the download threads time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					activity = open(next);
					settled = System.currentTimeMillis() + 3000;
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				// getLatestDialog can return a dismissed dialog, so only a showing one counts.
				dialog = dialog != null && dialog.isShowing() ? dialog : null;
				ProgressBar progress = first(activity.getWindow().getDecorView(), ProgressBar.class);
				// Any change of activity, dialog, tap count or progress gives a new shot; a
				// repeated screen is skipped.
				String screen = activity + "|" + dialog + "|" + taps + "|" + (progress == null ? "" : progress.getProgress() + "/" + progress.getMax());
				if (!screen.equals(shown)) {
					shot(activity, dialog);
					shown = screen;
				}
				// the launcher's dialogs are answered yes, a later one (the update offer) "later"
				View button = dialog == null ? null : activity == launcher ? answer(dialog.getWindow().getDecorView())
						: dialog.getWindow().getDecorView().findViewById(android.R.id.button2);
				if (button != null) {
					tap(button);
					taps++;
				}
			}
			// The launcher must have started another activity.
			assertNotSame("the launcher opened nothing", launcher, activity);
			shot(activity, null);
		} finally {
			StandIn.stop();
		}
	}

	/** Brings up the activity an intent names, as the system does. */
	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		// Needs an explicit intent: the class comes from its component.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume to visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Writes the activity's window with the dialog's window over it (dimmed behind, centred). */
	private void shot(Activity activity, Dialog dialog) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws if the window is not laid out (width or height 0).
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		String name = activity.getClass().getSimpleName();
		if (dialog != null) {
			WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
			if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				// dimAmount 0..1 becomes black's alpha byte: 0.6 gives 153, so 0x99000000.
				canvas.drawColor((int) (attrs.dimAmount * 255) << 24);
			}
			View window = dialog.getWindow().getDecorView();
			// Centred with integer division: a 600-wide window on 1024 is shifted by 212.
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2, (bitmap.getHeight() - window.getHeight()) / 2);
			window.draw(canvas);
			name += "-" + dialog.getClass().getSimpleName();
		}
		// Two digits keep the files in shot order up to 99.
		File file = new File(OUT, String.format("%02d-%s.png", ++shots, name));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: " + file);
	}

	/** A finger down and up on the middle of the view. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre in window coordinates, which is what the root view dispatches in.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point, 50 ms apart, make a click.
		root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The button that says yes: "download now?", the version tips, else the guide's own button. */
	private View answer(View decor) {
		// Tried in order: "download now?", then the version tips, then the guide.
		View button = byName(decor, "tips_btn_ok");
		button = button != null ? button : byName(decor, "version_tips_affirm");
		return button != null ? button : lastClickable(decor);
	}

	private View byName(View root, String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// getIdentifier gives 0 for a name the package lacks.
		return id == 0 ? null : root.findViewById(id);
	}

	private static View lastClickable(View view) {
		// A later visible clickable view in depth-first order replaces an earlier one, and a
		// clickable child replaces its parent.
		View found = view.isClickable() && view.getVisibility() == View.VISIBLE ? view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = lastClickable(((ViewGroup) view).getChildAt(i));
			found = child != null ? child : found;
		}
		return found;
	}

	private static <T> T first(View view, Class<T> type) {
		// The first visible match in depth-first order. The parent is checked before its children.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
