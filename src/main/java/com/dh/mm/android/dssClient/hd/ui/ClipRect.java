package com.dh.mm.android.dssClient.hd.ui;

/**
 * Span on the seek bar, in the same units as DVRSeekBar's max.
 */
public class ClipRect {
	public int start;
	public int end;
	public ClipRect(int st, int ed) {
		this.start = st;
		this.end = ed;
	}
}
