/*
 * Tests the feedback dialog reached from the main page's settings dialog. A message typed and sent
 * is posted, thanked by a toast, and the dialog closes. A blank message, or sending with no
 * network, gets a toast and leaves the dialog open with nothing recorded. setUp does the
 * navigation before each test and clears earlier toasts, so toast() reads only what the send
 * produced.
 */
package com.solderel.nddaily;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solderel.nddaily.db.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Feedback sent from the settings panel to the feedback service. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DatabaseHelper helper;
	private ActivityController<MainPageActivity> controller;
	private Dialog feedback;

	@Before
	public void setUp() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class)
				.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", Issues.newest(helper, tmp.getRoot()).getId());
		controller = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
		// After the settings click the looper is idled, so settingDialog exists before its
		// feedback button is clicked.
		controller.get().findViewById(R.id.btn_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().settingDialog.findViewById(R.id.btn_feedback).performClick();
		// At this point the newest dialog is the feedback dialog.
		feedback = ShadowDialog.getLatestDialog();
		// Clears toasts from startup so that assertions see only the send's toast.
		ShadowToast.reset();
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		helper.close();
		StandIn.stop();
	}

	private void send(String message) {
		((EditText) feedback.findViewById(R.id.msg_feedback)).setText(message);
		feedback.findViewById(R.id.send_feedback).performClick();
	}

	/** The dialog's toasts carry an icon and a text view (NDToast). */
	private static String toast() {
		// getLatestToast is null until a toast has shown, so this is read only after a send.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	@Test
	public void feedbackIsPostedToTheServiceAndThanked() throws Exception {
		send("第3版的图片太小了");
		// Sending completes asynchronously, so the test waits for the toast before checking
		// anything.
		Issues.await(() -> ShadowToast.getLatestToast() != null);

		assertEquals("反馈成功，感谢您的宝贵意见！", toast());
		assertFalse(feedback.isShowing());
		// The posted body, recorded in feedback.txt under the temporary root, must carry the
		// message as the JSON content field.
		String recorded = new String(Files.readAllBytes(new File(tmp.getRoot(), "feedback.txt").toPath()), UTF_8);
		assertTrue(recorded, recorded.contains("\"content\":\"第3版的图片太小了\""));
	}

	@Test
	public void blankMessageIsRefusedByTheDialog() {
		// Spaces and a newline alone count as blank.
		send("  \n ");

		assertEquals("发送内容不能为空！", toast());
		assertTrue(feedback.isShowing());
		// No file means nothing was posted.
		assertFalse(new File(tmp.getRoot(), "feedback.txt").exists());
	}

	@Test
	public void withoutANetworkTheDialogSaysSoAndSendsNothing() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked disconnected, so no network type is available.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}

		send("第3版的图片太小了");

		assertEquals("网络不可用", toast());
		assertTrue(feedback.isShowing());
		assertFalse(new File(tmp.getRoot(), "feedback.txt").exists());
	}
}
