// Stand-in frame stream (no real SDK format): one frame is, big-endian,
// 'F' 'R' 'M' '1' | type (1 = I, 2 = P, 3 = audio) | 0 | width (2) | height (2) | time (4, epoch s) | length (4) | payload.
package com.mm.android.avplaysdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class StreamFrame {
	public static final int TYPE_I = 1;
	public static final int TYPE_P = 2;
	public static final int TYPE_AUDIO = 3;
	static final int HEAD = 18;

	public final int type;
	public final int width;
	public final int height;
	public final long time;
	public final byte[] payload;

	StreamFrame(int type, int width, int height, long time, byte[] payload) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.time = time;
		this.payload = payload;
	}

	public static byte[] encode(int type, int width, int height, long time, byte[] payload) {
		byte[] b = new byte[HEAD + payload.length];
		b[0] = 'F'; b[1] = 'R'; b[2] = 'M'; b[3] = '1';
		b[4] = (byte) type;
		put(b, 6, width, 2);
		put(b, 8, height, 2);
		put(b, 10, time, 4);
		put(b, 14, payload.length, 4);
		System.arraycopy(payload, 0, b, HEAD, payload.length);
		return b;
	}

	/** Next frame of the stream, or null at its end. */
	public static StreamFrame read(InputStream in) throws IOException {
		byte[] head = new byte[HEAD];
		int n = 0, c;
		while (n < HEAD) {
			if ((c = in.read()) < 0) {
				return null;
			}
			head[n++] = (byte) c;
			if (n <= 4 && head[n - 1] != "FRM1".charAt(n - 1)) {
				n = head[n - 1] == 'F' ? 1 : 0; // resynchronise on the magic
				head[0] = 'F';
			}
		}
		byte[] payload = new byte[(int) get(head, 14, 4)];
		for (int off = 0; off < payload.length; off += c) {
			if ((c = in.read(payload, off, payload.length - off)) < 0) {
				return null;
			}
		}
		return new StreamFrame(head[4], (int) get(head, 6, 2), (int) get(head, 8, 2), get(head, 10, 4), payload);
	}

	/** Cuts frames out of a byte feed that arrives in chunks of any size. */
	public static class Parser {
		private byte[] mBuf = new byte[0];
		private int mLen;

		public List<StreamFrame> feed(byte[] data, int off, int len) {
			if (mLen + len > mBuf.length) {
				byte[] b = new byte[Math.max(mBuf.length * 2, mLen + len)];
				System.arraycopy(mBuf, 0, b, 0, mLen);
				mBuf = b;
			}
			System.arraycopy(data, off, mBuf, mLen, len);
			mLen += len;
			List<StreamFrame> frames = new ArrayList<StreamFrame>();
			int pos = 0;
			while (true) {
				while (pos + 4 <= mLen && !(mBuf[pos] == 'F' && mBuf[pos + 1] == 'R' && mBuf[pos + 2] == 'M' && mBuf[pos + 3] == '1')) {
					pos++;
				}
				if (pos + HEAD > mLen) {
					break;
				}
				int size = (int) get(mBuf, pos + 14, 4);
				if (pos + HEAD + size > mLen) {
					break;
				}
				byte[] payload = new byte[size];
				System.arraycopy(mBuf, pos + HEAD, payload, 0, size);
				frames.add(new StreamFrame(mBuf[pos + 4], (int) get(mBuf, pos + 6, 2), (int) get(mBuf, pos + 8, 2),
						get(mBuf, pos + 10, 4), payload));
				pos += HEAD + size;
			}
			System.arraycopy(mBuf, pos, mBuf, 0, mLen - pos);
			mLen -= pos;
			return frames;
		}
	}

	/** A solid grey baseline JPEG of width x height: one 8x8 block per 2 bits (DC 0, end of block). */
	public static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] head = { 0xFF, 0xD8,
				0xFF, 0xDB, 0, 67, 0 }; // one quantisation table of 1s follows
		for (int v : head) out.write(v);
		for (int i = 0; i < 64; i++) out.write(1);
		int[] sof = { 0xFF, 0xC0, 0, 11, 8, height >> 8, height & 0xFF, width >> 8, width & 0xFF, 1, 1, 0x11, 0,
				0xFF, 0xC4, 0, 38, 0x00, 1 }; // DC table: one code, length 1, category 0
		for (int v : sof) out.write(v);
		for (int i = 0; i < 15; i++) out.write(0);
		out.write(0);
		out.write(0x10); // AC table: one code, length 1, end of block
		out.write(1);
		for (int i = 0; i < 15; i++) out.write(0);
		out.write(0);
		int[] sos = { 0xFF, 0xDA, 0, 8, 1, 1, 0x00, 0, 63, 0 };
		for (int v : sos) out.write(v);
		int bits = ((width + 7) / 8) * ((height + 7) / 8) * 2;
		for (int i = 0; i < bits / 8; i++) out.write(0);
		if (bits % 8 != 0) out.write(0xFF >> (bits % 8)); // pad with 1 bits
		out.write(0xFF);
		out.write(0xD9);
		return out.toByteArray();
	}

	private static void put(byte[] b, int off, long v, int n) {
		for (int i = n - 1; i >= 0; i--, v >>= 8) b[off + i] = (byte) v;
	}

	private static long get(byte[] b, int off, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}
}
