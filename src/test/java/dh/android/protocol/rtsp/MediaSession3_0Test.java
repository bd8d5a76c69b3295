/*
 * Plays a live URL through MediaSession3_0 against a MediaServer built with true, and feeds every
 * payload into one StreamFrame.Parser. The test checks the first two frames and the request lines
 * the server logged. The lines show that SETUP went to the camera URL and PLAY to the location the
 * redirect named.
 */
package dh.android.protocol.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.android.avplaysdk.StreamFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPPacket;
import stub.server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MediaSession3_0Test {
	@Test
	public void aCameraIsRedirectedBy302ThenStreamed() throws Exception {
		MediaServer server = new MediaServer(true);
		int port = server.start(0);
		// The arguments dev1, 1, 2, 352, 288 appear below as cameraid dev1$1$2 (with $ encoded as
		// %24) and as the dev, num, stream, w and h of the redirected location.
		String url = server.liveUrl("dev1", 1, 2, 352, 288);
		// One parser serves the whole session, because a frame can span several payloads and the
		// parser keeps the partial data between feeds.
		final StreamFrame.Parser parser = new StreamFrame.Parser();
		final List<StreamFrame> frames = new CopyOnWriteArrayList<StreamFrame>();
		MediaSession3_0 session = new MediaSession3_0(new IRTPListener() {
			public int onRTPData(RTPPacket.Payload p) {
				frames.addAll(parser.feed(p.packet, p.offset, p.len));
				return 0;
			}

			public int onDisconnect() {
				return 0;
			}

			public int onReconnect() {
				return 0;
			}
		});

		assertEquals(0, session.Play(url, url));
		// The test waits at most 100 × 50 ms = 5 s for two frames.
		for (int i = 0; i < 100 && frames.size() < 2; i++) {
			Thread.sleep(50);
		}
		session.Stop(url);
		server.stop();

		// The first frame carries the width asked for in liveUrl, and the second is a P frame.
		assertEquals(352, frames.get(0).width);
		assertEquals(StreamFrame.TYPE_P, frames.get(1).type);
		List<String> lines = server.received();
		// ReDirectSession asked for the camera; the media came from the location of the 302
		assertTrue(lines.contains("SETUP rtsp://127.0.0.1:" + port + "/dss/monitor/param?cameraid=dev1%241%242&substream=0"));
		assertTrue(lines.contains("PLAY rtsp://127.0.0.1:" + port + "/live?dev=dev1&num=1&stream=2&w=352&h=288"));
	}
}
