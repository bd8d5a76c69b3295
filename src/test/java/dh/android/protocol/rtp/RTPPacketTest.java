/*
 * Checks RTPTransmitter3_0 framing in both directions. onData cuts a byte stream into RTP packets,
 * and each packet's header extension gives its payload length. sendMediaData frames a payload
 * behind a '$' interleaved prefix with no extension, and onRTPData reads that frame back. The
 * listener collects each payload as a String.
 */
package dh.android.protocol.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTPPacketTest {
	private final List<String> mPayloads = new ArrayList<String>();
	private final RTPTransmitter3_0 mTransmitter = new RTPTransmitter3_0(0, new IRTPListener() {
		public int onRTPData(RTPPacket.Payload p) {
			mPayloads.add(new String(p.packet, p.offset, p.len));
			return 0;
		}

		public int onDisconnect() {
			return 0;
		}

		public int onReconnect() {
			return 0;
		}
	});

	@Test
	public void theExtensionGivesEachPayloadItsLength() {
		// back to back: "abc", an empty payload (end of a record), and a packet still cut short
		byte[] stream = bytes(0x90, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 3, 'a', 'b', 'c',
				0x90, 96, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0,
				0x90, 96, 0, 3, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 9, 'x');
		// Each packet has a 12-byte RTP header with the extension bit set (0x90), a 4-byte
		// extension header declaring one word, and that word, which holds the payload length. The
		// first packet is 20 + 3 = 23 bytes and the second 20. The third declares 9 payload bytes
		// but carries 1, so its 21 bytes are left unconsumed and returned.
		assertEquals(21, mTransmitter.onData(0, stream, stream.length));
		assertEquals(Arrays.asList("abc", ""), mPayloads);
	}

	@Test
	public void withoutExtensionThePayloadFillsTheFrame() {
		// Only the first 12 bytes are compared. They are the 4-byte prefix, whose length 23 is the
		// 12-byte RTP header plus the 11 payload bytes, and the start of the header, where 0x80
		// means no extension.
		byte[] framed = mTransmitter.sendMediaData("hello, talk".getBytes(), 11);
		assertArrayEquals(bytes('$', 0, 0, 23, 0x80, 97, 0, 1, 0, 0, 0, 1), Arrays.copyOf(framed, 12));
		// The whole frame, prefix included, is given back. With no extension, the payload is
		// everything after the header.
		assertEquals(0, mTransmitter.onRTPData(0, framed, framed.length));
		assertEquals(Arrays.asList("hello, talk"), mPayloads);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			// The narrowing cast keeps the low 8 bits, so 0x90 and 0x80 become the negative bytes
			// sent on the wire.
			b[i] = (byte) values[i];
		}
		return b;
	}
}
