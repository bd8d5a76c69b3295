/*
 * Wraps one LivePreviewActivity, built when the object is made, with helpers the live tests share.
 * The helpers tap device-list rows by title, send touch sequences at chosen times and points, and
 * read the window objects in the activity's mSurfaceWindow array by reflection. Rows are always
 * found by title through the adapter, so positions follow the tree as it expands or collapses.
 * Static helpers set the tree type before a screen is built and list files so a test can tell
 * which ones an action wrote.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the live-screen tests: LivePreviewActivity, its tree and its windows. */
class LiveScreen {
	/**
	 * The activity is set up during construction, so any preference it reads must be stored before
	 * new LiveScreen() runs.
	 */
	final LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
	final ListView list = (ListView) activity.findViewById(R.id.preview_device_list);

	/** Taps the channel of device 1000001 and waits until window 0 plays it (the SDK stand-in reported the resolution). */
	LiveScreen open(String channel) throws InterruptedException {
		tap("总部");
		tap("大门编码器");
		tap(channel);
		Platform.waitFor(() -> (Boolean) window(0, "canSnapshot"));
		return this;
	}

	void tap(String title) {
		// The click passes a null view and id 0; the list's listener receives only the position.
		list.performItemClick(null, row(title), 0);
	}

	int row(String title) {
		// indexOf returns the first row with that title, so a repeated title always resolves to
		// the topmost row.
		int i = titles().indexOf(title);
		if (i < 0)
			throw new AssertionError(title + " not in " + titles());
		return i;
	}

	View rowView(String title) {
		// Idling lets pending layout run so the children match the adapter. The child index is the
		// row's position minus the first visible one; a row off screen gives null.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(row(title) - list.getFirstVisiblePosition());
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((ListElement) list.getAdapter().getItem(i)).getOutlineTitle());
		return titles;
	}

	View click(int id) {
		View view = activity.findViewById(id);
		view.performClick();
		return view;
	}

	static void touch(View view, long time, int action, int x, int y) {
		// Down time and event time are the same, and the meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** Down at (x0, y0), then held (when held is not null), moved to (x1, y1) and lifted there. */
	static void drag(View view, int x0, int y0, Runnable held, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, MotionEvent.ACTION_DOWN, x0, y0);
		// held runs after the down and before the move, for instance to fire a long press by hand.
		if (held != null)
			held.run();
		touch(view, t, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, t, MotionEvent.ACTION_UP, x1, y1);
	}

	View find(int id) {
		return activity.findViewById(id);
	}

	void doubleTap(int window) {
		long t = SystemClock.uptimeMillis();
		// Four events 60 ms apart alternate down and up at (400, 10), two quick taps on the
		// surface.
		for (int i = 0; i < 4; i++)
			touch(view(window, R.id.preview), t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 400, 10);
	}

	View view(int window, int id) {
		return ((View) window(window, "SurfaceBack")).findViewById(id);
	}

	/** A public field of the window (LivePreviewActivity.SurfaceWindow). */
	Object window(int index, String name) {
		try {
			// mSurfaceWindow is private and needs setAccessible, while getField reads only public
			// fields of the element. Any reflection failure becomes an AssertionError carrying its
			// cause.
			Field windows = LivePreviewActivity.class.getDeclaredField("mSurfaceWindow");
			windows.setAccessible(true);
			Object window = Array.get(windows.get(activity), index);
			return window.getClass().getField(name).get(window);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A new screen with the tree type set; checks the top rows. */
	static LiveScreen tree(int type, String... top) {
		// commit writes synchronously, so the screen built on the next line already reads the new
		// tree type.
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_config", 0).edit().putInt("treeType", type).commit();
		LiveScreen s = new LiveScreen();
		assertEquals(Arrays.asList(top), s.titles());
		return s;
	}

	static List<File> files(String dir) {
		// listFiles returns null when the directory does not exist; that case gives an empty list.
		File[] files = new File(dir).listFiles(File::isFile);
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/** The files of dir that are not in before, by name. */
	static List<File> added(List<File> before, String dir) {
		List<File> after = files(dir);
		// removeAll matches files by path, and sort(null) orders the rest by path, so files in one
		// directory sort by name.
		after.removeAll(before);
		after.sort(null);
		return after;
	}
}
