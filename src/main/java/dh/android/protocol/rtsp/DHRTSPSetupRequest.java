/*
 * Builds a SETUP request whose Transport field tells the server how to frame the RTP stream on the
 * connection.
 */
package dh.android.protocol.rtsp;

/**
 * SETUP with a Transport field: "RTP/AVP/TCP;unicast;interleaved=0-1" asks for RTP packets framed
 * by '$', the channel and a 2-byte length; without "interleaved" the packets come back to back,
 * each with an extension giving its payload length (see RTPPacket).
 */
public class DHRTSPSetupRequest extends DHRTSPRequest {
	private String mTransport;

	public DHRTSPSetupRequest() {
		super("SETUP");
	}

	/**
	 * MediaSession passes its getTransport() value here before the request is sent.
	 */
	public void setTransport(String transport) {
		mTransport = transport;
	}

	@Override
	public DHRTSPStack serialize() {
		DHRTSPStack stack = super.serialize();
		// Transport is added after the fields the base serialize puts in, because packet writes
		// fields in setHead order.
		stack.setHead("Transport", mTransport);
		return stack;
	}
}
