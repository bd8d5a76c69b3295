/*
 * Implements onMedia for interleaved transport: each call takes at most one frame from the start
 * of the buffer and hands its RTP payload to the listener.
 */
package dh.android.protocol.rtsp;

import java.nio.ByteBuffer;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPPacket;

/** Plays the URL it is given, with RTP interleaved in the RTSP connection: '$', channel, 2-byte length, packet. */
public class MediaSession2_2 extends MediaSession {
	private final RTPPacket mPacket = new RTPPacket();

	public MediaSession2_2(IRTPListener listener) {
		super(listener);
	}

	@Override
	protected String getTransport() {
		return "RTP/AVP/TCP;unicast;interleaved=0-1";
	}

	@Override
	protected int onMedia(byte[] buffer, int nLen) {
		// The length is big-endian in bytes 2 and 3: 0x05 0xDC gives 1500, so the frame needs 1504
		// bytes.
		int nPacketLen = nLen < 4 ? 0 : ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
		if (nLen < 4 || nLen < 4 + nPacketLen) {
			// A short buffer takes nothing and leaves all nLen for the next call.
			return nLen;
		}
		// slice puts the RTP header at offset 0. A packet that setRTPBuffer rejects is still
		// consumed.
		if (mPacket.setRTPBuffer(ByteBuffer.wrap(buffer, 4, nPacketLen).slice(), false)) {
			mListener.onRTPData(mPacket.getPayloadData());
		}
		return nLen - 4 - nPacketLen;
	}
}
