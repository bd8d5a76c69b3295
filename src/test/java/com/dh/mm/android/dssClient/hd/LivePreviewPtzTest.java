/*
 * Checks the live screen's PTZ pad, lens buttons, full-screen gestures, preset dialog and talk
 * button by the requests the platform server receives, once for a 2.2.0 and once for a 3.0.0
 * login. open logs in afresh per version and plays a channel through LiveScreen. received waits
 * until an operation has enough requests and flattens the chosen keys into one string, which is
 * compared whole; last reads the newest request. The singleton client is logged out before every
 * server stop so the open screen does not react to a lost connection.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dh.mm.android.client.DHClientManager;

import dh.android.protocol.dssprotocol.DHCFLRequest;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class LivePreviewPtzTest {
	private PlatformServer mServer;

	@After
	public void tearDown() {
		DHClientManager.getCMSClientSingleInstance().logout(); // so that the screen sees no disconnect
		mServer.stop();
	}

	LiveScreen open(String version, String channel) throws Exception {
		// Each loop pass calls open, so the previous version's server is stopped here and only the
		// last one is left for tearDown.
		if (mServer != null) { // the last version's: logged out first, so that its screen sees no disconnect
			DHClientManager.getCMSClientSingleInstance().logout();
			mServer.stop();
		}
		mServer = Platform.login(version);
		return new LiveScreen().open(channel);
	}

	/** The requests of the operation, once there are count of them, as "key=value ..." of the keys. */
	String received(String operation, int count, String... keys) throws InterruptedException {
		Platform.waitFor(() -> mServer.received(operation).size() >= count);
		// Each request becomes "k1=v1 k2=v2 |", so two requests read for direction and stop give
		// "direction=1 stop=0 |direction=1 stop=1 |"; a key the request lacks prints as null.
		StringBuilder text = new StringBuilder();
		for (DHCFLRequest q : mServer.received(operation)) {
			for (String key : keys)
				text.append(key).append('=').append(q.get(key)).append(' ');
			text.append('|');
		}
		return text.toString();
	}

	@Test
	public void padDirectionSendsStartAndStop() throws Exception {
		for (String version : new String[] { "2.2.0", "3.0.0" }) {
			LiveScreen s = open(version, "车库");
			// On 3.0 the requests carry param=1; on 2.2 they carry none, which received prints as
			// null. %s takes the stop flag, so String.format(form, 0) on 3.0 gives " channel=2
			// stop=0 param=1 |".
			String form = " channel=2 stop=%s param=" + (version.startsWith("3.0") ? "1" : "null") + " |";
			View cloud = s.find(R.id.cloud);
			cloud.draw(new Canvas(Bitmap.createBitmap(270, 270, Bitmap.Config.ARGB_8888))); // lays out its cells
			LiveScreen.touch(cloud, 0, MotionEvent.ACTION_DOWN, 135, 20); // up
			received("cuPtz", 1);
			LiveScreen.touch(cloud, 0, MotionEvent.ACTION_UP, 135, 20);
			// The release sends a second cuPtz; waiting on the newest request's stop flag keeps
			// the read below from running before it arrives.
			Platform.waitFor(() -> last("cuPtz").get("stop").equals("1"));
			String ptz = received("cuPtz", 2, "direction", "hSpeed", "deviceId", "channel", "stop", "param");
			assertTrue(ptz, ptz.startsWith("direction=1 hSpeed=5 deviceId=1000001" + String.format(form, 0)));
			assertTrue(ptz, ptz.endsWith("direction=1 hSpeed=5 deviceId=1000001" + String.format(form, 1)));
			// a cancelled press, and a press the pad was disabled during, also stop the camera
			for (int end : new int[] { MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP }) {
				LiveScreen.touch(cloud, 0, MotionEvent.ACTION_DOWN, 135, 20);
				Platform.waitFor(() -> last("cuPtz").get("stop").equals("0"));
				// The CANCEL pass keeps the pad enabled; the UP pass disables it before the
				// release. Both ways of ending a press must still send stop=1.
				cloud.setEnabled(end == MotionEvent.ACTION_CANCEL);
				LiveScreen.touch(cloud, 0, end, 135, 20);
				cloud.setEnabled(true);
				Platform.waitFor(() -> last("cuPtz").get("stop").equals("1"));
			}
			// lens: zoom in; full screen: a fling to the left turns the camera right (4), spread fingers zoom in
			s.click(R.id.zoomin);
			// One zoom-in click gives two cuCameraOperation requests, start then stop, so the
			// expected text is zoom formatted with 0 and then 1.
			String zoom = "operation=1 type=1 deviceId=1000001" + form;
			String[] keys = { "operation", "type", "deviceId", "channel", "stop", "param" };
			assertEquals(String.format(zoom + zoom, 0, 1), received("cuCameraOperation", 2, keys));
			s.doubleTap(0);
			Platform.waitFor(() -> s.find(R.id.preview2_layout).getVisibility() == View.GONE);
			// The cuPtz requests already received are counted so that the fling's two requests are
			// read as the last two.
			int n = mServer.received("cuPtz").size();
			View surface = s.view(0, R.id.preview);
			long t = SystemClock.uptimeMillis();
			// Three events 10 ms apart at y 300 move x from 700 to 600 to 500, a leftward fling.
			for (int i = 0; i < 3; i++)
				LiveScreen.touch(surface, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 700 - i * 100, 300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the stop follows 200 ms later
			assertTrue(received("cuPtz", n + 2, "direction", "stop").endsWith("direction=4 stop=0 |direction=4 stop=1 |"));
			pinch(surface, 100, 400);
			// The spread adds another start and stop pair, so four zoom-ins are now expected.
			assertEquals(String.format(zoom + zoom + zoom + zoom, 0, 1, 0, 1), received("cuCameraOperation", 4, keys));
			// rights: 大厅 has no PTZ right, 1000002 no talk right
			s.tap("大厅");
			Platform.waitFor(() -> !s.find(R.id.zoomin).isEnabled());
			assertFalse(s.find(R.id.point).isEnabled());
			assertTrue(s.find(R.id.talk).isEnabled());
			s.tap("分部");
			s.tap("仓库摄像机");
			s.tap("仓库东");
			Platform.waitFor(() -> !s.find(R.id.talk).isEnabled());
		}
	}

	/**
	 * Reads the newest request; the list must already hold one, as it does after the presses
	 * above.
	 */
	DHCFLRequest last(String operation) {
		List<DHCFLRequest> list = mServer.received(operation);
		return list.get(list.size() - 1);
	}

	/** Two fingers at distance from, then at distance to, and one lifted. */
	static void pinch(View view, int from, int to) {
		// Both fingers stay at y 0 and are centred on x 600: at d=100 they sit at 550 and 650, at
		// d=400 at 400 and 800.
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		for (int d : new int[] { from, to }) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 600 - d / 2;
			at[1].x = 600 + d / 2;
			// Pointer index 1 is shifted into the action, so the first event puts the second
			// finger down and the second lifts it; no plain DOWN or MOVE is sent.
			int action = (d == from ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void presetFromThePlatformIsCalled() throws Exception {
		for (String version : new String[] { "2.2.0", "3.0.0" }) {
			LiveScreen s = open(version, "门口");
			// The previous dialog is remembered so that the wait notices the new one, even when
			// the last version's dialog is still the latest.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			s.click(R.id.point);
			Platform.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("门禁", dialog.getListView().getAdapter().getItem(1));
			shadowOf(dialog).clickOnItem(1);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			String preset = received("cuPtz", 1, "deviceId", "channel", "presetCode", "presetName");
			// The preset request carries channel 0 on 2.2 and 1 on 3.0, and the chosen item's name
			// and code 2.
			assertEquals("deviceId=1000001 channel=" + (version.startsWith("3.0") ? 1 : 0) + " presetCode=2 presetName=门禁 |", preset);
		}
	}

	@Test
	public void talkStartsAndStops() throws Exception {
		for (String version : new String[] { "2.2.0", "3.0.0" }) {
			LiveScreen s = open(version, "门口");
			ImageView talk = (ImageView) s.click(R.id.talk);
			// The icon changes to talk_on_select only once talking has started, so this waits for
			// that.
			Platform.waitFor(() -> R.drawable.talk_on_select == shadowOf(talk.getDrawable()).getCreatedFromResId());
			assertEquals("cameraId=1000001 |", received("cuStartTalk", 1, "cameraId"));
			Platform.waitFor(() -> mServer.media().received().toString().contains("AUDIO")); // the microphone's
			s.click(R.id.talk);
			assertEquals(R.drawable.talk_select, shadowOf(talk.getDrawable()).getCreatedFromResId());
			// The pattern must match the whole list's toString up to its closing bracket, so the
			// TEARDOWN for the talk URL of 1000001 has to be the last media request.
			Platform.waitFor(() -> mServer.media().received().toString().matches(".*TEARDOWN [^ ]*/talk\\?dev=1000001]"));
			Platform.waitFor(() -> mServer.received("cuStopTalk").size() == 1); // the platform's talk session
		}
	}
}
