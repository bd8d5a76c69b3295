/*
 * Drives PlayBackActivity against a logged-in stub server: play queries a day of records for one
 * camera and starts the first. The tests then seek, control and close it, and check the bars and
 * the lines the media server received. The day bar counts seconds of the day and the hour bar
 * seconds of its hour, which is why the helpers convert times to seconds. setUp logs in and builds
 * the screen before each test, and tearDown logs out before stopping the server.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.dssClient.hd.ui.DVRSeekBar;
import com.dh.mm.android.dssClient.hd.ui.OneDaySeekBar;
import com.dh.mm.android.dssClient.hd.ui.OneHourSeekBar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlayBackTest {
	/**
	 * Seconds since midnight, the unit of the day bar's progress: 32400 and 45000.
	 */
	private static final int NINE = 9 * 3600, HALF_PAST_TWELVE = 12 * 3600 + 30 * 60;
	private PlatformServer mServer;
	private PlayBackActivity mActivity;
	private OneDaySeekBar mDay;
	private OneHourSeekBar mHour;

	@Before
	public void setUp() throws Exception {
		// A fresh login for each test.
		mServer = Platform.login("2.2.0");
		mActivity = Robolectric.buildActivity(PlayBackActivity.class).setup().get();
		mDay = mActivity.findViewById(R.id.playback_oneday_seekbar);
		mHour = mActivity.findViewById(R.id.playback_onehour_seekbar);
	}

	@After
	public void tearDown() {
		DHClientManager.getCMSClientSingleInstance().logout(); // so that the screen sees no disconnect
		mServer.stop();
	}

	/** Queries today's records of the first camera (the records are at 9:00, 12:30 and 18:15) and plays the first. */
	private void play() throws Exception {
		ListView list = mActivity.findViewById(R.id.playback_device_list);
		// The department, device and camera are expanded in turn by their outline titles.
		for (String title : new String[] {"总部", "大门编码器", "门口"}) {
			int i = 0;
			while (!((ListElement) list.getAdapter().getItem(i)).getOutlineTitle().equals(title)) {
				i++;
			}
			list.performItemClick(null, i, i);
		}
		// The clip rectangles appear once the record query is answered.
		Platform.waitFor(() -> mDay.getClipRects() != null);
		click(R.id.playback_paly);
		// past the I-frame of the fifth second: the frames before the SDK handle opens are dropped
		Platform.waitFor(() -> mDay.getProgress() > NINE + 5);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
	}

	/** Taps a bar at this many seconds into its day or hour. */
	private void touch(View bar, float max, float seconds) {
		// The position is scaled to width - 1 so that max lands on the last pixel; on a 600 px
		// bar, 120 s of 3599 gives x = 120 / 3599 * 599, about 20.
		float x = seconds / max * (bar.getWidth() - 1);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Down and up get the same time, a plain tap.
			long now = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
		}
	}

	/** Waits until the media server has received this many lines that start so. */
	private void media(int count, String start) throws InterruptedException {
		// The count must be exactly equal, so extra lines make the wait fail.
		Platform.waitFor(() -> mServer.media().received().stream().filter(l -> l.startsWith(start)).count() == count);
	}

	@Test
	public void queriesADayPlaysARecordAndFollowsItsPosition() throws Exception {
		play();
		// Three records that day.
		assertEquals(3, mDay.getClipRects().size());
		// The first record starts at 9:00, the top of its hour.
		assertEquals(0, mHour.getClipRects().get(0).start); // the hour of the first record
		Platform.waitFor(() -> mDay.getProgress() > NINE + 3 && mHour.getProgress() > 3);
		click(R.id.playback_closeall);
		// Closing clears the day bar and sends one TEARDOWN.
		assertNull(mDay.getClipRects());
		media(1, "TEARDOWN");
		// the menu leaves for the settings: this screen is no longer told of events
		click(R.id.menu_btn);
		shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.localconfig).performClick();
		assertNull(ReflectionHelpers.getField(DHClientManager.getCMSClientSingleInstance(), "mNetEventListener"));
		assertNull(ReflectionHelpers.getField(DHClientManager.instance(), "mDMSListener"));
	}

	@Test
	public void seeksInTheFileByBytesAndAcrossFilesByTime() throws Exception {
		play();
		click(R.id.playback_slow);
		// Each slow halves the speed: 1x to 1/2x to 1/4x.
		click(R.id.playback_slow);
		// at 1/4x the whole record and its end packet arrive long before 09:02 plays
		Object window = ((Object[]) ReflectionHelpers.getField(mActivity, "mSurfaceWindow"))[0];
		Object player = ReflectionHelpers.getField(window, "surfacePlayer");
		// mIsFinish is read from the first window's player once the whole record has arrived.
		Platform.waitFor(() -> ReflectionHelpers.<Boolean>getField(player, "mIsFinish"));
		// 120 s into the 9:00 hour lies in the playing record, so the seek is by bytes.
		touch(mHour, 3599, 120);
		Platform.waitFor(() -> mDay.getProgress() >= NINE + 125);
		// Under 180 s past nine, so it played on from the seek point.
		assertTrue(mDay.getProgress() < NINE + 180); // it plays on in the record
		assertTrue(String.join(" ", mServer.media().received()).contains("Range: bytes="));
		// 12:31 lies in another record, so the seek is by clock time.
		touch(mDay, 86399, HALF_PAST_TWELVE + 60);
		Platform.waitFor(() -> mDay.getProgress() > HALF_PAST_TWELVE + 60);
		// The clock range's time part begins 123, as in 12:3x.
		assertTrue(String.join(" ", mServer.media().received()).matches(".*Range: clock=\\d{8}T123.*"));
	}

	@Test
	public void theEndOfARecordPlaysTheNext() throws Exception {
		// The device record source is chosen before the query.
		click(R.id.playback_device_record);
		play();
		// 170 s past nine is ten seconds before the first record ends, at 9:03.
		touch(mHour, 3599, 170); // by time: ten seconds before the end
		Platform.waitFor(() -> mDay.getProgress() >= HALF_PAST_TWELVE);
		// The next record, at 12:30, starts playing.
		assertTrue(mDay.getProgress() < HALF_PAST_TWELVE + 120);
	}

	@Test
	public void barsWithoutAThumbDraw() {
		AttributeSet none = Robolectric.buildAttributeSet().build();
		for (View bar : new View[] {new OneHourSeekBar(mActivity), new OneDaySeekBar(mActivity),
				new OneHourSeekBar(mActivity, none), new OneDaySeekBar(mActivity, none), new DVRSeekBar(mActivity),
				new DVRSeekBar(mActivity, none)}) {
			// Each bar gets a 600 by 52 size before drawing.
			bar.layout(0, 0, 600, 52); // sets the progress again
			bar.draw(new Canvas(Bitmap.createBitmap(600, 52, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void playerControls() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Free space is reported for external storage so snapshot and recording have room to
		// write.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		play();
		click(R.id.playback_paly);
		// The first play click after play() pauses.
		media(1, "PAUSE");
		click(R.id.playback_one_fream);
		// Leaving one-frame mode plays, so the next click sends the second PAUSE.
		click(R.id.playback_paly); // out of one-frame mode, playing again
		click(R.id.playback_paly);
		media(2, "PAUSE");
		TextView speed = mActivity.findViewById(R.id.preview_text);
		click(R.id.playback_fast);
		// From 1x, fast gives 2x.
		Platform.waitFor(() -> speed.getText().toString().equals(" - 2x"));
		click(R.id.playback_slow);
		click(R.id.playback_slow);
		// From 2x, two slows give 1x and then 1/2x.
		Platform.waitFor(() -> speed.getText().toString().equals(" - 1/2x"));
		click(R.id.playback_sound);
		click(R.id.playback_snapshort);
		assertEquals(mActivity.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
		// One second of slack before the start is allowed when comparing lastModified.
		long start = System.currentTimeMillis() - 1000;
		click(R.id.playback_record);
		touch(mDay, 86399, HALF_PAST_TWELVE + 60); // both bars are locked while recording
		// The tap is ignored, so the day bar stays in the 9:00 record.
		assertTrue(mDay.getProgress() < HALF_PAST_TWELVE);
		// A non-empty recording newer than the start proves the record button wrote a file.
		Platform.waitFor(() -> new File("/sdcard/snapshot/video").listFiles(f -> f.getName().endsWith(".dav")
				&& f.lastModified() > start && f.length() > 0).length > 0);
		click(R.id.playback_record);
		click(R.id.playback_close);
		assertNull(mDay.getClipRects());
		// Closing sends one TEARDOWN, as closeall does.
		media(1, "TEARDOWN");
	}
}
