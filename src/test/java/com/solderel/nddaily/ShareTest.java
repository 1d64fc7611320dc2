package com.solderel.nddaily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.velririx.android.ui.button.ChangeButton;
import com.velririx.android.ui.progress.ProgressMessageManager;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** A page shared to the microblog, and the account switch in the settings panel. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opened for each test in setUp and closed in tearDown; Issues.newest uses it to supply the
	 * issue the reader shows.
	 */
	private DatabaseHelper helper;
	/**
	 * Kept so that tearDown can take the same activity through the rest of its lifecycle.
	 */
	private ActivityController<BookPageActivity> controller;
	private BookPageActivity reader;

	@Before
	public void setUp() throws Exception {
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The month-books extra is a literal key, and its id is that of the issue Issues.newest
		// prepares under the per-test temporary folder.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookPageActivity.class)
				.putExtra("_INTENT_ARGUMENT_MONTH_BOOKS_ID", Issues.newest(helper, tmp.getRoot()).getId())
				.putExtra(BookPageActivity.INTENT_ARGUMENT_START_POSITION, 1);
		// setup() takes the activity through create, start and resume before any click.
		controller = Robolectric.buildActivity(BookPageActivity.class, intent).setup();
		reader = controller.get();
		// Flushes work the activity posted while it was being created, so each test starts from a
		// settled screen.
		idle();
	}

	@After
	public void tearDown() throws Exception {
		// Lifecycle calls go in their normal order, pause then stop then destroy, so the
		// activity's teardown code runs as on a device.
		controller.pause().stop().destroy();
		helper.close();
		StandIn.stop();
	}

	private static void idle() {
		// Runs only the tasks that are due now and does not advance the clock, so delayed work is
		// left alone.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String progressMessage() {
		// Reads whatever the shared progress dialog shows last, so it must be called after the
		// idle() that follows the action under test.
		return ((TextView) ProgressMessageManager.getMessageInstance().getProgressDialog().findViewById(R.id.progress_msg_text)).getText().toString();
	}

	@Test
	public void sharingSignsInFirstThenPostsTheEditedTextAndTheCover() throws Exception {
		// Taken before the click, so that its horizontal cover file can later be compared byte for
		// byte with the media that was posted.
		BookPage page = reader.getSharePage();

		reader.findViewById(R.id.btn_share).performClick();
		idle();

		// No account is bound beforehand, so a bound SINA account after one click shows that
		// sharing signs in first.
		assertTrue(UMInfoAgent.isOauthed(reader, SHARE_MEDIA.SINA));
		assertTrue(reader.weiboShareDialog.isShowing());
		EditText text = (EditText) reader.weiboShareDialog.findViewById(R.id.weibo_share_edit);
		// The prefilled text comes from the page's data in the sample issue, so this exact string
		// depends on that data.
		assertEquals("评论 评论,长文 ", text.getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) reader.weiboShareDialog.findViewById(R.id.weibo_share_image)).getDrawable()).getBitmap());

		// Replacing the prefilled text checks that the edited text, and not the original, is what
		// gets posted.
		text.setText("今天的评论版");
		reader.weiboShareDialog.findViewById(R.id.weibo_share_btn_send).performClick();
		idle();

		UMSocialService social = UMServiceFactory.getUMSocialService("com.solderel.nddaily", RequestType.SOCIAL);
		assertEquals("今天的评论版", social.getLastShareContent());
		// The posted media must be the bytes of the page's horizontal cover file.
		assertArrayEquals(Files.readAllBytes(new File(page.getHori_cover_local_path()).toPath()), social.getLastShareMedia().getData());
		assertEquals("分享成功!", progressMessage());
		// On success the share dialog is closed.
		assertFalse(reader.weiboShareDialog.isShowing());
	}

	@Test
	public void aSendThatFailsLeavesTheSendButtonForAnotherTry() throws Exception {
		reader.findViewById(R.id.btn_share).performClick();
		idle();
		// Removes the SINA authorization while the share dialog stays open, so the send below goes
		// out without an account. The listener does nothing.
		UMServiceFactory.getUMSocialService("com.solderel.nddaily", RequestType.SOCIAL).deleteOauth(reader, SHARE_MEDIA.SINA, new SocializeListeners.SocializeClientListener() {
			public void onStart() {
			}

			public void onComplete(int status, SocializeEntity entity) {
			}
		});
		idle();
		View send = reader.weiboShareDialog.findViewById(R.id.weibo_share_btn_send);

		send.performClick();
		idle();

		assertEquals("分享失败!", progressMessage());
		// After the failure the send button can still be clicked, so the user can try again.
		assertTrue(send.isClickable());
	}

	@Test
	public void accountSwitchBindsShowingTheScreenNameAndUnbinds() throws Exception {
		reader.findViewById(R.id.btn_setting).performClick();
		idle();
		// The account row is a ChangeButton. Child 0 is the screen-name text, child 1 is clicked
		// to unbind and child 2 to bind.
		ChangeButton account = (ChangeButton) reader.settingDialog.findViewById(R.id.nddaily_settings_sinaweibo);
		TextView name = (TextView) account.getChildAt(0);

		account.getChildAt(2).performClick();
		idle();

		assertTrue(UMInfoAgent.isOauthed(reader, SHARE_MEDIA.SINA));
		assertEquals(View.VISIBLE, name.getVisibility());
		// The name must be non-empty, whatever account the sign-in returns.
		assertFalse(name.getText().toString().isEmpty());

		account.getChildAt(1).performClick();
		// Unbinding asks for confirmation, and the positive button of the newest alert confirms
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(UMInfoAgent.isOauthed(reader, SHARE_MEDIA.SINA));
		// After unbinding, the name view is hidden entirely (GONE), not just emptied.
		assertEquals(View.GONE, name.getVisibility());
	}
}
