/*
 * Maps slot numbers to sounds loaded into one SoundPool that plays at most four streams at once.
 * SetRes loads a sound, playSound plays it and clear releases the pool.
 */
package com.dh.mm.android.dssClient.hd;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sounds by slot (slot 0: the shutter sound), played through a SoundPool.
 */
public class MusicTool {
	private Context mContext;
	private SoundPool mSoundPool;
	private SparseIntArray mSoundIds = new SparseIntArray();

	public MusicTool(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public void SetRes(int index, int resId) {
		// Loading a slot again replaces the sound id kept for it.
		mSoundIds.put(index, mSoundPool.load(mContext, resId, 1));
	}

	// loop: 0 = once, -1 = for ever
	public void playSound(int index, int loop) {
		// A slot that was never set gives 0, and nothing plays.
		int soundId = mSoundIds.get(index, 0);
		if (soundId != 0) {
			mSoundPool.play(soundId, 1, 1, 1, loop, 1);
		}
	}

	public void clear() {
		// After release the pool cannot play again, so this tool is finished.
		mSoundPool.release();
		mSoundIds.clear();
	}
}
