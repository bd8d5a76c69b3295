/*
 * Parses and builds RTSP text packets. parse fills in the first line, the head fields and the
 * total length from received text, and the getters read them back. setHead with packet builds an
 * outgoing head. Fields keep their order and duplicates, and lookups return the first match,
 * ignoring case.
 */
package dh.android.protocol.rtsp;

import java.util.ArrayList;

/**
 * One RTSP text packet, like an HTTP one: a first line (request line or status line), head fields
 * "Name: value", each line ending in CRLF, an empty line, then Content-Length bytes of body.
 */
public class DHRTSPStack {
	private String mFirstLine;
	/**
	 * Each entry is {name, value}.
	 */
	private final ArrayList<String[]> mHeads = new ArrayList<String[]>();
	private int mLength;

	public DHRTSPStack() {
	}

	public DHRTSPStack(String firstLine) {
		mFirstLine = firstLine;
	}

	public void setHead(String name, String value) {
		mHeads.add(new String[] { name, value });
	}

	public String getHeadWithStr(String name) {
		for (String[] head : mHeads) {
			if (head[0].equalsIgnoreCase(name)) {
				return head[1];
			}
		}
		return null;
	}

	/** -1 when the field is missing or not a number. */
	public int getHeadWithInt(String name) {
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing field lands
			// in the catch as well.
			return Integer.parseInt(getHeadWithStr(name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** 0 when str starts with a whole packet (getLength() chars long), -5 while it is short. */
	public int parse(String str) {
		// Nothing is read until the blank line that ends the head is present.
		int nHeadEnd = str.indexOf("\r\n\r\n");
		if (nHeadEnd < 0) {
			return -5;
		}
		String[] lines = str.substring(0, nHeadEnd).split("\r\n");
		mFirstLine = lines[0];
		// Cleared so that a reused stack keeps no fields from a previous packet.
		mHeads.clear();
		for (int i = 1; i < lines.length; i++) {
			int nColon = lines[i].indexOf(':');
			// Lines with no colon, or starting with one, are skipped; names and values are
			// trimmed.
			if (nColon > 0) {
				setHead(lines[i].substring(0, nColon).trim(), lines[i].substring(nColon + 1).trim());
			}
		}
		// Example: if the blank line starts at index 40 and Content-Length is 10, the length is 40
		// + 4 + 10 = 54. A missing or negative Content-Length counts as 0.
		mLength = nHeadEnd + 4 + Math.max(getHeadWithInt("Content-Length"), 0);
		return str.length() < mLength ? -5 : 0;
	}

	public int getLength() {
		return mLength;
	}

	/** The code of a status line ("RTSP/1.0 302 Moved Temporarily" gives 302), or -1. */
	public int getStatusCode() {
		try {
			// A missing second word, a non-number or a null first line all throw
			// RuntimeExceptions, and each gives -1.
			return Integer.parseInt(mFirstLine.split(" ")[1]);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public String packet() {
		// Writes only the first line and the fields, ending with the blank line; no body is
		// written.
		StringBuilder packet = new StringBuilder(mFirstLine).append("\r\n");
		for (String[] head : mHeads) {
			packet.append(head[0]).append(": ").append(head[1]).append("\r\n");
		}
		return packet.append("\r\n").toString();
	}
}
