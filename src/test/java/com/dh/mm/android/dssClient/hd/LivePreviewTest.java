/*
 * Exercises LivePreviewActivity through LiveScreen against a logged-in platform server. The tests
 * cover playing a tapped channel and the window controls, snapshot and record files on the
 * emulated SD card, opening by popup and by drag after a 3.0.0 login, and the three tree types
 * with favourites. Assertions read widget state, the media server's RTSP lines, platform requests,
 * toasts and dialogs. tearDown logs the singleton client out before stopping the server, as the
 * PTZ tests do.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.mm.android.avplaysdk.StreamFrame;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class LivePreviewTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private PlatformServer mServer;

	@After
	public void tearDown() {
		DHClientManager.getCMSClientSingleInstance().logout(); // so that the screen sees no disconnect
		mServer.stop();
	}

	@Test
	public void tapOnAChannelPlaysItsStream() throws Exception {
		mServer = Platform.login("2.2.0");
		LiveScreen s = new LiveScreen().open("门口");
		assertEquals(View.GONE, s.view(0, R.id.icon).getVisibility());
		// The second RTSP request is the PLAY for device 1000001, num=1, asking for stream=2 at
		// 352x288.
		assertTrue(mServer.media().received().get(1).matches("PLAY .*/live\\?dev=1000001&num=1&stream=2&w=352&h=288"));
		// the function panel shows only once its tab is chosen
		assertEquals(View.GONE, s.find(R.id.preview_function).getVisibility());
		s.activity.getTabHost().getTabWidget().getChildAt(1).performClick();
		assertEquals(View.VISIBLE, s.find(R.id.preview_function).getVisibility());
		// window jobs: swap by dragging, list hidden and shown, sound, mode Six, full screen and back, close all
		LiveScreen.drag(s.view(0, R.id.preview), 400, 100, null, 890, 100);
		assertEquals(490, ((AbsoluteLayout.LayoutParams) s.find(R.id.preview1_layout).getLayoutParams()).x);
		assertEquals(0, ((AbsoluteLayout.LayoutParams) s.find(R.id.preview2_layout).getLayoutParams()).x);
		View listButton = s.find(R.id.list_btn).findViewById(R.id.menu_btn);
		listButton.performClick();
		assertEquals(View.GONE, s.activity.getTabHost().getVisibility());
		// With the list hidden the windows widen; preview1 becomes 640 wide on this 1280 wide
		// screen.
		assertEquals(640, s.find(R.id.preview1_layout).getLayoutParams().width);
		listButton.performClick();
		assertEquals(View.VISIBLE, s.activity.getTabHost().getVisibility());
		ImageView sound = (ImageView) s.click(R.id.soubd);
		assertEquals(R.drawable.sound_select_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		s.click(R.id.mode);
		// The mode button switches to six windows, so the sixth layout becomes visible.
		Platform.waitFor(() -> s.find(R.id.preview6_layout).getVisibility() == View.VISIBLE);
		s.doubleTap(0);
		Platform.waitFor(() -> s.find(R.id.preview2_layout).getVisibility() == View.GONE);
		s.doubleTap(0);
		Platform.waitFor(() -> s.find(R.id.preview2_layout).getVisibility() == View.VISIBLE);
		s.click(R.id.close_all);
		// Closing all removes window 0's player, shows its icon again and sends one cuStopVideo.
		assertEquals(null, s.window(0, "surfacePlayer"));
		assertEquals(View.VISIBLE, s.view(0, R.id.icon).getVisibility());
		Platform.waitFor(() -> mServer.received("cuStopVideo").size() == 1);
	}

	@Test
	public void snapshotAndRecordWriteFiles() throws Exception {
		mServer = Platform.login("2.2.0");
		LiveScreen s = new LiveScreen().open("车库");
		// With the card unmounted the snapshot is refused with the no_sdcard toast before any file
		// is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		s.click(R.id.snapshot);
		assertEquals(mApp.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String card = Environment.getExternalStorageDirectory().getPath();
		ShadowStatFs.registerStats(card, 100, 10, 10); // 40 KiB free
		s.click(R.id.record);
		assertEquals(mApp.getString(R.string.sdcard_full), ShadowToast.getTextOfLatestToast());
		// The free space is raised here so that both buttons work below.
		ShadowStatFs.registerStats(card, 100000, 50000, 50000);

		// The directories are listed before the clicks, so added later returns only the files
		// those clicks wrote.
		List<File> pictures = LiveScreen.files("/sdcard/snapshot"), videos = LiveScreen.files("/sdcard/snapshot/video");
		s.click(R.id.snapshot);
		assertEquals(mApp.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
		File picture = LiveScreen.added(pictures, "/sdcard/snapshot").get(0);
		assertTrue(picture.getName().matches("\\d{14}\\.jpg"));
		// The name is 14 digits plus ".jpg", and the first two bytes, FF D8, are the JPEG start
		// marker.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(Files.readAllBytes(picture.toPath()), 2));
		s.click(R.id.record);
		assertEquals(View.VISIBLE, s.view(0, R.id.camera).getVisibility());
		List<File> record = LiveScreen.added(videos, "/sdcard/snapshot/video");
		// One recording writes a .dav and a .jpg with the same 14-character prefix; added sorts by
		// path, so the .dav comes first.
		assertEquals(Arrays.asList(".dav", ".jpg"), Arrays.asList(record.get(0).getName().substring(14), record.get(1).getName().substring(14)));
		// The file must pass 10000 bytes before recording stops; its first frame is then read back
		// with the 352 width of this stream.
		Platform.waitFor(() -> record.get(0).length() > 10000);
		s.click(R.id.record);
		assertEquals(false, s.window(0, "isRecording"));
		assertEquals(352, StreamFrame.read(new FileInputStream(record.get(0))).width);
	}

	@Test
	public void version3_0OpensByPopupAndDragThroughTheRedirect() throws Exception {
		mServer = Platform.login("3.0.0");
		LiveScreen s = new LiveScreen();
		s.tap("总部");
		s.tap("大门编码器");
		// A long press on the channel icon opens a popup whose s_main entry plays the channel.
		s.rowView("门口").findViewById(R.id.changel_icon).performLongClick();
		shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.s_main).performClick();
		Platform.waitFor(() -> (Boolean) s.window(0, "canSnapshot"));
		List<String> rtsp = mServer.media().received();
		// The first SETUP asks the monitor path for cameraid 1000001$1$1, URL-encoded as %24; the
		// server redirects it.
		assertTrue(rtsp.get(0), rtsp.get(0).matches("SETUP .*/monitor/.*cameraid=1000001%241%241.*")); // 302 to:
		// After the redirect a SETUP reaches the live path for stream=1 at 704x576.
		assertTrue(rtsp.toString(), rtsp.stream().anyMatch(l -> l.matches("SETUP .*/live\\?dev=1000001&num=1&stream=1&w=704&h=576")));
		// drag 车库 onto window 2
		LiveScreen.drag(s.list, 100, s.rowView("车库").getTop() + 60,
				() -> s.list.getOnItemLongClickListener().onItemLongClick(s.list, s.rowView("车库"), s.row("车库"), 0), 900, 100);
		Platform.waitFor(() -> (Boolean) s.window(1, "canSnapshot"));
		// a tap opens 大厅 on the chosen, busy window 2: its stream makes way
		s.tap("大厅");
		// 大厅 plays as num=3, and the stream it replaces is stopped with one cuStopVideo.
		Platform.waitFor(() -> mServer.media().received().toString().contains("num=3"));
		Platform.waitFor(() -> mServer.received("cuStopVideo").size() == 1);
	}

	@Test
	public void treeTypesWithFavouritesOnTop() throws Exception {
		mServer = Platform.login("2.2.0");
		Platform.favourite("9"); // no channel 9
		String favorite = mApp.getString(R.string.favorite);
		// 1: flat departments that hold devices; an offline device does not expand; rights; a refused request
		LiveScreen s = LiveScreen.tree(1, favorite, "总部", "分部");
		s.tap("分部");
		s.tap("停车场");
		assertEquals(Arrays.asList(favorite, "总部", "分部", "仓库摄像机", "停车场"), s.titles());
		s.tap("仓库摄像机");
		s.tap("仓库西");
		assertEquals(mApp.getString(R.string.no_live_right), ShadowToast.getTextOfLatestToast());
		s.tap(favorite);
		s.tap(mApp.getString(R.string.single_favorite));
		s.tap("fav");
		Platform.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(mApp.getString(R.string.url_INVALID_CAMERA_ID), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// 2: the tree
		s = LiveScreen.tree(2, favorite, "总部");
		s.tap("总部");
		assertEquals(Arrays.asList(favorite, "总部", "分部", "大门编码器"), s.titles());
		// 3: drill-down with breadcrumbs
		s = LiveScreen.tree(3, favorite, "总部");
		s.tap("总部");
		assertEquals(Arrays.asList("分部", "大门编码器"), s.titles());
		// The first breadcrumb shows in listview_text_bg colour; clicking it returns the list to
		// the top level.
		TextView crumb = (TextView) ((ViewGroup) s.find(R.id.root)).getChildAt(0);
		assertEquals(mApp.getResources().getColor(R.color.listview_text_bg), crumb.getCurrentTextColor());
		crumb.performClick();
		assertEquals(Arrays.asList(favorite, "总部"), s.titles());
	}
}
