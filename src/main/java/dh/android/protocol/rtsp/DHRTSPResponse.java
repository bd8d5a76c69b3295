/*
 * Holds the status code and CSeq read from a parsed DHRTSPStack. parse reads the status first and
 * then calls the overridable parseHead, so subclasses can add their own fields and call up for
 * CSeq.
 */
package dh.android.protocol.rtsp;

/**
 * An RTSP answer: the status code of its status line and the CSeq of the request it answers.
 * Subclasses read their own head fields in parseHead.
 */
public class DHRTSPResponse {
	/**
	 * Stays -1 until parse runs, and also when CSeq is missing or not a number.
	 */
	protected int m_nCSeq = -1;
	private int m_nStatusCode = -1;

	public boolean parse(DHRTSPStack packet) {
		m_nStatusCode = packet.getStatusCode();
		return parseHead(packet);
	}

	protected boolean parseHead(DHRTSPStack packet) {
		this.m_nCSeq = packet.getHeadWithInt("CSeq");
		return true;
	}

	public int getStatusCode() {
		return m_nStatusCode;
	}

	public int getCSeq() {
		return m_nCSeq;
	}
}
