package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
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
		idle();
		((SeekBar) activity.findViewById(R.id.seek)).setProgress(75);
		int[][] choices = { { R.id.local_config_listtree, R.id.list_file }, { R.id.local_config_stream_type, R.id.stream_main },
				{ R.id.local_config_window_scale, R.id.sixteen_nine }, { R.id.local_config_record_source, R.id.record_device } };
		for (int[] choice : choices) {
			activity.findViewById(choice[0]).performClick();
			idle();
			activity.findViewById(choice[1]).performClick();
		}
		Activity live = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
		assertEquals(8, field(live, "mStep"));
		assertEquals(3, field(live, "mTreeType"));
		assertEquals(1, field(live, "mStreamType"));
		assertEquals(9.0 / 16.0, field(live, "mWindowScale"));
		Activity playback = Robolectric.buildActivity(PlayBackActivity.class).setup().get();
		assertEquals(2, field(playback, "mSource"));
		assertEquals(3, field(playback, "mWindowType"));
	}

	@Test
	public void addGroupDialogReturnsTheNewGroup() throws Exception {
		mServer = Platform.login("2.2.0");
		for (String[] check : new String[][] { { "a\\b", "名称含有非法字符" }, { "夜班", null }, { "夜班", "分组名称已存在" } }) {
			Activity dialog = Robolectric.buildActivity(AddGroupDialog.class).setup().get();
			EditText name = (EditText) dialog.findViewById(R.id.group_name);
			name.setText(check[0]);
			dialog.findViewById(R.id.add_ok).performClick();
			assertEquals(check[1], name.getError() == null ? null : name.getError().toString());
			if (check[1] == null) {
				assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
				assertEquals("夜班", shadowOf(dialog).getResultIntent().getStringExtra("groupName"));
				assertEquals(1, shadowOf(dialog).getResultIntent().getIntExtra("groupId", 0));
			}
		}
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void groupAndFavouriteShowInTheLiveTree() throws Exception {
		mServer = Platform.login("2.2.0");
		Activity activity = Robolectric.buildActivity(LocalConfigActivity.class).setup().visible().get();
		ListView all = (ListView) activity.findViewById(R.id.all_list);
		ListView fav = (ListView) activity.findViewById(R.id.favorite_list);
		tap(fav, "收藏夹");
		EditText name = (EditText) activity.findViewById(R.id.group_name);
		String[][] checks = { { " ", "请输入分组名称" }, { "a,b", "名称含有非法字符" }, { "单个收藏", "分组名称已存在" }, { "值班", null } };
		for (String[] check : checks) {
			activity.findViewById(R.id.add_group).performClick();
			name.setText(check[0]);
			activity.findViewById(R.id.add_ok).performClick();
			assertEquals(check[1], name.getError() == null ? null : name.getError().toString());
		}
		tap(all, "总部");
		tap(all, "大门编码器");
		idle();
		drag(activity, all, "门口", fav, "值班");
		tap(fav, "值班");
		idle();
		assertEquals("大门编码器-门口", title(fav, 3));

		ListView live = (ListView) Robolectric.buildActivity(LivePreviewActivity.class).setup().get().findViewById(R.id.preview_device_list);
		tap(live, "收藏夹");
		tap(live, "值班");
		tap(live, "大门编码器-门口");

		swipe(fav, "值班");
		fav.getChildAt(2).findViewById(R.id.change_item_icon).performClick();
		idle();
		SQLiteDatabase db = activity.openOrCreateDatabase("favorite.db", 0, null);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "channels") + DatabaseUtils.queryNumEntries(db, "groups"));
	}

	static void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title(list, i).equals(title)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(title + " not in the list");
	}

	static String title(ListView list, int i) {
		return ((ListElement) list.getAdapter().getItem(i)).getOutlineTitle();
	}

	static View row(ListView list, String title, int[] at) {
		list.getLocationInWindow(at);
		for (int i = 0; i < list.getChildCount(); i++)
			if (title(list, i + list.getFirstVisiblePosition()).equals(title)) {
				View row = list.getChildAt(i);
				at[0] += 50;
				at[1] += row.getTop() + row.getHeight() / 2;
				return row;
			}
		throw new AssertionError(title + " not shown");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Long press on a row of one list, move onto a row of the other, release. */
	static void drag(Activity activity, ListView from, String fromTitle, ListView to, String toTitle) {
		int[] a = new int[2], b = new int[2];
		row(from, fromTitle, a);
		row(to, toTitle, b);
		View decor = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, b[0], b[1], 0));
		idle();
	}

	static void swipe(ListView list, String title) {
		int[] at = new int[2];
		row(list, title, at);
		int[] l = new int[2];
		list.getLocationInWindow(l);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] - l[0], at[1] - l[1], 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] - l[0] + 100, at[1] - l[1], 0));
	}
}
