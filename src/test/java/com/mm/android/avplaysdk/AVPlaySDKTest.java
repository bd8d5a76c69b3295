package com.mm.android.avplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.render.BasicSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AVPlaySDKTest {
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

	private final IPlayListener mListener = new IPlayListener() {
		public int onLostFrame(IPlayHandle h) { return 0; }
		public int onNotSupportStream(IPlayHandle h) { return 0; }
		public int onPlayPosition(IPlayHandle h, int start, int end, int cur) { mEvents.add("pos " + start + " " + cur); return 0; }
		public int onSolutionChanged(IPlayHandle h, int w, int hi) { mEvents.add("size " + w + "x" + hi); return 0; }
		public int onPlayStatus(PlayEvent e) { return 0; }
	};

	private final IInputDataListener mInput = new IInputDataListener() {
		public void notifyInputData(int remain) { mEvents.add("input " + remain); }
	};

	private static byte[] stream(long t0, int n) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < n; i++) {
			byte[] payload = i % 5 == 0 ? StreamFrame.jpeg(352, 288) : new byte[] { 1, 2, 3 };
			byte[] f = StreamFrame.encode(i % 5 == 0 ? 1 : 2, 352, 288, t0 + i, payload);
			out.write(f, 0, f.length);
		}
		return out.toByteArray();
	}

	@Test
	public void playsAChunkedStreamAndReportsSizePositionsAndEnd() throws Exception {
		IPlayHandle h = AVPlaySDK.openStream(null, 500, 1, false, mInput);
		byte[] data = stream(1400000000L, 7);
		for (int off = 0; off < data.length; off += 7) {
			assertTrue(AVPlaySDK.inputData(h, data, off, Math.min(7, data.length - off)));
		}
		AVPlaySDK.inputData(h, data, 0, 0);
		assertTrue(AVPlaySDK.play(h, new BasicSurfaceView(RuntimeEnvironment.getApplication()), mListener));
		assertEquals("size 352x288", mEvents.poll(5, TimeUnit.SECONDS));
		for (int i = 0; i < 7; i++) {
			assertEquals("pos 1400000000 " + (1400000000 + i), mEvents.poll(5, TimeUnit.SECONDS));
		}
		assertEquals("input 0", mEvents.poll(5, TimeUnit.SECONDS));
		AVPlaySDK.closeStream(h);
	}

	@Test
	public void aFullBufferRefusesDataUntilItDrains() throws Exception {
		IPlayHandle h = AVPlaySDK.openStream(null, 4, 1, false, mInput);
		byte[] frame = StreamFrame.encode(2, 352, 288, 1400000000L, new byte[3]);
		for (int i = 0; i < 4; i++) {
			assertTrue(AVPlaySDK.inputData(h, frame, 0, frame.length));
		}
		assertFalse(AVPlaySDK.inputData(h, frame, 0, frame.length));
		AVPlaySDK.play(h, new BasicSurfaceView(RuntimeEnvironment.getApplication()), mListener);
		// The players resume the network when the buffer has drained to half.
		while (!mEvents.poll(5, TimeUnit.SECONDS).startsWith("input")) {
		}
		assertTrue(AVPlaySDK.inputData(h, frame, 0, frame.length));
		AVPlaySDK.closeStream(h);
	}
}
