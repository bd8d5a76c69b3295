// Stand-in for the video SDK's play callbacks (times in epoch seconds).
package com.mm.android.avplaysdk;

public interface IPlayListener {
	int onLostFrame(IPlayHandle hPlayHandle);

	int onNotSupportStream(IPlayHandle hPlayHandle);

	int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime);

	int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight);

	int onPlayStatus(PlayEvent playEvent);
}
