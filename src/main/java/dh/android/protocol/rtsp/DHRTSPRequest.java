/*
 * Holds the method, URL, CSeq and session of one RTSP request and turns them into a DHRTSPStack;
 * subclasses add their headers after calling serialize.
 */
package dh.android.protocol.rtsp;

/**
 * An RTSP request "<method> <url> RTSP/1.0" with CSeq, and Session once the SETUP answer gave one.
 * PAUSE and GET_PARAMETER (the heartbeat) need nothing more.
 */
public class DHRTSPRequest {
	private final String mMethod;
	private String mURL;
	private int mCSeq;
	private String mSession;

	public DHRTSPRequest(String method) {
		mMethod = method;
	}

	public String getMethod() {
		return mMethod;
	}

	public void setURL(String url) {
		mURL = url;
	}

	public void setCSeq(int nCSeq) {
		mCSeq = nCSeq;
	}

	public int getCSeq() {
		return mCSeq;
	}

	public void setSession(String session) {
		mSession = session;
	}

	public DHRTSPStack serialize() {
		DHRTSPStack stack = new DHRTSPStack(mMethod + " " + mURL + " RTSP/1.0");
		// CSeq is always written, as 0 if it was never set.
		stack.setHead("CSeq", String.valueOf(mCSeq));
		// Session is left out until setSession gives a non-null value.
		if (mSession != null) {
			stack.setHead("Session", mSession);
		}
		return stack;
	}
}
