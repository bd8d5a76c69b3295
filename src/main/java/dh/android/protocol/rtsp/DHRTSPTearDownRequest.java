/*
 * Sends TEARDOWN; MediaSession.Stop sends it and closes whatever the answer.
 */
package dh.android.protocol.rtsp;

/** TEARDOWN: ends the stream and releases its session on the server. */
public class DHRTSPTearDownRequest extends DHRTSPRequest {
	public DHRTSPTearDownRequest() {
		super("TEARDOWN");
	}
}
