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
	public void groupAndFavouriteShowInTheLiveTree() throws Exception {
		mServer = Platform.login("2.2.0");
		Activity activity = Robolectric.buildActivity(LocalConfigActivity.class).setup().visible().get();
		ListView all = (ListView) activity.findViewById(R.id.all_list);
		ListView fav = (ListView) activity.findViewById(R.id.favorite_list);
		LivePreviewTest.tap(fav, "收藏夹");
		EditText name = (EditText) activity.findViewById(R.id.group_name);
		String[][] checks = { { " ", "请输入分组名称" }, { "a,b", "名称含有非法字符" }, { "单个收藏", "分组名称已存在" }, { "值班", null } };
		for (String[] check : checks) {
			activity.findViewById(R.id.add_group).performClick();
			name.setText(check[0]);
			activity.findViewById(R.id.add_ok).performClick();
			assertEquals(check[1], name.getError() == null ? null : name.getError().toString());
		}
		LivePreviewTest.tap(all, "总部");
		LivePreviewTest.tap(all, "大门编码器");
		idle();
		drag(activity, all, "门口", fav, "值班");
		LivePreviewTest.tap(fav, "值班");
		idle();
		assertEquals("大门编码器-门口", title(fav, 3));

		ListView live = (ListView) Robolectric.buildActivity(LivePreviewActivity.class).setup().get().findViewById(R.id.preview_device_list);
		LivePreviewTest.tap(live, "收藏夹");
		LivePreviewTest.tap(live, "值班");
		LivePreviewTest.tap(live, "大门编码器-门口");

		swipe(fav, "值班");
		fav.getChildAt(2).findViewById(R.id.change_item_icon).performClick();
		idle();
		SQLiteDatabase db = activity.openOrCreateDatabase("favorite.db", 0, null);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "channels") + DatabaseUtils.queryNumEntries(db, "groups"));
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
