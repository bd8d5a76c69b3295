/*
 * Holds the start, end and current positions of a playback as Time values.
 */
package com.dh.mm.android.client;

public class PlayPosInfo {
	public Time startTime;
	public Time endTime;
	public Time currentTime;
}
