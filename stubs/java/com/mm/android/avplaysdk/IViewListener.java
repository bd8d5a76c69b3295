// Stand-in for the video SDK's view callback (message type 1: the renderer is out of memory).
package com.mm.android.avplaysdk;

import android.view.SurfaceView;

public interface IViewListener {
	void onViewMessage(int nMsgType, SurfaceView view, int nParam);
}
