/*
 * Plays a recording file through AVPlaySDK and passes the SDK's callbacks to a PlayerListener,
 * tagged with mFlg. play opens the file and starts rendering. The control methods pass the handle
 * straight to the SDK, so they expect a successful play and no stop yet. notifyInputData turns the
 * first remaining time of 0 into a single onPlaybackFinish; resetPlayer allows the next one.
 */
package com.dh.mm.android.client;

import android.view.SurfaceView;

import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IInputDataListener;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicSurfaceView;

import java.io.File;

/***
 * Plays a local recording (.dav) through the SDK.
 */
public class FilePlayer implements IPlayListener, IInputDataListener {
	private IPlayHandle m_hPlayHandle = null;
	private SurfaceView mSurfaceView;
	private String mFilePath;
	private int mFlg = 0;
	private PlayerListener mPlayerListener;
	private boolean mIsFinish;

	/** highVersion: the view is a BasicGLSurfaceView; the SDK draws on either kind. */
	public FilePlayer(SurfaceView surfaceView, boolean highVersion, String filePath) {
		mSurfaceView = surfaceView;
		mFilePath = filePath;
	}

	/**
	 * flg is passed back in every listener callback so one listener can tell several players
	 * apart.
	 */
	public void setPalyerListener(int flg, PlayerListener playerListener) {
		mPlayerListener = playerListener;
		mFlg = flg;
	}

	/**
	 * @return 0: playing; -1: the file cannot be read; -3: the SDK refused to play
	 */
	public int play() {
		m_hPlayHandle = AVPlaySDK.openFile(mFilePath, this);
		if (m_hPlayHandle == null) {
			return -1;
		}
		// The view is cast to BasicSurfaceView; another kind of view throws ClassCastException.
		if (!AVPlaySDK.play(m_hPlayHandle, (BasicSurfaceView) mSurfaceView, this)) {
			AVPlaySDK.closeStream(m_hPlayHandle);
			// The handle is cleared on failure, so snapPicture then returns false.
			m_hPlayHandle = null;
			return -3;
		}
		return 0;
	}

	public void stop() {
		AVPlaySDK.stop(m_hPlayHandle);
		AVPlaySDK.closeStream(m_hPlayHandle);
		m_hPlayHandle = null;
	}

	/** Goes on playing from the I-frame at or before nTime (epoch seconds); 0 on success. */
	public int seekPlay(int nTime) {
		if (!AVPlaySDK.setPlayPos(m_hPlayHandle, nTime)) {
			return -1;
		}
		// Resumes after the seek, so a paused player starts playing again.
		AVPlaySDK.pause(m_hPlayHandle, false);
		return 0;
	}

	/** Lets the next end of the file be reported again. */
	public void resetPlayer() {
		mIsFinish = false;
	}

	public void pausePlayback(boolean bPause) {
		AVPlaySDK.pause(m_hPlayHandle, bPause);
	}

	public boolean setPlaySpeed(int nStep) {
		return AVPlaySDK.setPlaySpeed(m_hPlayHandle, nStep);
	}

	public int getPlaySpeed() {
		return AVPlaySDK.getPlaySpeed(m_hPlayHandle);
	}

	public void playOneFrame() {
		AVPlaySDK.playOneFrame(m_hPlayHandle);
	}

	public void setPlayOneFrameMode(boolean byFrame) {
		AVPlaySDK.setPlayOneFrameMode(m_hPlayHandle, byFrame);
	}

	public boolean playSound() {
		return AVPlaySDK.openAudio(m_hPlayHandle);
	}

	public boolean stopSound() {
		return AVPlaySDK.closeAudio(m_hPlayHandle);
	}

	public boolean snapPicture(String strFileName, int nQuality) {
		File fPath = new File(strFileName).getParentFile();
		// Missing parent folders are created first; a bare file name has no parent and skips this.
		// Without a handle the result is false.
		if (m_hPlayHandle == null || (fPath != null && !fPath.exists() && !fPath.mkdirs())) {
			return false;
		}
		return AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime) {
		PlayPosInfo playPosInfo = new PlayPosInfo();
		playPosInfo.startTime = ProtocolDefine.getAV_Time(nStartTime);
		playPosInfo.endTime = ProtocolDefine.getAV_Time(nEndTime);
		playPosInfo.currentTime = ProtocolDefine.getAV_Time(nCurTime);
		// The listener's return value goes back to the SDK; without a listener it is 0.
		return mPlayerListener != null ? mPlayerListener.onPlayPos(mFlg, playPosInfo) : 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if (mPlayerListener != null) {
			mPlayerListener.onResolutionChange(mFlg, nWidth, nHeight);
		}
		return 0;
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		// A file reports only its I-frame count (the listener closes on a count of 0).
		if (!playEvent.SDCardFull && mPlayerListener != null) {
			mPlayerListener.onPlayEvent(mFlg, playEvent);
		}
		return 0;
	}

	@Override
	public void notifyInputData(int nRemainTime) {
		// The SDK reports 0 when it has played the last frame of the file.
		if (nRemainTime <= 0 && !mIsFinish) {
			// The flag keeps repeated zero reports from finishing the playback twice.
			mIsFinish = true;
			if (mPlayerListener != null) {
				mPlayerListener.onPlaybackFinish(mFlg);
			}
		}
	}
}
