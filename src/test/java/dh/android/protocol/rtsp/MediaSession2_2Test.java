/*
 * Runs MediaSession2_2 against a small RTSP server thread on a local socket. The server answers
 * each request with 200 and its CSeq, then sends one interleaved RTP packet in two writes 300 ms
 * apart. The test checks that the session joins the two reads and delivers "hello" exactly once. A
 * list that is safe across threads carries the payloads from the session's thread to the polling
 * test thread.
 */
package dh.android.protocol.rtsp;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPPacket;

@RunWith(RobolectricTestRunner.class)
public class MediaSession2_2Test {
	@Test
	public void aPacketCutBetweenTwoReadsArrivesWhole() throws Exception {
		// Port 0 takes any free port; the URL is built from the port actually bound.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
					OutputStream out = socket.getOutputStream();
					// Only the first answer carries a Session header. The packet is sent after the
					// second answer, and the last answer waits for one more request.
					answer(in, out, "Session: 7\r\n");
					answer(in, out, "");
					// The prefix is '$', channel 0, then length 17, which is the 12-byte RTP
					// header plus the 5 bytes of "hello", so 21 bytes in all.
					byte[] packet = { '$', 0, 0, 17, (byte) 0x80, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 'h', 'e', 'l', 'l', 'o' };
					// The first write stops inside the RTP header, after 9 of the 21 bytes. The
					// pause makes the rest arrive as a separate read, which the session must wait
					// for.
					out.write(packet, 0, 9);
					Thread.sleep(300);
					// The write starts at offset 9 and sends the remaining 21 - 9 = 12 bytes.
					out.write(packet, 9, 12);
					answer(in, out, "");
				} catch (Exception e) {
				}
			}
		}.start();
		// The listener runs on the session's reading thread while this thread polls, hence a
		// copy-on-write list.
		final List<String> payloads = new CopyOnWriteArrayList<String>();
		MediaSession2_2 session = new MediaSession2_2(new IRTPListener() {
			public int onRTPData(RTPPacket.Payload p) {
				payloads.add(new String(p.packet, p.offset, p.len));
				return 0;
			}

			public int onDisconnect() {
				return 0;
			}

			public int onReconnect() {
				return 0;
			}
		});

		String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/live?dev=1";
		assertEquals(0, session.Play(url, null));
		// The test waits at most 60 × 50 ms = 3 s, and stops as soon as a payload arrives.
		for (int i = 0; i < 60 && payloads.isEmpty(); i++) {
			Thread.sleep(50);
		}
		session.Stop(url);
		server.close();
		// Exactly one "hello": the cut must give neither a partial nor a duplicate payload.
		assertEquals(Arrays.asList("hello"), payloads);
	}

	/** Reads one request and answers 200 with its CSeq. */
	private static void answer(BufferedReader in, OutputStream out, String heads) throws IOException {
		// cseq stays null if the request has no CSeq line.
		String cseq = null;
		// Header lines are read up to the blank line that ends an RTSP request.
		for (String line; !(line = in.readLine()).isEmpty();) {
			if (line.startsWith("CSeq:")) {
				cseq = line.substring(5).trim();
			}
		}
		// The CSeq is echoed so the client can match the answer to its request. A non-empty heads
		// already ends in CRLF, and the last CRLF ends the header block.
		out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + heads + "\r\n").getBytes("ISO-8859-1"));
	}
}
