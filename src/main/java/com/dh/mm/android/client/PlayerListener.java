/*
 * Receives a player's state, resolution, position, finish and event callbacks, each tagged with
 * its window.
 */
package com.dh.mm.android.client;

import com.mm.android.avplaysdk.PlayEvent;

/**
 * Callbacks of a player; flg is the window index given in setPalyerListener.
 */
public interface PlayerListener {
	void playStateChange(int flg, PlayerState state, int detailReason);

	void onResolutionChange(int flg, int width, int height);

	int onPlayPos(int flg, PlayPosInfo info);

	void onPlaybackFinish(int flg);

	void onPlayEvent(int flg, PlayEvent event);
}
