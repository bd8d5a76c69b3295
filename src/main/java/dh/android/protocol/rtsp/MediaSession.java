/*
 * Runs the RTSP control exchange for one stream on the TCP connection it inherits. Play connects,
 * sends SETUP, keeps the Session from the answer and sends PLAY; every later request reuses the
 * stored URL and session. request sends a request and then blocks on mAnswered until
 * onRtspCommand, running on the receive thread, delivers the answer with the matching CSeq. onData
 * splits incoming bytes between onMedia, which subclasses implement, and RTSPCommand.parse, which
 * calls back into onRtspCommand. move, pause, heartbeat and Stop rely on a successful Play for
 * mURL and mSession.
 */
package dh.android.protocol.rtsp;

import android.net.Uri;

import com.mm.android.tplayer.Event;
import com.mm.android.tplayer.TPTCPClient;

import dh.android.protocol.rtp.IRTPListener;

/**
 * One media stream over RTSP: Play connects to the host of the URL, sends SETUP and PLAY on it
 * and hands every RTP payload to the IRTPListener; a recorded stream ends with a payload of
 * length 0. Answers and media share the connection: media starts with '$' (interleaved) or an RTP
 * version-2 byte, an answer with text.
 */
public abstract class MediaSession extends TPTCPClient implements IRTSPCommandListener {
	/**
	 * Passed to connect, and used by request as its answer wait in milliseconds.
	 */
	private static final int TIMEOUT = 10000;
	protected IRTPListener mListener;
	private String mURL;
	private String mSession;
	/**
	 * Lets only one request wait at a time, so mWaitCSeq and mAnswer always belong to that one
	 * request.
	 */
	private final Object mRequestLock = new Object();
	/**
	 * Monitor and flag shared with the receive thread: request waits on it and onRtspCommand sets
	 * it.
	 */
	private final Event mAnswered = new Event();
	/**
	 * CSeq of the request now waiting. Answers with any other CSeq, such as those to heartbeat or
	 * pause, are dropped.
	 */
	private int mWaitCSeq;
	/**
	 * The answer delivered for mWaitCSeq; null until it arrives.
	 */
	private DHRTSPResponse mAnswer;

	public MediaSession(IRTPListener listener) {
		mListener = listener;
	}

	/** The Transport field of SETUP. */
	protected abstract String getTransport();

	/** Media at the start of buffer: returns the bytes at the end not taken (see TPTCPClient.onData). */
	protected abstract int onMedia(byte[] buffer, int nLen);

	/**
	 * Plays url from its start, or over clock when that is "clock=<begin>-<end>" (Player passes
	 * its full URL here: that is no range). 0, or -1 when the connection or an answer fails.
	 */
	public int Play(String url, String clock) {
		Uri uri = Uri.parse(url);
		// Android's Uri.getPort() is -1 when the URL gives no port, and that value goes to connect
		// unchanged.
		if (connect(uri.getHost(), uri.getPort(), TIMEOUT) != 0) {
			return -1;
		}
		// Stored only after connecting, since every request sends it.
		mURL = url;
		DHRTSPSetupRequest setup = new DHRTSPSetupRequest();
		setup.setTransport(getTransport());
		DHRTSPResponse answer = request(setup);
		// Any status other than 200, a timeout or a failed send closes the connection, so a failed
		// Play leaves nothing open.
		if (answer == null || answer.getStatusCode() != 200) {
			close();
			return -1;
		}
		// The cast holds because RTSPCommand.parse builds a DHRTSPSetupResponse3_0 for any answer
		// whose CSeq was sent with SETUP.
		mSession = ((DHRTSPSetupResponse) answer).getSession();
		// Only a value starting with "clock=" becomes the range; anything else, such as a full
		// URL, plays from the start.
		if (play(clock != null && clock.startsWith("clock=") ? clock : null) != 0) {
			close();
			return -1;
		}
		return 0;
	}

	/** fullUrl (every alternative of the URL) is not needed to play url. */
	public int Play(String url, String fullUrl, String clock) {
		// Calls the two-argument Play virtually, so a subclass override such as the redirect in
		// MediaSession3_0 also runs here.
		return Play(url, clock);
	}

	/** TEARDOWN and close: 0 when the server confirmed. */
	public int Stop(String url) {
		DHRTSPResponse answer = request(new DHRTSPTearDownRequest());
		// The connection closes even when TEARDOWN gets no answer.
		close();
		return answer != null && answer.getStatusCode() == 200 ? 0 : -1;
	}

	/**
	 * false pauses the network stream (PAUSE), true resumes it (PLAY). Does not wait for the answer,
	 * since the receive thread itself calls it.
	 */
	public int pause(boolean bResume) {
		return send(bResume ? new DHRTSPPlayRequest() : new DHRTSPRequest("PAUSE"));
	}

	/** Moves a recorded stream to clock ("clock=<begin>-<end>"): 0, or -1. */
	public int move(String clock) {
		return play(clock);
	}

	/** Moves a recorded stream to a byte offset into the record: 0, or -1. */
	public int move(int nByteOffset) {
		// Example: 2048 gives the range "bytes=2048-", which runs from that offset to the end.
		return play("bytes=" + nByteOffset + "-");
	}

	/** Keeps the session alive (GET_PARAMETER) without waiting: 0, or -1 when it cannot be sent. */
	public int heartbeat() {
		return send(new DHRTSPRequest("GET_PARAMETER"));
	}

	private int play(String range) {
		DHRTSPPlayRequest request = new DHRTSPPlayRequest();
		request.setRange(range);
		DHRTSPResponse answer = request(request);
		return answer != null && answer.getStatusCode() == 200 ? 0 : -1;
	}

	private int send(DHRTSPRequest request) {
		// The CSeq comes from the counter shared by all connections. It is registered with its
		// method before the bytes go out, so RTSPCommand.parse can name the answer even if it
		// arrives at once.
		int nCSeq = SequenceCounter.getSequnceNum();
		SequenceCounter.putMethod(nCSeq, request.getMethod());
		request.setCSeq(nCSeq);
		request.setURL(mURL);
		request.setSession(mSession);
		return write(-1, request.serialize().packet().getBytes());
	}

	/** Sends and waits for the answer: null when sending fails or no answer comes in time. */
	private DHRTSPResponse request(DHRTSPRequest request) {
		synchronized (mRequestLock) {
			synchronized (mAnswered) {
				// Cleared under the monitor before sending, so an answer left over from an earlier
				// request cannot end this wait.
				mAnswered.bSet = false;
				mAnswer = null;
				if (send(request) != 0) {
					return null;
				}
				// Set after send but still inside the monitor. onRtspCommand needs the same
				// monitor, so it cannot compare CSeqs until wait below releases it, and the answer
				// cannot be missed.
				mWaitCSeq = request.getCSeq();
				long end = System.currentTimeMillis() + TIMEOUT;
				try {
					// Rechecks the flag and the deadline after every wake-up; with 3000 ms left,
					// wait gets 3000. Math.max keeps the argument at least 1, because wait(0)
					// would wait with no limit.
					while (!mAnswered.bSet && System.currentTimeMillis() < end) {
						mAnswered.wait(Math.max(1, end - System.currentTimeMillis()));
					}
				} catch (InterruptedException e) {
				}
				// An interrupt or the deadline returns whatever has arrived, which is null when
				// nothing did.
				return mAnswer;
			}
		}
	}

	@Override
	public int onRtspCommand(RTSPCommand command) {
		synchronized (mAnswered) {
			// getDataUnit is never null here, since RTSPCommand.parse always builds one.
			if (command.getDataUnit().getCSeq() == mWaitCSeq) {
				mAnswer = command.getDataUnit();
				mAnswered.setEvent();
			}
		}
		return 0;
	}

	@Override
	public int onData(int nConnId, byte[] buffer, int nLen) {
		// '$' starts an interleaved frame. (b & 0xc0) == 0x80 means the top two bits are 10, which
		// marks RTP version 2 (for example 0x80 or 0x90). Any other first byte is read as RTSP
		// text.
		if (buffer[0] == '$' || (buffer[0] & 0xc0) == 0x80) {
			return onMedia(buffer, nLen);
		}
		// parse returns the bytes it took, so this returns the bytes left. A 120-byte answer at
		// the start of 300 bytes leaves 180; an unfinished answer leaves all nLen.
		return nLen - RTSPCommand.parse(this, buffer, nLen);
	}

	@Override
	public void onDisconnect(int nConnId) {
		// Only tells the listener; mURL and mSession are left as they are.
		mListener.onDisconnect();
	}
}
