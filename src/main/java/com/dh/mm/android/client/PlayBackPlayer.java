/*
 * Plays back a recorded stream. A MediaSession, either the 3.0 or the 2.2 variant depending on the
 * DSS version string, delivers RTP payloads to onRTPData, which feeds them into an AVPlaySDK
 * stream drawn on the given SurfaceView. The SDK calls back through the listener methods: position
 * and resolution changes go to the PlayerListener tagged with mFlg, and notifyInputData drives
 * flow control and reports the end of playback. A successful play or play3_0 creates the handle
 * that the seek, speed, record and sound calls use, and stop releases it under mPlayerStateLock.
 */
package com.dh.mm.android.client;

import android.view.SurfaceView;

import com.dh.mm.android.utilty.DSSInfo;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IInputDataListener;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.avplaysdk.render.BasicSurfaceView;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPPacket;
import dh.android.protocol.rtsp.MediaSession;
import dh.android.protocol.rtsp.MediaSession2_2;
import dh.android.protocol.rtsp.MediaSession3_0;

import java.io.File;
import java.io.FileOutputStream;

/***
 * 回放
 */
public class PlayBackPlayer implements IRTPListener,IPlayListener,IInputDataListener {
	private IPlayHandle m_hPlayHandle = null;
	private SurfaceView mSurfaceView ;
	private String mUrl;
	private byte[] mPlayerStateLock;
	private PlayerState mPlayerState;
	private int mFlg = 0;
	private PlayerListener mPlayerListener;
	private boolean mHighVersion;
	private int mURLSessionID;
	private String dssVersion;
	FileOutputStream fs;
	File file;
	private MediaSession mMediaSession;
	
	/**
	 * Set when an empty payload marks the end of the server's data; each move clears it so a new
	 * range can finish again.
	 */
	private boolean mIsFinish ;
	public PlayBackPlayer(String url,SurfaceView surfaceView,int nURLSessionID,boolean highVersion,int fileLength)
	{
		mUrl = url;
		mSurfaceView = surfaceView;
		mHighVersion = highVersion;
		dssVersion = DSSInfo.getDssVersion();
		// Any version string starting with "3.0" selects MediaSession3_0 and every other value
		// selects MediaSession2_2; either way this player becomes the session's RTP listener.
		if(dssVersion.startsWith("3.0"))
			mMediaSession = new MediaSession3_0(this);
		else
			mMediaSession = new MediaSession2_2(this);
		
		mPlayerStateLock = new byte[0];
		synchronized(mPlayerStateLock)
		{
			mPlayerState = PlayerState.Stop;
		}
		mURLSessionID = nURLSessionID;
		
		mIsFinish = false;
	}
	
	/**
	 * 设置PalyerListener
	 * @param flg
	 * @param playerListener
	 */
	public void setPalyerListener(int flg,PlayerListener playerListener){
		mPlayerListener = playerListener;
		mFlg = flg;
	}
	
	public void setFlg(int flg){
		mFlg = flg;
	}

	/**
	 * 回放
	 * @return 0：成功
	 * 		   -2：请求流失败
	 * 		   -3：打开流或开始播放失败
	 */
	public int play(String clock){
		int nRet = 0;
		// mUrl must contain '?', or index [1] throws. The text between the first and second '?' is
		// appended to each alternative that lacks a query, so "a|b?x=1" tries "a?x=1" first and
		// then "b?x=1".
		String strApend = mUrl.split("\\?")[1];
		String[] strURLs = mUrl.split("\\|");
		// Alternatives are tried in order and the first one the session starts with 0 is used; if
		// all of them fail, nRet keeps the last failure code.
		for (int i = 0; i < strURLs.length; i++) {
			if (!strURLs[i].contains("?")) {
				strURLs[i] += "?";
				strURLs[i] += strApend;
			}
			nRet = mMediaSession.Play(strURLs[i],clock);
			if(nRet ==0)
			{
				break;
			}
		}
		
		if(nRet!=0)
		{
			return -2;
		}
		
		if(mSurfaceView != null)
		{
			// The last argument registers this player as the IInputDataListener, which is what
			// brings the notifyInputData calls.
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 1, false,this);
			if(m_hPlayHandle == null)
			{
				return -3;
			}
			
			boolean bRetValue;
			// mSurfaceView must be a BasicGLSurfaceView when mHighVersion is true and a
			// BasicSurfaceView otherwise, or the cast throws ClassCastException.
			if(mHighVersion)
				bRetValue = AVPlaySDK.play(m_hPlayHandle, (BasicGLSurfaceView) mSurfaceView,this);
			else
				bRetValue = AVPlaySDK.play(m_hPlayHandle, (BasicSurfaceView) mSurfaceView,this);
			if(false==bRetValue)
			{
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				return -3;
			}
			
			// onRTPData feeds data only while the state is not Stop, so setting Playing here is
			// what lets data flow into the handle.
			synchronized(mPlayerStateLock)
			{
				mPlayerState = PlayerState.Playing;
			}
			
			DHClientManager.instance().addPlayBackPlayer(this);
		}
		else 
		{
			return -3;
		}
		
		return 0;
	}
	
	/**
	 * 回放
	 * @return 0：成功
	 * 		   -2：请求流失败
	 * 		   -3：打开流或开始播放失败
	 */
	public int play3_0(String clock){
		int nRet = 0;
		String strApend = mUrl.split("\\?")[1];
		String[] strURLs = mUrl.split("\\|");
		for (int i = 0; i < strURLs.length; i++) {
			if (!strURLs[i].contains("?")) {
				strURLs[i] += "?";
				strURLs[i] += strApend;
			}
			// Same as play, except that the session also receives the full unsplit mUrl next to
			// the chosen alternative.
			nRet = mMediaSession.Play(strURLs[i], mUrl,clock);
			if(nRet ==0)
			{
				break;
			}
		}
		
		if(nRet!=0)
		{
			return -2;
		}
		
		if(mSurfaceView != null)
		{
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 1, false,this);
			if(m_hPlayHandle == null)
			{
				return -3;
			}
			
			boolean bRetValue;
			if(mHighVersion)
				bRetValue = AVPlaySDK.play(m_hPlayHandle, (BasicGLSurfaceView) mSurfaceView,this);
			else
				bRetValue = AVPlaySDK.play(m_hPlayHandle, (BasicSurfaceView) mSurfaceView,this);
			if(false==bRetValue)
			{
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
				return -3;
			}
			
			synchronized(mPlayerStateLock)
			{
				mPlayerState = PlayerState.Playing;
			}
			
			DHClientManager.instance().addPlayBackPlayer(this);
		}
		else 
		{
			return -3;
		}
		
		return 0;
	}
	
	/**
	 * 按时间段移动回放位置
	 * @return 媒体会话的返回值，0：成功
	 */
	public int move(String beginTime,String endTime){
	
		// Rendering and network receive are both paused so that no old-range data reaches the
		// player during the move; both are resumed afterwards whatever nRet is. Begin "B" and end
		// "E" become "clock=B-E".
		pausePlayback(true, true);
		String clock = "clock=" + beginTime + "-" +endTime;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Clear the player position and the end of the old data before the session starts sending
		// data from the new range, which ends in its own end packet.
		AVPlaySDK.setPlayPos(m_hPlayHandle, 0);
		mIsFinish = false;
		int nRet = mMediaSession.move(clock);
		pausePlayback(false, false);
		return nRet;
	}
	
	/**
	 * 按起始位置移动回放位置
	 * @return 媒体会话的返回值，0：成功
	 */
	public int move(int rangBegin){
		// Same pause, reset and resume sequence as the clock-range move, but the session is given
		// a start offset.
		pausePlayback(true, true);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		AVPlaySDK.setPlayPos(m_hPlayHandle, 0);
		mIsFinish = false;
		int nRet = mMediaSession.move(rangBegin);
		pausePlayback(false, false);
		return nRet;
	}
	
	/**
	 * 设置回放速度
	 * @param nStep
	 * @return 0：成功
	 * 		   -1：失败
	 */
	public int setPlaySpeed(int nStep)
	{
		// Without a handle from a successful play, the SDK is never called and -1 is returned.
		if(null==m_hPlayHandle)
		{
			return -1;
		}
		return AVPlaySDK.setPlaySpeed(m_hPlayHandle, nStep)?0:-1;
	}
	
	/**
	 * 获取回放速度
	 * @return -1：失败
	 */
	public int getPlaySpeed()
	{
		if(null==m_hPlayHandle)
		{
			return -1;
		}
		return AVPlaySDK.getPlaySpeed(m_hPlayHandle);
	}
	
	/**
	 * 按帧循环放像
	 * @param byFrame  true设置逐帧播放 false关闭逐帧播放
	 */
	public void setPlayOneFrameMode(boolean byFrame)
	{
		if(mSurfaceView != null)
		{
			AVPlaySDK.setPlayOneFrameMode(m_hPlayHandle, byFrame);
		}
	}
	
	/**
	 * 播放一帧
	 */
	public void playOneFrame()
	{
		if(mSurfaceView != null)
		{
			AVPlaySDK.playOneFrame(m_hPlayHandle);
		}
	}
	
	/**
	 * 停止回放
	 * @return 媒体会话停止的返回值，0：成功
	 */
	public int stop(){
		// The server request is released first and then the session is stopped. The handle is
		// closed and the state set to Stop under the lock, so onRTPData, which checks the state
		// under that same lock, cannot feed a closed handle.
		DHClientManager.getCMSClientSingleInstance().stopPlaybackRequest(mURLSessionID);
		int nRet = mMediaSession.Stop(mUrl);
		
		synchronized(mPlayerStateLock)
		{
			AVPlaySDK.stop(m_hPlayHandle);
			AVPlaySDK.closeStream(m_hPlayHandle);
			m_hPlayHandle = null;
			mPlayerState = PlayerState.Stop;
		}
		
		DHClientManager.instance().removePlayBackPlayer(this);
		
		return nRet;
	}

	/**
	 * 开始录像
	 * @param filePath
	 * @return
	 */
	public boolean startRecord(String filePath){
		if(null==m_hPlayHandle)
		{
			return false;
		}
		
		return AVPlaySDK.startRecord(m_hPlayHandle, filePath);
	}
	
	/**
	 * 停止录像
	 */
	public void stopRecord(){
		if(null!=m_hPlayHandle)
		{
			AVPlaySDK.stopRecord(m_hPlayHandle);
		}
	}
	
	/**
	 * 播放音频
	 * @return
	 */
	public boolean playSound(){
		boolean bRet;
		if(m_hPlayHandle != null)
		{
			bRet = AVPlaySDK.openAudio(m_hPlayHandle);
		}
		else
		{
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * 停止播放音频
	 * @return
	 */
	public boolean stopSound(){
		boolean bRet;
		if(m_hPlayHandle != null)
		{
			bRet = AVPlaySDK.closeAudio(m_hPlayHandle);
		}
		else
		{
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * 是否显示渲染视频
	 * @param bRender
	 */
	public void enableRender(boolean bRender)
	{
		if(m_hPlayHandle != null)
		{
			AVPlaySDK.enableRender(m_hPlayHandle,bRender);
		}
	}
	
	/**
	 * 截图
	 * @return
	 */
	public boolean snapPicture(String strFileName,int nQuality){
		if(m_hPlayHandle == null)
		{
			return false;
		}
		else
		{
			// strFileName must contain '/'; for example "/a/b/c.jpg" gives "/a/b". mkdir creates
			// only that last directory, so if a parent is missing the snapshot returns false.
			String strDir = strFileName.substring(0, strFileName.lastIndexOf('/'));
			File fPath = new File(strDir);
			if(!fPath.exists())
			{
				if (!fPath.mkdir()) 
				{
					return false;
				}
			}
			
			return AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
		}
		
	}
	
	public int heartBeat() {
		if(null != mMediaSession) {
			return mMediaSession.heartbeat();
		}
		return 0;
	}

	@Override
	public int onRTPData(RTPPacket.Payload payload) {
		// Payloads are dropped while the state is Stop, which covers both the time before play and
		// the time after stop.
		synchronized(mPlayerStateLock) {
			if(mPlayerState != PlayerState.Stop)
			{
				// 空包表示回放数据已结束
				if(payload.len == 0)
				{
					mIsFinish = true;
				}
				
				// 输入数据失败时暂停接收网络流
				boolean bRetValue = AVPlaySDK.inputData(m_hPlayHandle, payload.packet, payload.offset, payload.len);
				// When the SDK refuses input, network receive is paused and the state becomes
				// Pause; the refused payload is not retried. The Pause check stops repeated
				// failures from pausing again, and notifyInputData resumes receive later.
				if(!bRetValue && mPlayerState != PlayerState.Pause)
				{
					pausePlayback(true, false);
					mPlayerState = PlayerState.Pause;
				}
			}
			return 0;
		}
		
	}

	/**
	 * 暂停/继续回放
	 * @param bPauseNet   true暂停接收流  flase继续接收流
	 * @return
	 */
	public boolean pausePlayback(boolean bPauseNet,boolean bPausePlay)
	{
		// bPausePlay pauses or resumes rendering. The session is passed the negation of bPauseNet,
		// and the method returns true when the session reports 0.
		if(mSurfaceView != null)
		{
			AVPlaySDK.pause(m_hPlayHandle, bPausePlay);
		}
		
		if(bPauseNet)
			return mMediaSession.pause(false) == 0;
		else
			return mMediaSession.pause(true) == 0;
	}

	@Override
	public int onDisconnect() {
		if(mPlayerListener != null)
		{
			mPlayerListener.playStateChange(mFlg, PlayerState.Stop, 2);
		}
		return 0;
	}

	@Override
	public int onReconnect() {
		return 0;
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
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime,
			int nEndTime, int nCurTime) {
		PlayPosInfo playPosInfo = new PlayPosInfo();
		// The SDK gives times in seconds, which are turned into Time fields in the default time
		// zone; the listener's return value goes back to the SDK.
		playPosInfo.startTime = ProtocolDefine.getAV_Time(nStartTime);
		playPosInfo.endTime = ProtocolDefine.getAV_Time(nEndTime);
		playPosInfo.currentTime = ProtocolDefine.getAV_Time(nCurTime);
		if(mPlayerListener != null)
		{
			return mPlayerListener.onPlayPos(mFlg,playPosInfo);
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if(mPlayerListener != null)
		{
			mPlayerListener.onResolutionChange(mFlg,nWidth,nHeight);
		}
		return 0;
	}
	

	@Override
	public void notifyInputData(int nRemainTime) {
		// Playback is finished only when the SDK has no buffered time left and the empty end
		// payload has already arrived. On any other call, receive is resumed if onRTPData paused
		// it; for example nRemainTime 0 with mIsFinish false only resumes.
		if(nRemainTime <=0 && mIsFinish )
		{
			if(mPlayerListener != null)
			{
				mPlayerListener.onPlaybackFinish(mFlg);
			}
		}
		else
		{
			synchronized(mPlayerStateLock)
			{
				if(mPlayerState == PlayerState.Pause)
				{
					pausePlayback(false, false);
					mPlayerState = PlayerState.Playing;
				}
			}
		}
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		// Only events flagged SDCardFull are forwarded to the listener.
		if((playEvent.SDCardFull) && (mPlayerListener != null))
		{
			mPlayerListener.onPlayEvent(mFlg, playEvent);
		}
		return 0;
	}
}
