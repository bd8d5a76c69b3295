// Stand-in for the video SDK's input callback: the buffer drained (nRemainTime ms left to play, 0 = empty).
package com.mm.android.avplaysdk;

public interface IInputDataListener {
	void notifyInputData(int nRemainTime);
}
