/*
 * Runs two-way audio talk over an RTSP media session. startTalk opens the session, starts an
 * AudioTrack for incoming sound and starts a thread that records the microphone and writes RTP
 * packets; onRTPData plays the audio frames that come back. mTalking is the stop signal shared by
 * stopTalk and the recording thread. stopTalk uses the session that startTalk created, so it needs
 * a startTalk call first.
 */
package com.dh.mm.android.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.mm.android.avplaysdk.StreamFrame;

import java.util.Arrays;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPPacket;
import dh.android.protocol.rtp.RTPTransmitter3_0;
import dh.android.protocol.rtsp.MediaSession2_2;

/**
 * Client side of two-way talk on the talk URL (an RTSP stream): microphone audio goes out as audio
 * frames of the frame stream (bare PCM to an "Hk" device) in RTP framed by
 * RTPTransmitter3_0.sendMediaData, and the audio frames that come back are played. audioBit is
 * the bits per sample (8 or 16), sampleRate the sample rate in Hz, audioType the encoding the
 * platform named (1: PCM, the only one sent here).
 */
public class Talker implements IRTPListener {
	private final String mUrl;
	private final String mCameraId;
	private final int mSessionId;
	private final int mBits;
	private final int mSampleRate;
	/**
	 * Read by the recording thread; a value set before startTalk is seen there because
	 * Thread.start orders earlier writes before the thread runs.
	 */
	private boolean mIsHk = false;
	/**
	 * Volatile because stopTalk writes it on one thread while the recording loop reads it on
	 * another.
	 */
	private volatile boolean mTalking = false;
	private MediaSession2_2 mSession;
	private AudioTrack mAudioTrack;
	private final RTPTransmitter3_0 mTransmitter = new RTPTransmitter3_0(0, null);
	private final StreamFrame.Parser mParser = new StreamFrame.Parser();

	public Talker(String url, String cameraId, int sessionId, int audioBit, int sampleRate, int audioType) {
		mUrl = url;
		mCameraId = cameraId;
		mSessionId = sessionId;
		mBits = audioBit;
		mSampleRate = sampleRate;
	}

	public void setIsHk(boolean isHk) {
		mIsHk = isHk;
	}

	/** Opens the talk stream and starts sending and playing: 0, or -1 when the stream fails. */
	public int startTalk() {
		mSession = new MediaSession2_2(this);
		if (mSession.Play(mUrl, null) != 0) {
			return -1;
		}
		// Only a bit depth of 8 selects 8-bit PCM; any other value falls to 16-bit.
		final int nEncoding = mBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, nEncoding,
				AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, nEncoding), AudioTrack.MODE_STREAM);
		mAudioTrack.play();
		// Set before the thread starts, so the recording loop's first check passes.
		mTalking = true;
		new Thread("Talker") {
			@Override
			public void run() {
				record(nEncoding);
			}
		}.start();
		return 0;
	}

	/**
	 * Stops sending and playing, releases the talk stream (TEARDOWN) and the platform's talk
	 * session (cuStopTalk): 0 when the media server confirmed.
	 */
	public int stopTalk() {
		// Clearing the flag first lets the recording loop exit on its next check; that thread
		// stops and releases its own AudioRecord.
		mTalking = false;
		int nRet = mSession.Stop(mUrl);
		// The platform session is closed whatever Stop returned.
		DHClientManager.getCMSClientSingleInstance().stopTalk(mCameraId, mSessionId);
		if (mAudioTrack != null) {
			mAudioTrack.release();
		}
		return nRet;
	}

	private void record(int nEncoding) {
		int nSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, nEncoding);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				nEncoding, nSize);
		// one RTP packet per read: sendMediaData takes up to 1536 bytes
		byte[] pcm = new byte[Math.min(nSize, 1024)];
		recorder.startRecording();
		long begin = System.currentTimeMillis(), nSent = 0;
		int nRead;
		// The loop ends when talk stops or when read returns zero or an error code.
		while (mTalking && (nRead = recorder.read(pcm, 0, pcm.length)) > 0) {
			// Copies only the bytes read, so stale data from an earlier read is never sent.
			byte[] data = Arrays.copyOf(pcm, nRead);
			if (!mIsHk) {
				// Other devices get each chunk wrapped as an audio frame stamped with the current
				// time in seconds.
				data = StreamFrame.encode(StreamFrame.TYPE_AUDIO, 0, 0, System.currentTimeMillis() / 1000, data);
			}
			mSession.write(-1, mTransmitter.sendMediaData(data, data.length));
			// a source that gives its samples at once (no microphone) is sent no faster than it plays
			nSent += nRead;
			// Milliseconds of audio sent so far are nSent * 8000 / (rate * bits); for example,
			// 1024 bytes at 8000 Hz and 16 bits give 64 ms, and the thread sleeps until the clock
			// reaches that point, or not at all when it is behind.
			long ahead = begin + nSent * 8000 / (mSampleRate * mBits) - System.currentTimeMillis();
			try {
				Thread.sleep(Math.max(ahead, 0));
			} catch (InterruptedException e) {
				// An interrupt ends the loop; the recorder is still stopped and released below.
				break;
			}
		}
		recorder.stop();
		recorder.release();
	}

	@Override
	public int onRTPData(RTPPacket.Payload payload) {
		// Frames of any other type are dropped.
		for (StreamFrame frame : mParser.feed(payload.packet, payload.offset, payload.len)) {
			if (frame.type == StreamFrame.TYPE_AUDIO) {
				mAudioTrack.write(frame.payload, 0, frame.payload.length);
			}
		}
		return 0;
	}

	@Override
	public int onDisconnect() {
		return 0;
	}

	@Override
	public int onReconnect() {
		return 0;
	}
}
