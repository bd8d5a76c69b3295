/*
 * One start-to-end range that DVRSeekBar fills in, in the same units as its max.
 */
package com.dh.mm.android.dssClient.hd.ui;

public class ClipRect {
	public int start;
	public int end;
	public ClipRect(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
