/*
 * Drives LoginActivity against a PlatformServer started by Platform.start. type builds a fresh
 * screen, fills address, port, user and password, and presses sign in. The tests then wait on the
 * wait dialog and alert dialogs and check what the server received. assertLoggedIn checks a
 * successful login through the started activity, the stored platform version, the single DMS
 * request and the department tree held by the client singleton. tearDown logs that singleton out
 * before stopping the server, since the singleton outlives each test.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.utilty.DSSInfo;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Stays null in tests that start no server, which tearDown checks before logging out.
	 */
	private PlatformServer mServer;
	private LoginActivity mActivity;

	@After
	public void tearDown() {
		if (mServer != null) {
			// Logging out first keeps the singleton from carrying this session into the next test.
			DHClientManager.getCMSClientSingleInstance().logout();
			mServer.stop();
		}
	}

	@Test
	public void wrongPasswordShowsItsMessageThenLoginOpensLivePreviewWithTree() throws Exception {
		mServer = Platform.start("2.2.0");
		// The port comes from the server, which bound a free one.
		type("127.0.0.1", "" + mServer.getPort(), "admin", "wrong");
		// Taken right after sign in, when the latest dialog is the wait dialog.
		Dialog wait = ShadowDialog.getLatestDialog();
		// A different alert than the wait dialog, with the wait dialog gone, means the login
		// answer was handled.
		Platform.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wait && !wait.isShowing());
		assertEquals(mActivity.getString(R.string.login_PASSWORD_INVALID), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		text(R.id.password_edit).setText("admin123");
		// The same screen is reused; only the password changes.
		click(R.id.signin_button);
		Platform.waitFor(() -> !wait.isShowing()); // dismissed once the DMS is connected
		// 2.2.0 reaches the DMS with cuConnectToDMS, while 3.0.0 uses cuGetServerList.
		assertLoggedIn("2.2.0", "cuConnectToDMS");
		// 2.x: the group index and count in the title
		assertEquals(mActivity.getString(R.string.progress) + "1/1", shadowOf(wait).getTitle());

		// the next start has the address and user, not the password (remember is off)
		mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The rebuilt screen fills its fields from what the earlier login saved.
		assertEquals("" + mServer.getPort(), text(R.id.edit_port).getText().toString());
		assertEquals("admin", text(R.id.username_edit).getText().toString());
		assertEquals("", text(R.id.password_edit).getText().toString());
	}

	@Test
	public void platform3_0ShowsTheOverallBarAndOpensLivePreview() throws Exception {
		mServer = Platform.start("3.0.0");
		type("127.0.0.1", "" + mServer.getPort(), "admin", "admin123");
		Dialog wait = ShadowDialog.getLatestDialog();
		Platform.waitFor(() -> !wait.isShowing());
		assertLoggedIn("3.0.0", "cuGetServerList");
		// the overall bar with its cancel button, no group count in the title
		assertEquals(View.VISIBLE, wait.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.VISIBLE, wait.findViewById(R.id.progressBtn).getVisibility());
		assertEquals(mActivity.getString(R.string.wait), shadowOf(wait).getTitle());
	}

	@Test
	public void fieldChecksShowTheirErrorsAndSendNothing() {
		String[][] cases = {{"", "9000", "admin"}, {"127.0.0.1", "", "admin"}, {"127.0.0.1", "0", "admin"},
				{"127.0.0.1", "99999999999", "admin"}, {"127.0.0.1", "9000", ""}};
		// fields and errors line up with cases by index: an empty port gives port_null, while 0
		// and an 11-digit port both give port_error.
		int[] fields = {R.id.edit_ip, R.id.edit_port, R.id.edit_port, R.id.edit_port, R.id.username_edit};
		int[] errors = {R.string.login_ip_null, R.string.login_port_null, R.string.login_port_error,
				R.string.login_port_error, R.string.login_username_null};
		for (int i = 0; i < cases.length; i++) {
			type(cases[i][0], cases[i][1], cases[i][2], "admin123");
			assertEquals(mActivity.getString(errors[i]), text(fields[i]).getError().toString());
			// No dialog means no wait dialog was opened, so no login was sent.
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void backAsksBeforeExitAndCancelKeepsTheScreen() {
		mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both down and up are sent, as a real key press makes both.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.main_dialog_mess), shadowOf(question).getMessage());
		assertTrue(question.isShowing());
		assertFalse(mActivity.isFinishing());
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal posted by the button click.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(question.isShowing());
		assertFalse(mActivity.isFinishing());
	}

	/** LivePreviewActivity opened with the platform's tree and version; the DMS request was made. */
	private void assertLoggedIn(String version, String dmsRequest) {
		// getNextStartedActivity consumes the recorded intent, so each login is checked once.
		assertEquals(LivePreviewActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(version, DSSInfo.getDssVersion());
		// Exactly one request, not at least one.
		assertEquals(1, mServer.received(dmsRequest).size());
		DHCFLGetFileResponse.Department root = DHClientManager.getCMSClientSingleInstance().getMDepartments();
		// The name and first device id are the ones the stub server serves.
		assertEquals("总部", root.getName());
		assertEquals("1000001", root.getDevice().get(0).getId());
	}

	private void type(String ip, String port, String user, String password) {
		mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(R.id.edit_ip).setText(ip);
		text(R.id.edit_port).setText(port);
		text(R.id.username_edit).setText(user);
		text(R.id.password_edit).setText(password);
		click(R.id.signin_button);
	}

	private EditText text(int id) {
		return (EditText) mActivity.findViewById(id);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
	}
}
