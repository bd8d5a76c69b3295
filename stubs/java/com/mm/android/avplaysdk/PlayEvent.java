// Stand-in for the video SDK's play event: a write to the record file failed, or the I-frame count of a file.
package com.mm.android.avplaysdk;

public class PlayEvent {
	public boolean SDCardFull;
	public int IFrameListSize;
}
