/*
 * Builds outgoing RTP packets in an array of its own, or reads incoming ones over a caller's
 * ByteBuffer. Building fills the fixed 12-byte header in place and copies the payload after it.
 * Reading works out the header length from the CSRC count and the extension, then the packet
 * length, so packets in a stream can be cut one after another. Payload objects point into the
 * array without copying it.
 */
package dh.android.protocol.rtp;

import java.nio.ByteBuffer;

/**
 * An RTP packet (RFC 3550): 12-byte header (version 2, padding, extension bit, CSRC count, marker,
 * payload type, sequence number, timestamp, SSRC), the CSRCs, an optional extension, the payload.
 * The extension here is one word: profile (2 bytes), length 1 (2 bytes, in words), then the payload
 * length in bytes (4), so that packets sent back to back without framing can be cut apart. Without
 * an extension the payload runs to the end of the buffer given.
 */
public class RTPPacket {
	public static class Payload {
		public byte[] packet;
		public int offset;
		public int len;

		public Payload(byte[] packet, int offset, int len) {
			this.packet = packet;
			this.offset = offset;
			this.len = len;
		}
	}

	public static class RTPBuffer {
		public byte[] buffer;
	}

	private static final int HEAD = 12;
	private final RTPBuffer mRTPBuffer = new RTPBuffer();
	/**
	 * The size of the built packet; it stays 12 until setPayloadData is called.
	 */
	private int mSize = HEAD;
	private ByteBuffer mPacket;

	/** A packet to read with setRTPBuffer. */
	public RTPPacket() {
	}

	/** A packet to build, nCapacity bytes at most. */
	public RTPPacket(int nCapacity) {
		mRTPBuffer.buffer = new byte[nCapacity];
		// 0x80 means version 2, no padding, no extension and no CSRCs.
		mRTPBuffer.buffer[0] = (byte) 0x80;
		mPacket = ByteBuffer.wrap(mRTPBuffer.buffer);
	}

	public void setMarker(boolean bMarker) {
		// Keeps the 7 payload-type bits and changes only the top bit.
		mRTPBuffer.buffer[1] = (byte) ((mRTPBuffer.buffer[1] & 0x7f) | (bMarker ? 0x80 : 0));
	}

	public void setPayloadType(int nType) {
		mRTPBuffer.buffer[1] = (byte) ((mRTPBuffer.buffer[1] & 0x80) | (nType & 0x7f));
	}

	public void setSequenceNumber(short nNumber) {
		// Written big-endian, the ByteBuffer default and the network byte order RTP uses.
		mPacket.putShort(2, nNumber);
	}

	public void setTimestamp(int nTimestamp) {
		mPacket.putInt(4, nTimestamp);
	}

	public void setPayloadData(byte[] data, int nLen) {
		// An nLen larger than the capacity minus 12 makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(data, 0, mRTPBuffer.buffer, HEAD, nLen);
		mSize = HEAD + nLen;
	}

	/** Bytes of the whole packet built: header and payload. */
	public int getPayloadSize() {
		return mSize;
	}

	public RTPBuffer getRTPBuffer() {
		return mRTPBuffer;
	}

	/**
	 * Reads the packet at the start of buffer (which must wrap an array; its limit ends the
	 * packet when there is no extension). false when it is not RTP version 2 or shorter than its
	 * header. bCopy keeps a copy instead of the caller's bytes.
	 */
	public boolean setRTPBuffer(ByteBuffer buffer, boolean bCopy) {
		// The top two bits of byte 0 must be 10, which is version 2.
		if (buffer.remaining() < HEAD || (buffer.get(0) & 0xc0) != 0x80) {
			return false;
		}
		if (bCopy) {
			// duplicate leaves the caller's position untouched, and flip makes the copy start at 0
			// with its limit at the copied length.
			ByteBuffer copy = ByteBuffer.allocate(buffer.remaining());
			copy.put(buffer.duplicate()).flip();
			buffer = copy;
		}
		mPacket = buffer;
		// Gives false when the CSRCs or the extension run past the limit.
		return getHeadLen() <= buffer.limit();
	}

	public boolean getExtension() {
		return (mPacket.get(0) & 0x10) != 0;
	}

	/** Header, CSRCs and extension; the payload follows. */
	private int getHeadLen() {
		int nLen = HEAD + 4 * (mPacket.get(0) & 0x0f);
		if (getExtension()) {
			// When the extension's own 4-byte header is not in the buffer, only 4 is counted and
			// the length passes the limit; with no CSRCs and a length word of 1, the header is 12
			// + 4 + 4 = 20.
			nLen += mPacket.limit() < nLen + 4 ? 4 : 4 + 4 * (mPacket.getShort(nLen + 2) & 0xffff);
		}
		return nLen;
	}

	/** Bytes of the packet read: from its extension, or to the end of the buffer without one. */
	public int getPacketLen() {
		if (!getExtension()) {
			return mPacket.limit();
		}
		int nHeadLen = getHeadLen();
		// With a payload-length word of 1000 in bytes 16 to 19, the packet is 20 + 1000 = 1020
		// bytes; an incomplete header returns its own length, which lies beyond the limit.
		return nHeadLen > mPacket.limit() ? nHeadLen : nHeadLen + mPacket.getInt(nHeadLen - 4);
	}

	public Payload getPayloadData() {
		int nHeadLen = getHeadLen();
		// Shares the buffer's array, so with bCopy false the payload is the caller's own bytes.
		return new Payload(mPacket.array(), mPacket.arrayOffset() + nHeadLen, getPacketLen() - nHeadLen);
	}

	/** The nLen bytes at the position of buffer (which must wrap an array). */
	public Payload packetPayload(ByteBuffer buffer, int nLen) {
		return new Payload(buffer.array(), buffer.arrayOffset() + buffer.position(), nLen);
	}
}
