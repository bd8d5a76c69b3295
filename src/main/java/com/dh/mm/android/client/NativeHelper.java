/*
 * Decodes and encodes the platform's fixed-size, little-endian record and preset structs with
 * ByteBuffer, so the client can read query answers and the server side can write the same bytes.
 * Each struct is read or written field by field in one fixed order. getString and putString give
 * every text field exactly its byte width, which keeps the next field and the next struct aligned.
 * Decoding stops when the caller's array is full or when fewer bytes than one whole struct remain,
 * and it returns how many entries it filled.
 */
package com.dh.mm.android.client;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The record and preset structs of the platform's binary answers (cuQueryRecord, cuQueryPoint),
 * decoded in Java. Structs lie back to back, little-endian, fixed size; ints are 4 bytes,
 * texts GBK, zero-padded (at most size - 1 bytes kept).
 * <pre>
 * record, in RecordInfo constructor order:
 *   source, recordType, reserved, startTime, endTime    5 ints (times in epoch seconds)
 *   fileName                                            64 bytes (2.x), 96 bytes (3.0)
 *   length, planId, ssId, diskId, fileHandle            5 ints (length in bytes)
 *   devId                                               32 bytes
 *   channelNo, reservedl                                2 ints
 *   localFileName, camerId                              32 bytes each
 *   = 208 bytes (2.x), 240 bytes (3.0)
 * preset: code (int), name (64 bytes) = 68 bytes
 * </pre>
 * The server side writes the same structs with putRecords and putPoints.
 */
public class NativeHelper {
	private static final int FILE_NAME_2X = 64;
	private static final int FILE_NAME_3X = 96;
	private static final int TEXT = 32;
	private static final int POINT_NAME = 64;

	/**
	 * Twelve 4-byte ints plus a 64-byte file name and three 32-byte texts: 48 + 64 + 96 = 208
	 * bytes.
	 */
	public static int getRecordLen() {
		return 12 * 4 + FILE_NAME_2X + 3 * TEXT;
	}

	/**
	 * The same struct with a 96-byte file name: 48 + 96 + 96 = 240 bytes.
	 */
	public static int getRecordLen3x() {
		return 12 * 4 + FILE_NAME_3X + 3 * TEXT;
	}

	/**
	 * One int code plus a 64-byte name: 4 + 64 = 68 bytes.
	 */
	public static int getPointLen() {
		return 4 + POINT_NAME;
	}

	/** Fills infos from the 2.x structs in the first len bytes; returns the count filled. */
	public static int getDirInfo(byte[] buf, int len, RecordInfo[] infos) {
		return getRecords(buf, len, infos, FILE_NAME_2X, getRecordLen());
	}

	public static int getDirInfo3x(byte[] buf, int len, RecordInfo[] infos) {
		return getRecords(buf, len, infos, FILE_NAME_3X, getRecordLen3x());
	}

	public static int getPointInfo(byte[] buf, int len, PointInfo[] infos) {
		// The buffer's limit is len, so bytes of buf past len are never read; a len larger than
		// buf.length makes wrap throw IndexOutOfBoundsException.
		ByteBuffer in = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		int n = 0;
		// A tail shorter than one struct is ignored; for example, len 150 yields two presets (136
		// bytes) and skips the last 14 bytes.
		for (; n < infos.length && in.remaining() >= getPointLen(); n++) {
			int code = in.getInt();
			infos[n] = new PointInfo(getString(in, POINT_NAME), code);
		}
		return n;
	}

	public static byte[] putRecords(boolean b3x, RecordInfo... records) {
		int nFileName = b3x ? FILE_NAME_3X : FILE_NAME_2X;
		// The buffer is sized exactly for the records, so the array returned has no slack; passing
		// no records gives an empty array.
		ByteBuffer out = ByteBuffer.allocate(records.length * (b3x ? getRecordLen3x() : getRecordLen()))
				.order(ByteOrder.LITTLE_ENDIAN);
		for (RecordInfo r : records) {
			out.putInt(r.getmSource()).putInt(r.getmRecordType()).putInt(r.getmReserved())
					.putInt(r.getmStartTime()).putInt(r.getmEndTime());
			putString(out, r.getmFileName(), nFileName);
			out.putInt(r.getmLength()).putInt(r.getmPlanId()).putInt(r.getmSsId()).putInt(r.getmDiskId())
					.putInt(r.getmFileHandle());
			putString(out, r.getmDevId(), TEXT);
			out.putInt(r.getmChannelNo()).putInt(r.getmReservedl());
			putString(out, r.getmLocalFileName(), TEXT);
			putString(out, r.getmCamerId(), TEXT);
		}
		return out.array();
	}

	public static byte[] putPoints(PointInfo... points) {
		ByteBuffer out = ByteBuffer.allocate(points.length * getPointLen()).order(ByteOrder.LITTLE_ENDIAN);
		for (PointInfo p : points) {
			out.putInt(p.getmCode());
			putString(out, p.getmName(), POINT_NAME);
		}
		return out.array();
	}

	/**
	 * Serves both record versions; only the file-name width and the struct length differ, for
	 * example 64 and 208 against 96 and 240.
	 */
	private static int getRecords(byte[] buf, int len, RecordInfo[] infos, int nFileName, int nRecordLen) {
		ByteBuffer in = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		int n = 0;
		for (; n < infos.length && in.remaining() >= nRecordLen; n++) {
			int source = in.getInt(), recordType = in.getInt(), reserved = in.getInt();
			int startTime = in.getInt(), endTime = in.getInt();
			String fileName = getString(in, nFileName);
			int length = in.getInt(), planId = in.getInt(), ssId = in.getInt(), diskId = in.getInt();
			int fileHandle = in.getInt();
			String devId = getString(in, TEXT);
			int channelNo = in.getInt(), reservedl = in.getInt();
			String localFileName = getString(in, TEXT);
			String camerId = getString(in, TEXT);
			infos[n] = new RecordInfo(source, recordType, reserved, startTime, endTime, fileName, length, planId,
					ssId, diskId, fileHandle, devId, channelNo, reservedl, localFileName, camerId);
		}
		return n;
	}

	/**
	 * Always consumes nSize bytes, whatever the text length, so the next field starts at the right
	 * offset; the text ends at the first zero byte, or at nSize when there is none.
	 */
	private static String getString(ByteBuffer in, int nSize) {
		byte[] text = new byte[nSize];
		in.get(text);
		int nLen = 0;
		while (nLen < nSize && text[nLen] != 0)
			nLen++;
		try {
			return new String(text, 0, nLen, "GBK");
		} catch (UnsupportedEncodingException e) {
			// A runtime without GBK is reported as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	private static void putString(ByteBuffer out, String strText, int nSize) {
		byte[] text;
		try {
			// null is written as an empty text, which gives a field of all zeros.
			text = (strText == null ? "" : strText).getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Keeps at most nSize - 1 bytes so at least one zero follows; for example, a 70-byte name
		// in a 64-byte field keeps 63 bytes plus one zero.
		int nLen = Math.min(text.length, nSize - 1);
		out.put(text, 0, nLen);
		// Pads with zeros up to nSize, so every field takes its full width.
		out.put(new byte[nSize - nLen]);
	}
}
