/*
 * Drives the local-config screen and the add-group dialog after a 2.2.0 login, then opens the live
 * and playback screens to see what they picked up. A setting is chosen by clicking its item,
 * idling the main looper, then clicking an option. Results are read from private fields by
 * reflection or by SQL on favorite.db. The touch and drag helpers turn a list and a row title into
 * a point in the coordinates of the view that receives the event, and a drag waits 700 ms after
 * the down so the long press fires.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LocalConfigTest {
	private PlatformServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void settingsReachTheLiveAndPlaybackScreens() throws Exception {
		mServer = Platform.login("2.2.0");
		Activity activity = Robolectric.buildActivity(LocalConfigActivity.class).setup().visible().get();
		activity.findViewById(R.id.local_config_ptz).performClick();
		// The idle lets the panel opened by the click show before the seek bar is set; a progress
		// of 75 is expected to give the live screen an mStep of 8.
		idle();
		((SeekBar) activity.findViewById(R.id.seek)).setProgress(75);
		int[][] choices = { { R.id.local_config_listtree, R.id.list_file }, { R.id.local_config_stream_type, R.id.stream_main },
				{ R.id.local_config_window_scale, R.id.sixteen_nine }, { R.id.local_config_record_source, R.id.record_device } };
		// Each pair opens one setting and picks one option. The live screen then reads 3, 1 and
		// 9/16, and playback reads mSource 2.
		for (int[] choice : choices) {
			activity.findViewById(choice[0]).performClick();
			idle();
			activity.findViewById(choice[1]).performClick();
		}
		Activity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		// field returns an Object, so the expected constants are boxed: 8 must match an Integer
		// field and 9.0 / 16.0 a Double field equal to 0.5625.
		assertEquals(8, field(live, "mStep"));
		assertEquals(3, field(live, "mTreeType"));
		assertEquals(1, field(live, "mStreamType"));
		assertEquals(9.0 / 16.0, field(live, "mWindowScale"));
		assertEquals(2, field(Robolectric.buildActivity(PlayBackActivity.class).setup().get(), "mSource"));
	}

	@Test
	public void addGroupDialogReturnsTheNewGroup() throws Exception {
		mServer = Platform.login("2.2.0");
		Activity dialog = null;
		// Each check uses a fresh dialog. A refused name leaves an error text; the accepted one
		// leaves none, which String.valueOf prints as "null". Only the last dialog, the accepted
		// one, is read for its result.
		for (String[] check : new String[][] { { "a\\b", "名称含有非法字符" }, { "单个收藏", "分组名称已存在" }, { "夜班", "null" } }) {
			dialog = Robolectric.buildActivity(AddGroupDialog.class).setup().get();
			EditText name = (EditText) dialog.findViewById(R.id.group_name);
			name.setText(check[0]);
			dialog.findViewById(R.id.add_ok).performClick();
			assertEquals(check[1], String.valueOf(name.getError()));
		}
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals("夜班", result.getStringExtra("groupName"));
		assertEquals(1, result.getIntExtra("groupId", 0));
	}

	@Test
	public void groupAndFavouriteShowInTheLiveTree() throws Exception {
		mServer = Platform.login("2.2.0");
		Activity activity = Robolectric.buildActivity(LocalConfigActivity.class).setup().visible().get();
		ListView all = (ListView) activity.findViewById(R.id.all_list);
		ListView fav = (ListView) activity.findViewById(R.id.favorite_list);
		tap(fav, "收藏夹");
		EditText name = (EditText) activity.findViewById(R.id.group_name);
		// The names are checked in order: blank, a forbidden comma, an existing name, then an
		// accepted one.
		String[][] checks = { { " ", "请输入分组名称" }, { "a,b", "名称含有非法字符" }, { "单个收藏", "分组名称已存在" }, { "值班", "null" } };
		for (String[] check : checks) {
			activity.findViewById(R.id.add_group).performClick();
			name.setText(check[0]);
			activity.findViewById(R.id.add_ok).performClick();
			assertEquals(check[1], String.valueOf(name.getError()));
		}
		tap(all, "总部", "大门编码器");
		drag(all, "门口", fav, "值班");
		// With no target the release happens on the same row, so nothing is dropped and no row is
		// stored.
		drag(all, "车库", null, null); // released where it was taken: no drop
		drag(all, all, "车库", fav, "单个收藏"); // events handed to the device list itself: its long press uses the down's own point
		// After the drags the favorite table holds a single row, whose channelName joins the
		// device and the channel with a dash.
		assertEquals("大门编码器-车库", DatabaseUtils.stringForQuery(activity.openOrCreateDatabase("favorite.db", 0, null),
				"select group_concat(channelName) from favorite", null));
		tap(fav, "值班");
		// Once 值班 is expanded, the dropped channel shows as row 3 of four rows.
		assertEquals(3, find(fav, "大门编码器-门口"));
		assertEquals(4, fav.getCount());

		ListView live = (ListView) Robolectric.buildActivity(LivePreviewActivity.class).setup().get().findViewById(R.id.preview_device_list);
		tap(live, "收藏夹", "值班", "大门编码器-门口");

		// A down and an up 100 px to its right on the 值班 row, then a click on the icon of child 2,
		// leave the channels and groups tables with no rows between them.
		touch(fav, "值班", MotionEvent.ACTION_DOWN, 0);
		touch(fav, "值班", MotionEvent.ACTION_UP, 100);
		fav.getChildAt(2).findViewById(R.id.change_item_icon).performClick();
		String count = "select (select count(*) from channels) + (select count(*) from groups)";
		assertEquals(0, DatabaseUtils.longForQuery(activity.openOrCreateDatabase("favorite.db", 0, null), count, null));
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class itself; a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Taps the rows of these titles in turn (expanding a tree). */
	static void tap(ListView list, String... titles) {
		for (String title : titles)
			list.performItemClick(null, find(list, title), 0);
	}

	static int find(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ListElement) list.getAdapter().getItem(i)).getOutlineTitle().equals(title))
				return i;
		throw new AssertionError(title + " not in the list");
	}

	static void idle() {
		// Running 100 ms of main-looper time lets posted work, such as a panel opening, finish
		// before the next click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Touches the screen at the row of that title, dx to the right of its left part. */
	static void touch(ListView list, String title, int action, int dx) {
		touch(list.getRootView(), list, title, action, dx);
	}

	/** The same, the event handed to the view via in its own coordinates. */
	static void touch(View via, ListView list, String title, int action, int dx) {
		// The looper is idled first so that list and row positions are measured after the latest
		// layout.
		idle();
		int[] at = new int[2], base = new int[2];
		list.getLocationInWindow(at);
		via.getLocationInWindow(base);
		View row = list.getChildAt(find(list, title) - list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// Subtracting via's window position turns window coordinates into via's own. For example,
		// with the list at (300, 100), via at (0, 0), a row top of 40, a row height of 60 and dx
		// 0, the point is (350, 170).
		via.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] - base[0] + 50 + dx, at[1] - base[1] + row.getTop() + row.getHeight() / 2, 0));
	}

	/** Long press on a row of one list, move onto a row of the other (if given), release. */
	static void drag(ListView from, String fromTitle, ListView to, String toTitle) {
		drag(from.getRootView(), from, fromTitle, to, toTitle);
	}

	static void drag(View via, ListView from, String fromTitle, ListView to, String toTitle) {
		touch(via, from, fromTitle, MotionEvent.ACTION_DOWN, 0);
		// Holding 700 ms between the down and the move lets the list's long press fire before any
		// movement.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		if (to != null)
			touch(via, to, toTitle, MotionEvent.ACTION_MOVE, 0);
		// Without a target the finger lifts on the row it pressed, where it started.
		touch(via, to != null ? to : from, to != null ? toTitle : fromTitle, MotionEvent.ACTION_UP, 0);
	}
}
