/*
 * Callbacks through which a media session hands over received RTP payloads and reports changes in
 * its connection.
 */
package dh.android.protocol.rtp;

/** Gets what a media session receives. */
public interface IRTPListener {
	/** One RTP payload; valid only during the call. A recorded stream ends with a payload of length 0. */
	int onRTPData(RTPPacket.Payload payload);

	/** The connection to the media server was lost. */
	int onDisconnect();

	int onReconnect();
}
