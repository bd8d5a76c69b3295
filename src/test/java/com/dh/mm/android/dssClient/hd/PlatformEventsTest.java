/*
 * Tests how pushes from the stub server (device online or offline, decoder status, a dropped
 * connection) and logging out show on the screens. login clears the status singletons, logs in
 * through Platform and waits for the two decoder states pushed at login, so later pushes are not
 * mixed with them. liveWithChannel builds on that a live screen already playing one channel. click
 * finds tree rows by element id rather than position. mServer is shared by the helpers and
 * tearDown, which logs out before stopping it.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.utilty.DecoderStatues;
import com.dh.mm.android.utilty.DeviceStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.PlatformServer;

/** Pushes of the platform stand-in (device and decoder status, a dropped connection) and log out, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlatformEventsTest {
	private PlatformServer mServer;

	@After
	public void tearDown() {
		DHClientManager.getCMSClientSingleInstance().logout(); // so that the screen sees no disconnect
		mServer.stop();
	}

	@Test
	public void deviceOfflineCollapsesItAndClosesItsWindowOnlineLetsItExpand() throws Exception {
		// Seeded before the live screen is built, so it reads this favourite.
		Platform.favourite("1");
		LivePreviewActivity live = liveWithChannel();
		ListView tree = live.findViewById(R.id.preview_device_list);
		// the second window, chosen, plays 仓库东: no PTZ or talk right
		live.findViewById(R.id.preview2_layout).findViewById(R.id.preview).performClick();
		// Rows are found by element id; the department, the device and its channel are clicked in
		// turn.
		click(tree, "2");
		click(tree, "1000002");
		click(tree, "1000002$0");
		// The chosen window has no talk right once its channel plays.
		Platform.waitFor(() -> !live.findViewById(R.id.talk).isEnabled());
		// Counted with device 1000001 expanded; expanding it adds four rows, which the checks
		// below use.
		int rows = tree.getCount();
		mServer.setOnline("1000001", false);
		Platform.waitFor(() -> live.getString(R.string.device_down).equals(ShadowToast.getTextOfLatestToast()));
		// The wait allows for the message arriving after the toast, since nothing waits for an
		// answer.
		Platform.waitFor(() -> !mServer.received("cuStopVideo").isEmpty()); // sent without waiting for an answer
		assertEquals(1, mServer.received("cuStopVideo").size());
		// Going offline collapses the device, removing its four rows.
		assertEquals(rows - 4, tree.getCount());
		assertFalse(live.findViewById(R.id.zoomin).isEnabled()); // the first window closed; the chosen one keeps its rights
		assertFalse(live.findViewById(R.id.talk).isEnabled());
		mServer.setOnline("1000001", true);
		// Status 1 is set by the online push; status 2 by the offline push, as the next test
		// shows.
		Platform.waitFor(() -> Integer.valueOf(1).equals(DeviceStatus.getInstance().devicesStatus.get("1000001")));
		click(tree, "1000001");
		assertEquals(rows, tree.getCount());
		// hidden when it goes offline, the device (not its favourite) takes the status: it does not expand
		click(tree, "1");
		mServer.setOnline("1000001", false);
		mServer.setDecoderStatus("2000002", 1); // a later push: the status has been handled
		Platform.waitFor(() -> Integer.valueOf(1).equals(DecoderStatues.getInstance().decoderStatus.get("2000002")));
		// Re-expanding the department and clicking the device leaves it collapsed, so the count
		// stays four short.
		click(tree, "1");
		click(tree, "1000001");
		assertEquals(rows - 4, tree.getCount());
	}

	@Test
	public void aLiveScreenLeftByItsMenuIsToldNoMoreEvents() throws Exception {
		login();
		ActivityController<LivePreviewActivity> live = Robolectric.buildActivity(LivePreviewActivity.class).setup();
		live.get().findViewById(R.id.main_btn).findViewById(R.id.menu_btn).performClick();
		shadowOf(live.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.localconfig).performClick();
		// Destroyed after leaving through the menu, so only the settings path has unregistered it.
		live.destroy();
		// told of the first, the destroyed screen would stop the client reading the second
		mServer.setOnline("1000001", false);
		// Both statuses arriving shows the client kept reading after the first push.
		Platform.waitFor(() -> Integer.valueOf(2).equals(DeviceStatus.getInstance().devicesStatus.get("1000001")));
		mServer.setOnline("1000001", true);
		Platform.waitFor(() -> Integer.valueOf(1).equals(DeviceStatus.getInstance().devicesStatus.get("1000001")));
	}

	@Test
	public void decoderStatusReachesTheTvWall() throws Exception {
		login();
		ControlMatrix matrix = Robolectric.buildActivity(ControlMatrix.class).setup().get();
		// The third screen of the wall, whose decoder starts with no status.
		TextView text = ((ViewGroup) matrix.findViewById(R.id.tvwall)).getChildAt(2).findViewById(R.id.screen_text);
		assertEquals(matrix.getString(R.string.down_decoder), text.getText().toString());
		mServer.setDecoderStatus("2000002", 1);
		Platform.waitFor(() -> text.getText().toString().equals(matrix.getString(R.string.no_resource)));
		assertEquals(Integer.valueOf(1), DecoderStatues.getInstance().decoderStatus.get("2000002"));
	}

	@Test
	public void droppedConnectionShowsBreakoutAndConfirmLeaves() throws Exception {
		login();
		Activity screen = Robolectric.buildActivity(LocalConfigActivity.class).setup().get();
		// The server closes the connection from its side.
		mServer.drop();
		Platform.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.breakout), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Platform.waitFor(screen::isFinishing);
		// Both listeners are cleared once the screen leaves.
		assertNull(ReflectionHelpers.getField(DHClientManager.getCMSClientSingleInstance(), "mNetEventListener"));
		assertNull(ReflectionHelpers.getField(DHClientManager.instance(), "mDMSListener"));
	}

	@Test
	public void backTwiceLogsOutAndLoginWorksAgain() throws Exception {
		LivePreviewActivity live = liveWithChannel();
		// The first back only shows the confirm toast.
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(live.getString(R.string.conform_again), ShadowToast.getTextOfLatestToast());
		assertFalse(live.isFinishing());
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Platform.waitFor(live::isFinishing);
		// Logging out stops the one playing video and sends one cuLogout.
		assertEquals(1, mServer.received("cuStopVideo").size());
		assertEquals(1, mServer.received("cuLogout").size());
		assertTrue(DeviceStatus.getInstance().devicesStatus.isEmpty());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_ip)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.edit_port)).setText(String.valueOf(mServer.getPort()));
		((EditText) login.findViewById(R.id.username_edit)).setText("admin");
		((EditText) login.findViewById(R.id.password_edit)).setText("admin123");
		login.findViewById(R.id.signin_button).performClick();
		Platform.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Two logins: the first from login(), the second from this screen.
		assertEquals(2, mServer.received("cuLogin").size());
	}

	/** Logs in and waits for the states the platform pushes at login (the decoders come last). */
	private void login() throws Exception {
		// The status singletons persist between tests and are cleared first, so the count of 2
		// below reflects this login alone.
		DeviceStatus.clear();
		DecoderStatues.getInstance().decoderStatus.clear();
		mServer = Platform.login("2.2.0");
		Platform.waitFor(() -> DecoderStatues.getInstance().decoderStatus.size() == 2);
	}

	/** The live screen playing channel 1 of device 1000001, its department and device expanded. */
	private LivePreviewActivity liveWithChannel() throws Exception {
		login();
		LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		ListView tree = live.findViewById(R.id.preview_device_list);
		click(tree, "1");
		click(tree, "1000001");
		click(tree, "1000001$0");
		// A PLAY line at the media server shows the stream was requested.
		Platform.waitFor(() -> mServer.media().received().stream().anyMatch(line -> line.startsWith("PLAY")));
		return live;
	}

	private static void click(ListView tree, String id) {
		for (int i = 0; i < tree.getCount(); i++)
			if (((ListElement) tree.getItemAtPosition(i)).getId().equals(id)) {
				// Clicks by position with no view.
				tree.performItemClick(null, i, i);
				return;
			}
		// Reached when no row has this id.
		throw new AssertionError("no row " + id);
	}
}
