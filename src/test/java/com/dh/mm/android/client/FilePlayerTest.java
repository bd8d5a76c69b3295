/*
 * Plays a small generated .dav file with FilePlayer and checks the listener's events in order.
 * Each callback is turned into a short string on mEvents, and expect polls them one by one.
 */
package com.dh.mm.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.StreamFrame;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilePlayerTest {
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();
	/**
	 * Filled from the player's callbacks and read by expect.
	 */
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	/**
	 * Timestamp of the first frame in seconds; positions are reported relative to it.
	 */
	private static final long T0 = 1400000000L;

	private final PlayerListener mListener = new PlayerListener() {
		public void playStateChange(int flg, PlayerState state, int detailReason) {}
		public void onResolutionChange(int flg, int w, int h) { mEvents.add("size " + w + "x" + h); }
		public int onPlayPos(int flg, PlayPosInfo info) {
			// Position and length come from currentTime, startTime and endTime in seconds. For
			// example, currentTime T0+3 in a file from T0 to T0+6 gives "pos 3 of 6".
			mEvents.add("pos " + (ProtocolDefine.getSeconds(info.currentTime) - T0) + " of "
					+ (ProtocolDefine.getSeconds(info.endTime) - ProtocolDefine.getSeconds(info.startTime)));
			return 0;
		}
		public void onPlaybackFinish(int flg) { mEvents.add("finish"); }
		public void onPlayEvent(int flg, PlayEvent event) { mEvents.add("iframes " + event.IFrameListSize); }
	};

	private void expect(String... events) throws InterruptedException {
		for (String e : events) {
			// Each event must arrive within 5 s; a timeout polls null and fails the assert.
			assertEquals(e, mEvents.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void playsAFileToItsEndAndSeeksFromAnIFrame() throws Exception {
		File dav = mDir.newFile("20140513120000.dav");
		FileOutputStream out = new FileOutputStream(dav);
		for (int i = 0; i < 7; i++) {
			// Frames i = 0..6 are one second apart. i % 5 == 0 makes frames 0 and 5 type 1 with a
			// JPEG and the others type 2 with 3 bytes, hence "iframes 2" and a length of 6 s.
			out.write(StreamFrame.encode(i % 5 == 0 ? 1 : 2, 352, 288, T0 + i, i % 5 == 0 ? StreamFrame.jpeg(352, 288) : new byte[3]));
		}
		out.close();
		FilePlayer player = new FilePlayer(new BasicGLSurfaceView(RuntimeEnvironment.getApplication()), true, dav.getPath());
		player.setPalyerListener(0, mListener);
		assertEquals(0, player.play());
		// The I-frame count must come first, then the size, then one position per second, then the
		// end.
		expect("iframes 2", "size 352x288", "pos 0 of 6", "pos 1 of 6", "pos 2 of 6", "pos 3 of 6", "pos 4 of 6",
				"pos 5 of 6", "pos 6 of 6", "finish");
		// The snapshot folder does not exist yet in the fresh temporary root, so snapPicture is
		// also expected to create it. The file must hold exactly the I-frame JPEG.
		File snap = new File(mDir.getRoot(), "snapshot/x.jpg");
		assertTrue(player.snapPicture(snap.getPath(), 100));
		assertArrayEquals(StreamFrame.jpeg(352, 288), Files.readAllBytes(snap.toPath()));
		// At the end the fragment seeks and resets: play goes on from the I-frame before the time, and ends again.
		assertEquals(0, player.seekPlay((int) T0 + 6));
		// T0+6 fits an int (1400000006 < 2147483647). Play resumes at T0+5, the last I-frame
		// before it, so the first position is 5.
		player.resetPlayer();
		expect("pos 5 of 6", "pos 6 of 6", "finish");
		player.stop();
	}
}
