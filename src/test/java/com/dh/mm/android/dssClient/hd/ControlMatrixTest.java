/*
 * Drives the ControlMatrix activity under Robolectric against a PlatformServer. Each test logs in,
 * sets decoder and device states through the server, builds the activity, and then checks screen
 * texts and the cuControlMatrix requests the server received. open waits until the pushed decoder
 * states are in DecoderStatues before building the activity, so the first screen texts already
 * reflect them. tearDown stops whatever server the test started.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.utilty.DecoderStatues;
import com.mm.android.avtest.AVPlaySDKActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Screen;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Tvwall;
import dh.android.protocol.dssprotocol.DHCFLRequest;
import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ControlMatrixTest {
	/**
	 * Set by open or by the test itself and stopped in tearDown; null when a test starts none.
	 */
	private PlatformServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** Logs in; the decoders' states then change to these (data set: 2000001 up, 2000002 down). */
	private ControlMatrix open(int up1, int up2) throws Exception {
		// Cleared first so the wait below cannot pass on states left from an earlier test.
		Map<String, Integer> states = DecoderStatues.getInstance().decoderStatus;
		states.clear();
		server = Platform.login("2.2.0");
		server.setDecoderStatus("2000001", up1);
		server.setDecoderStatus("2000002", up2);
		// Passes only when both decoders are present with the requested values; 1 is up and 0 is
		// down in these tests.
		Platform.waitFor(() -> states.size() == 2 && states.get("2000001") == up1 && states.get("2000002") == up2);
		// The activity is built only after the states have arrived, so its first layout uses them.
		return Robolectric.buildActivity(ControlMatrix.class).setup().get();
	}

	private static String screenText(ControlMatrix activity, int i) {
		// Child i of the wall layout is screen i, and its label shows that screen's state.
		View screen = ((ViewGroup) activity.findViewById(R.id.tvwall)).getChildAt(i);
		return ((TextView) screen.findViewById(R.id.screen_text)).getText().toString();
	}

	@Test
	public void dropsAChannelOnTheScreenOfItsDecoder() throws Exception {
		// open(0, 1) leaves 2000001 down and 2000002 up. Screen 2 is on 2000002 and empty, screen
		// 1 is on the down 2000001, and screen 3 has no decoder.
		ControlMatrix activity = open(0, 1);
		assertEquals(activity.getString(R.string.no_resource), screenText(activity, 2));
		assertEquals(activity.getString(R.string.down_decoder), screenText(activity, 1));
		assertEquals(activity.getString(R.string.no_decoder), screenText(activity, 3));
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		list.performItemClick(null, 1, 1); // department: device 1000001
		list.performItemClick(null, 3, 3); // device: its channels
		// long press the first channel, drop it in the middle of screen 2 (decoder 2000002)
		list.getOnItemLongClickListener().onItemLongClick(list, new View(activity), 4, 4);
		// The drop target is screen 2. The up event at its center, sent to the list, ends the drag
		// begun by the long click.
		View target = ((ViewGroup) activity.findViewById(R.id.tvwall)).getChildAt(2);
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2,
				at[1] + target.getHeight() / 2, 0));
		// The label changes only after the platform answers, hence the wait.
		Platform.waitFor(() -> screenText(activity, 2).equals(activity.getString(R.string.one_resource)));
		DHCFLRequest sent = server.received("cuControlMatrix").get(0);
		assertEquals("2000002", sent.get("decoderId"));
		// The task XML names the decoder and output 0, so screen 2 is output 0 of 2000002.
		assertTrue(sent.get("task"), sent.get("task").contains("decodeId=\"2000002\" tvIdx=\"0\""));
		// its clear goes to its own decoder and output
		target.findViewById(R.id.screen_close).performClick();
		// The second cuControlMatrix is the clear: cmd 2 for the same decoder and output.
		sent = server.received("cuControlMatrix").get(1);
		assertEquals("2", sent.get("cmd"));
		assertEquals("2000002", sent.get("decoderId"));
		assertEquals("0", sent.get("tvIdx"));
		// a status push reaches every screen of its decoder
		server.setDecoderStatus("2000001", 1);
		// Screens 0 and 1 both change from down to no_resource, so both belong to 2000001.
		Platform.waitFor(() -> screenText(activity, 0).equals(activity.getString(R.string.no_resource))
				&& screenText(activity, 1).equals(activity.getString(R.string.no_resource)));
	}

	@Test
	public void startsAndStopsATask() throws Exception {
		// open(1, 0) leaves 2000001 up and 2000002 down.
		ControlMatrix activity = open(1, 0);
		activity.findViewById(R.id.task_btn).performClick();
		// The task list opens in a popup, found as the application's latest popup window.
		ListView tasks = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.fun_list);
		tasks.performItemClick(null, 0, 0);
		activity.findViewById(R.id.start_btn).performClick();
		// The first press starts the chosen task and shows the success toast.
		assertEquals(activity.getString(R.string.task_success), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.start_btn).performClick();
		List<DHCFLRequest> sent = server.received("cuControlMatrix");
		// Three requests in all: the start with cmd 0 and the task XML, one not checked here, and
		// a cmd 2 for output 1 after the second press.
		assertEquals(3, sent.size());
		assertEquals("0", sent.get(0).get("cmd"));
		assertTrue(sent.get(0).get("task").startsWith("<task id=\"1\" name=\"大门轮巡\""));
		assertEquals("2", sent.get(2).get("cmd"));
		assertEquals("1", sent.get(2).get("tvIdx"));
		// back logs out: the screen is no longer told of events
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Platform.waitFor(activity::isFinishing);
		// Back must finish the activity and clear both listener fields, which are read by
		// reflection.
		assertNull(ReflectionHelpers.getField(DHClientManager.getCMSClientSingleInstance(), "mNetEventListener"));
		assertNull(ReflectionHelpers.getField(DHClientManager.instance(), "mDMSListener"));
	}

	@Test
	public void aWallOfAnotherSizeIsScaledToTheWallArea() throws Exception {
		server = Platform.login("2.2.0");
		// a second wall, twice the first one's size, with one screen on its right half
		Map<String, String> wall = Map.of("id", "2", "name", "大屏二", "width", "3840", "height", "2160");
		Map<String, String> screen = Map.of("left", "1920", "top", "0", "width", "1920", "height", "2160", "decoder", "2000001", "channelNum", "1");
		// Tvwall and Screen are built from these maps through their constructors by reflection,
		// then pushed onto the client's wall list before the activity reads it.
		Tvwall tvwall = ReflectionHelpers.callConstructor(Tvwall.class, ClassParameter.from(Map.class, wall));
		tvwall.getScreen().push(ReflectionHelpers.callConstructor(Screen.class, ClassParameter.from(Map.class, screen)));
		DHClientManager.getCMSClientSingleInstance().getTvWalls().push(tvwall);
		ControlMatrix activity = Robolectric.buildActivity(ControlMatrix.class).setup().get();
		// The wall popup's second item selects the new wall.
		activity.findViewById(R.id.tvwall_btn).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.fun_list))
				.performItemClick(null, 1, 1);
		ViewGroup.LayoutParams area = activity.findViewById(R.id.tvwall).getLayoutParams();
		AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) ((ViewGroup) activity.findViewById(R.id.tvwall)).getChildAt(0).getLayoutParams();
		// Scaled to the area, the screen's x and width are both half the area width (400 each in
		// an 800-wide area), with 1 pixel allowed for rounding.
		assertEquals(area.width / 2.0, at.x, 1);
		assertEquals(area.width / 2.0, at.width, 1);
	}

	@Test
	public void aDeviceWithAFavouriteGoesOffline() throws Exception {
		// Runs before open, so it is in place before login and before the activity exists.
		Platform.favourite("1");
		ControlMatrix activity = open(1, 0);
		server.setOnline("1000001", false);
		server.setDecoderStatus("2000002", 1); // a later push: the status has been handled
		// Pushes arrive in order, so once this later decoder change is seen, the offline push has
		// been handled.
		Platform.waitFor(() -> DecoderStatues.getInstance().decoderStatus.get("2000002") == 1);
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		list.performItemClick(null, 1, 1); // 总部: 分部, device 1000001
		list.performItemClick(null, 3, 3); // offline: it does not expand
		// 4 rows: nothing was added under the offline device.
		assertEquals(4, list.getCount());
	}

	@Test
	public void testScreenShowsAddGroup() {
		// No server is started here, so tearDown skips stop.
		server = null;
		// Only checks that the layout of AVPlaySDKActivity contains the add_ok view.
		assertNotNull(Robolectric.buildActivity(AVPlaySDKActivity.class).setup().get().findViewById(R.id.add_ok));
	}
}
