/*
 * Drives the local files screen through Robolectric, using photos and recordings under
 * /sdcard/snapshot that each test writes for itself. write builds the files from StreamFrame
 * frames stamped from T0, and open then builds the activity and returns one of its private path
 * lists. Files must exist before open, because the folder is scanned while the activity is set up.
 * Tests then drive the grids with tap and the player with touch and until, and check the same live
 * lists the activity changes. mFiles records everything created so tearDown can delete it.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.mm.android.dssClient.hd.ui.DVRSeekBar;
import com.mm.android.avplaysdk.StreamFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Other tests may leave files under /sdcard/snapshot too: these look only for their own. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	/**
	 * Date counts years from 1900 and months from 0, and the value is divided down to seconds
	 * because frame stamps are in seconds; frame i of a recording carries T0 + i.
	 */
	private static final long T0 = new Date(114, 2, 15, 9, 5, 7).getTime() / 1000; // local 2014-03-15 09:05:07
	/**
	 * Kept in creation order and deleted in that order, so a folder added after its file is
	 * already empty when File.delete reaches it.
	 */
	private final List<File> mFiles = new ArrayList<File>();
	private LocalFileTabActivity mActivity;

	/** A photo, or a recording of one frame a second with an I-frame every 5 s (noI: none). */
	private String write(String name, int seconds, boolean noI) throws Exception {
		// The path is absolute, and mkdirs creates the snapshot or video folder on first use.
		File f = new File("/sdcard/snapshot/" + name);
		f.getParentFile().mkdirs();
		// Registered before the stream opens, so a failed write still leaves the file for
		// tearDown.
		mFiles.add(f);
		FileOutputStream out = new FileOutputStream(f);
		// A photo is a single JPEG body; a recording starts empty and holds only the frames
		// written below.
		out.write(name.endsWith(".jpg") ? StreamFrame.jpeg(352, 288) : new byte[0]);
		for (int i = 0; i < seconds; i++) {
			// With 120 seconds the key frames fall at 0, 5, ..., 115, which is 24 I-frames; noI
			// makes every frame type 2 with a 3-byte body, so no frame can be shown.
			boolean key = i % 5 == 0 && !noI;
			// Frame i is stamped T0 + i, so a 120-second recording ends at T0 + 119; the end time
			// checked later (09:07:06) is 09:05:07 plus 1:59.
			out.write(StreamFrame.encode(key ? 1 : 2, 352, 288, T0 + i, key ? StreamFrame.jpeg(352, 288) : new byte[3]));
		}
		out.close();
		// The returned path is compared with the activity's lists by indexOf and contains, so it
		// must be spelled as the scan stores it.
		return f.getPath();
	}

	private List<String> open(String list) {
		// setup runs create, start and resume, so the folder scan has already filled the lists.
		mActivity = Robolectric.buildActivity(LocalFileTabActivity.class).setup().get();
		// Returns the field's own list object, so later additions and removals by the activity
		// show up in it, as the snapshot and delete tests rely on.
		return ReflectionHelpers.getField(mActivity, list);
	}

	private void tap(int gridId, List<String> paths, String path) {
		GridView grid = (GridView) mActivity.findViewById(gridId);
		// The position comes from the path list, so that list must be in the same order as the
		// grid.
		int pos = paths.indexOf(path);
		// getChildAt counts only cells on screen, so the first visible position is subtracted from
		// the adapter position.
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos); // the cell on screen
		// Runs whatever the click posted, such as opening the viewer, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int time, int action, float x) {
		// Arguments are down time 0, event time, action, x, y 9 and no meta state; distinct event
		// times let the surface taps be spaced 50 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 9, 0));
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private static void until(BooleanSupplier c) throws InterruptedException {
		Platform.waitFor(() -> {
			// Unlike Platform.waitFor's plain idle, this also moves the looper clock 20 ms each
			// round, so posts delayed in time (position updates, the full screen countdown) come
			// due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the screens' delayed posts
			return c.getAsBoolean();
		});
	}

	@After
	public void tearDown() {
		mFiles.forEach(File::delete);
	}

	@Test
	public void gridsListPhotosAndRecordingsAndShareThem() throws Exception {
		// Photo names give the date the viewer shows: the 14 digits are split into year-month-day
		// hour:minute:second.
		String a = write("20140315090507.jpg", 0, false), b = write("20140315090508.jpg", 0, false);
		write("video/20140315090507.dav", 3, false);
		write("video/20140315090507.jpg", 0, false);
		write("video/20140316101010.dav", 3, false); // no cover: record_normal
		List<String> photos = open("mImageFilePath");
		// containsAll rather than equality, because other tests may leave photos in the same
		// folder.
		assertTrue(photos.containsAll(List.of(a, b)));
		mActivity.findViewById(R.id.tab_vedio).performClick();
		GridView videos = (GridView) mActivity.findViewById(R.id.video_grid);
		List<String> labels = new ArrayList<String>();
		// Views are requested from the adapter, not read from grid children, so cells off screen
		// are counted too.
		for (int i = 0; i < videos.getAdapter().getCount(); i++) {
			labels.add(((TextView) videos.getAdapter().getView(i, null, videos).findViewById(R.id.photo_text)).getText().toString());
		}
		assertTrue(labels.toString(), labels.containsAll(List.of("2014-03-15 09:05:07", "2014-03-16 10:10:10")));
		mActivity.findViewById(R.id.tab_photo).performClick();
		tap(R.id.photo_grid, photos, a); // the viewer: date and size
		assertEquals("2014-03-15 09:05:07", text(R.id.photo_date));
		// The size is shown as bytes / 1024 with two decimals and a trailing k.
		assertEquals(String.format("%.2fk", StreamFrame.jpeg(352, 288).length / 1024.0), text(R.id.photo_size));
		mActivity.findViewById(R.id.localfile_email).performClick();
		// With no photo chosen, share only shows a toast and starts nothing.
		assertEquals(mActivity.getString(R.string.local_file_chose_file), ShadowToast.getTextOfLatestToast());
		((GridView) mActivity.findViewById(R.id.photo_grid)).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
		// The long click above enters check mode, and check_all then ticks every photo, including
		// any other tests left.
		mActivity.findViewById(R.id.check_all).performClick();
		mActivity.findViewById(R.id.localfile_email).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, so the send is read out of it.
		Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// One stream for each photo in the list.
		assertEquals(photos.size(), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void playsARecordingWithPositionsSeekSnapshotAndEnd() throws Exception {
		// Set before the activity is built, so the screen sees mounted storage when the snapshot
		// is taken.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// bad has five frames and no I-frame, so playing it ends with the no-I-frame toast at the
		// end of the test.
		String dav = write("video/20140315090507.dav", 120, false), bad = write("video/20140315090508.dav", 5, true);
		List<String> videos = open("mVedioFilePath");
		List<String> photos = ReflectionHelpers.getField(mActivity, "mImageFilePath");
		mActivity.findViewById(R.id.tab_vedio).performClick();
		tap(R.id.video_grid, videos, dav);
		DVRSeekBar bar = (DVRSeekBar) mActivity.findViewById(R.id.file_playBack_seekbar);
		// Progress counts seconds into the recording, so a value above 2 shows frames are being
		// played.
		until(() -> bar.getProgress() > 2);
		assertEquals("09:05:07", text(R.id.file_playBack_startTime));
		assertEquals("09:07:06", text(R.id.file_playBack_endTime));
		mActivity.findViewById(R.id.file_playback_play).performClick(); // pause; the seek plays on from the I-frame at or before 3/4
		// Three quarters of the bar is about second 89 of 0..119, and play resumes from the
		// I-frame at or before it, second 85, hence the window 85 to 95 below.
		touch(bar, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4);
		touch(bar, 0, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4);
		until(() -> bar.getProgress() >= 85 && bar.getProgress() < 95);
		int n = photos.size();
		mActivity.findViewById(R.id.file_playback_snapshort).performClick();
		// The snapshot path is appended to the activity's own list, which the test holds.
		assertEquals(n + 1, photos.size()); // the new photo is in the grid
		// Added so tearDown removes the snapshot too.
		mFiles.add(new File(photos.get(n)));
		ImageView play = (ImageView) mActivity.findViewById(R.id.file_playback_play); // at the end: the start, paused
		// Playing on from second 85 reaches the end, where the player goes back to 0 and shows the
		// play icon.
		until(() -> bar.getProgress() == 0 && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playback_play);
		View surface = mActivity.findViewById(R.id.file_playBack_Surface);
		for (int i = 0; i < 4; i++) { // double tap: full screen
			// Events at 0, 50, 100 and 150 ms give down, up, down, up, two taps 100 ms apart.
			touch(surface, 50 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 9);
		}
		assertEquals(View.GONE, mActivity.findViewById(R.id.localfile_left).getVisibility());
		// Taken before the next tap, which replaces the player view that owns the thread.
		Thread hide = ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity, "mCurrentFrament"), "mHideThread");
		tap(R.id.video_grid, videos, bad);
		// join is bounded by 2 s, and isAlive below tells whether the countdown really ended.
		hide.join(2000); // the full screen countdown ends with its view
		assertFalse(hide.isAlive());
		until(() -> mActivity.getString(R.string.local_file_play_no_i_frame).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void playsARecordingWithAShortName() throws Exception {
		// The name has no 14 digits to parse, so there is no date; the test checks only that it
		// opens and plays.
		String dav = write("video/1.dav", 120, false);
		List<String> videos = open("mVedioFilePath");
		mActivity.findViewById(R.id.tab_vedio).performClick(); // its cell shows no date
		tap(R.id.video_grid, videos, dav);
		until(() -> { // it opens and plays
			DVRSeekBar bar = (DVRSeekBar) mActivity.findViewById(R.id.file_playBack_seekbar);
			ImageView play = (ImageView) mActivity.findViewById(R.id.file_playback_play);
			// The bar is looked up each round because it is null until the player view exists.
			return bar != null && bar.getProgress() > 2 && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playback_pause;
		});
	}

	@Test
	public void showsTheDateOfAPhotoInAFolderWithADot() throws Exception {
		// The folder is created by mkdirs in write.
		String photo = write("old.jpg/20140315090507.jpg", 0, false); // a folder ending in .jpg is scanned too
		// Added after the photo, so the photo is deleted first and the folder is empty when its
		// turn comes.
		mFiles.add(new File(photo).getParentFile()); // removed after its photo
		tap(R.id.photo_grid, open("mImageFilePath"), photo);
		// The date comes from the file name, not from the folder name with its .jpg ending.
		assertEquals("2014-03-15 09:05:07", text(R.id.photo_date));
	}

	@Test
	public void deletesChosenFilesButNotTheOpenOne() throws Exception {
		// Three photos one second apart, all written before open.
		List<String> mine = new ArrayList<String>(List.of(write("20140315090507.jpg", 0, false),
				write("20140315090508.jpg", 0, false), write("20140315090509.jpg", 0, false)));
		List<String> photos = open("mImageFilePath");
		// Sorted into grid order, so the first entry sits before the shown one in the grid.
		mine.sort((x, y) -> photos.indexOf(x) - photos.indexOf(y));
		String shown = mine.get(1), gone = mine.get(0); // a photo before the shown one goes
		tap(R.id.photo_grid, photos, shown);
		((GridView) mActivity.findViewById(R.id.photo_grid)).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
		// In check mode a tap ticks the photo instead of opening it.
		tap(R.id.photo_grid, photos, shown);
		mActivity.findViewById(R.id.localfile_delete).performClick();
		// The open photo is refused with a toast, and nothing is deleted.
		assertEquals(mActivity.getString(R.string.local_file_can_not_delete), ShadowToast.getTextOfLatestToast());
		tap(R.id.photo_grid, photos, shown); // untick
		// Only the photo before the shown one stays ticked.
		tap(R.id.photo_grid, photos, gone);
		mActivity.findViewById(R.id.localfile_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (confirm.isShowing()) // the confirm starts the worker; nothing the worker posts runs yet
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Waits up to 10 s of real time for the worker thread to remove the file.
		for (long end = System.currentTimeMillis() + 10000; new File(gone).exists() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(photos.contains(gone)); // the file is gone; the grid's list changes only on the UI thread
		// mIsCheckMode turns false in the posted update that also edits the list and cells.
		until(() -> !(Boolean) ReflectionHelpers.getField(mActivity, "mIsCheckMode"));
		assertFalse(new File(gone).exists() || photos.contains(gone));
		assertTrue(new File(shown).exists() && photos.contains(shown));
		GridView grid = (GridView) mActivity.findViewById(R.id.photo_grid);
		// Ticked cells are green, and leaving check mode must reset every cell to white.
		for (int i = 0; i < grid.getChildCount(); i++) { // no cell stays green
			assertEquals(Color.WHITE, ((ColorDrawable) grid.getChildAt(i).getBackground()).getColor());
		}
		// The date text without its non-digits must equal the first 14 characters of the shown
		// photo's name.
		assertEquals(new File(shown).getName().substring(0, 14), text(R.id.photo_date).replaceAll("\\D", "")); // still shown
		assertNotNull(((ImageView) ((ImageSwitcher) mActivity.findViewById(R.id.switcher)).getCurrentView()).getDrawable());
	}
}
