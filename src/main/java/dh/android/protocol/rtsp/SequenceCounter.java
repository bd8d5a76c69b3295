/*
 * Static and synchronized so that CSeqs stay unique across threads and connections.
 * MediaSession.send registers each method here and RTSPCommand.parse takes it back.
 */
package dh.android.protocol.rtsp;

import java.util.HashMap;

/**
 * CSeq numbers, shared by every RTSP connection, and the method each was sent with, so that an
 * answer is matched to its request.
 */
public class SequenceCounter {
	private static int sNext = 1;
	private static final HashMap<Integer, String> sMethods = new HashMap<Integer, String>();

	public static synchronized int getSequnceNum() {
		// Starts at 1 and rises by one per request; past Integer.MAX_VALUE it wraps to negative
		// values.
		return sNext++;
	}

	public static synchronized void putMethod(int nCSeq, String method) {
		sMethods.put(nCSeq, method);
	}

	/** The method sent with nCSeq, forgotten once taken; null when unknown. */
	public static synchronized String takeMethod(int nCSeq) {
		return sMethods.remove(nCSeq);
	}
}
