/*
 * Plays a live stream. The chosen MediaSession delivers RTP payloads to onRTPData, which passes
 * them to an AVPlaySDK stream while the state is Playing and, while a recording is open, also
 * writes the raw bytes to that file. mPlayerStateLock guards the state, the handle teardown and
 * the file stream, so data delivery, recording and stopping never interleave. A static table of
 * four slots lets callers store and fetch players by index.
 */
package com.dh.mm.android.client;

import android.util.Log;
import android.view.SurfaceView;

import com.dh.mm.android.utilty.DSSInfo;
import com.mm.android.avplaysdk.AVPlaySDK;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Player implements IRTPListener,IPlayListener{
	private static final int MAX_PLAYER_COUNT = 4;
	/**
	 * Slots run from 0 to 3. An index of 4 or more is rejected, while a negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Player[] gPlayers = new Player[MAX_PLAYER_COUNT];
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
	
	public static boolean setPlayer(Player p, int index)
	{
		if (index >= MAX_PLAYER_COUNT) {
			return false;
		}
		
		gPlayers[index] = p;
		return true;
	}
	
	public static Player getPlayer(int index)
	{
		if (index >= MAX_PLAYER_COUNT) {
			return null;
		}
		return gPlayers[index];
	}

	/**
	 * 构造
	 */
	public Player(String url,SurfaceView surfaceView,int nURLSessionID,boolean highVersion)
	{
		mUrl = url;
		mSurfaceView = surfaceView;
		mHighVersion = highVersion;
		dssVersion = DSSInfo.getDssVersion();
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

	/**
	 * 播放实时流
	 * @return 0：成功
	 * 		   -2：请求实时流失败
	 * 		   -3：打开流或开始播放失败
	 */
	public int play(){
		int nRet = 0;
		// URL handling matches playback: mUrl needs a '?', and each '|' alternative without one
		// gets the query appended; the first alternative the session starts with 0 is used.
		String strApend = mUrl.split("\\?")[1];
		String[] strURLs = mUrl.split("\\|");
		for (int i = 0; i < strURLs.length; i++) {
			if (!strURLs[i].contains("?")) {
				strURLs[i] += "?";
				strURLs[i] += strApend;
			}
			nRet = mMediaSession.Play(strURLs[i],mUrl);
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
			// No input-data listener is registered here, so no flow-control callbacks arrive.
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, false,null);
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
			
			// onRTPData passes data to the SDK only in the Playing state, so setting the state
			// here is what starts display.
			synchronized(mPlayerStateLock)
			{
				mPlayerState = PlayerState.Playing;
			}
			DHClientManager.instance().addPlayer(this);
		}
		else
		{
			return -3;
		}
		
		return 0;
	}
	
	/**
	 * 停止实时流
	 * @return 媒体会话停止的返回值，0：成功
	 */
	public int stop(){
		Log.d("close", "start");
		// The server request is released before the session is stopped. A running recording is then
		// ended and the handle closed under the lock so onRTPData never feeds a closed handle.
		DHClientManager.getCMSClientSingleInstance().stopURLRequest(mURLSessionID,"");
		int nRet = mMediaSession.Stop(mUrl);
		
		synchronized(mPlayerStateLock)
		{
			// stopRecord must run before the handle is cleared, because it returns false without
			// closing when m_hPlayHandle is null. Java monitors are reentrant, so its nested
			// synchronized block does not block here.
			stopRecord();
			AVPlaySDK.stop(m_hPlayHandle);
			AVPlaySDK.closeStream(m_hPlayHandle);
			m_hPlayHandle = null;
			mPlayerState = PlayerState.Stop;
		}
		
		DHClientManager.instance().removePlayer(this);
		
		return nRet;
	}

	/**
	 * 开始录像
	 * @param strFielName
	 * @return
	 */
	public boolean startRecord(String strFielName){
		if(null==m_hPlayHandle)
		{
			return false;
		}
		
		try {
			// strFielName must contain '/'. The recording holds the raw payloads written through
			// fs rather than the SDK recorder; missing directories are created and an existing
			// file is overwritten.
			String strFilePath = strFielName.substring(0, strFielName.lastIndexOf('/'));
			if(createFilePath(null, strFilePath)){
				fs = new FileOutputStream(strFielName);
			}
			else
			{
				return false;
			} 
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 停止录像
	 * @return
	 */
	public boolean stopRecord(){
		synchronized(mPlayerStateLock) {
			// Returns false and leaves any open file as it is when there is no handle or no
			// recording.
			if(m_hPlayHandle == null || fs == null)
			{
				return false;
			}
			
			try {
				fs.close();
				// Clearing fs ends the writes in onRTPData, which writes under the same lock.
				fs = null;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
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

	public int heartBeat()
	{
		if(null != mMediaSession) {
			return mMediaSession.heartbeat();
		}
		return 0;
	}
	
	
	private boolean createFilePath(File file, String filePath) {
		File fPath = new File(filePath);
		boolean bRet = fPath.exists();
		if (!bRet) {
			bRet = fPath.mkdirs();
		}
		return bRet;
	}

	@Override
	public int onRTPData(RTPPacket.Payload payload) {
		synchronized(mPlayerStateLock) {
			// 录像时将原始数据写入文件
			if(fs != null){
				try {
					// Writing does not depend on the play state: payloads are written whenever fs
					// is open.
					fs.write(payload.packet, payload.offset, payload.len);
				} catch (IOException e) {
					e.printStackTrace();
					// When a listener is set, a write error is reported as a PlayEvent flagged
					// SDCardFull and the recording is closed; the payload still goes to the player
					// below.
					if (mPlayerListener != null) {
						PlayEvent event = new PlayEvent();
						event.SDCardFull = true;
						mPlayerListener.onPlayEvent(mFlg, event);
						stopRecord();
					}
				}
			}
			
			if(mPlayerState == PlayerState.Playing)
			{
				AVPlaySDK.inputData(m_hPlayHandle, payload.packet, payload.offset, payload.len);
			}
			return 0;
		}
	}
	
	
	
	public void enableRender(boolean bRender)
	{
		if(m_hPlayHandle != null)
		{
			AVPlaySDK.enableRender(m_hPlayHandle,bRender);
		}
	}
	
	public boolean snapPicture(String strFileName,int nQuality){
		if(m_hPlayHandle == null)
		{
			return false;
		}
		else
		{
			String strDir = strFileName.substring(0, strFileName.lastIndexOf('/'));
			File fPath = new File(strDir);
			if(!fPath.exists())
			{
				// mkdirs also creates missing parents, so "/a/b/c.jpg" works even when "/a" is
				// absent.
				if (!fPath.mkdirs()) 
				{
					return false;
				}
			}
			
			return AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
		}
		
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
		
		return 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle,int nWidth,int nHeight) {
		if(mPlayerListener != null)
		{
			mPlayerListener.onResolutionChange(mFlg,nWidth,nHeight);
		}
		return 0;
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		return 0;
	}
}
