/*
 * Starts the debug screens with Robolectric and checks what each one does. The background screen
 * hands over to the download screen, and that download must end with the final file in place and
 * no temporary file. The video screen starts its local video again when it completes, and the
 * cover-flow screen opens without finishing. Only the download test starts StandIn, and it stops
 * it even if the wait fails.
 */
package test.ndjh.nddaily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.solderel.nddaily.R;
import com.solderel.nddaily.StandIn;
import com.solderel.nddaily.ui.NdVideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** The debug test screens, started as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backgroundScreenHandsOverToTheDownloadWhichEndsAtTheFinalName() throws Exception {
		// Both files are deleted first so that a leftover from an earlier run can't end the wait
		// early or pass the final checks.
		File temp = new File("/sdcard/XML.xml.tmp"), target = new File("/sdcard/XMLCCCC.xml");
		temp.delete();
		target.delete();
		StandIn.start(tmp.newFolder("records"));
		try {
			Activity back = Robolectric.buildActivity(TestBackGroundActivity.class).setup().get();
			back.findViewById(R.id.button1).performClick();
			Intent next = shadowOf(back).getNextStartedActivity();
			assertEquals(TestDownloadActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(back.isFinishing());

			// The started intent is passed on, so the download screen gets whatever the background
			// screen put into it.
			Robolectric.buildActivity(TestDownloadActivity.class, next).setup();
			// Unlike await, this loop does not fail on timeout; a missing target shows up as a
			// failed read in the comparison below.
			for (long deadline = System.currentTimeMillis() + 10000; !target.exists() && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			StandIn.stop();
		}
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/news.example/ipad/20110904/XML.xml").toPath()),
				Files.readAllBytes(target.toPath()));
		// The temporary file must be gone, so the download finishes under the final name.
		assertFalse(temp.exists());
	}

	@Test
	public void videoScreenPlaysTheLocalVideoAgainWhenItCompletes() {
		Activity screen = Robolectric.buildActivity(TestVideoViewActivity.class).setup().get();
		NdVideoView video = (NdVideoView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The cast to VideoView lets shadowOf return a ShadowVideoView.
		ShadowVideoView shadow = shadowOf((VideoView) video);
		assertEquals("/sdcard/yintian.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// Stopping first means the START state checked below can only come from the completion
		// listener restarting playback.
		video.stopPlayback();
		// Calls the listener directly, with a null MediaPlayer.
		shadow.getOnCompletionListener().onCompletion(null);

		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}

	@Test
	public void coverFlowScreenOpens() {
		Activity screen = Robolectric.buildActivity(TestCoverFlowActivity.class).setup().get();

		assertFalse(screen.isFinishing());
	}
}
