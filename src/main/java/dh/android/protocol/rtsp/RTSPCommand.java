/*
 * Turns one RTSP answer at the start of a byte buffer into an RTSPCommand. DHRTSPStack splits the
 * text, SequenceCounter names the request from the CSeq, and the response type follows from that
 * name.
 */
package dh.android.protocol.rtsp;

import java.util.Arrays;

/** An RTSP answer for an IRTSPCommandListener: the command it answers and the parsed answer. */
public class RTSPCommand {
	/**
	 * Each constant is the index of its method in METHODS, which is how parse maps a method name
	 * to a code.
	 */
	public static final int SETUP = 2;
	public static final int PLAY = 3;
	public static final int PAUSE = 4;
	public static final int TEARDOWN = 5;
	public static final int GET_PARAMETER = 6;
	private static final String[] METHODS = { null, null, "SETUP", "PLAY", "PAUSE", "TEARDOWN", "GET_PARAMETER" };

	private final int mCommand;
	private final DHRTSPResponse mDataUnit;

	public RTSPCommand(int nCommand, DHRTSPResponse dataUnit) {
		mCommand = nCommand;
		mDataUnit = dataUnit;
	}

	/** One of the constants above; 0 when the CSeq matches no request sent. */
	public int getCommand() {
		return mCommand;
	}

	/** A DHRTSPSetupResponse3_0 for SETUP, a DHRTSPResponse otherwise. */
	public DHRTSPResponse getDataUnit() {
		return mDataUnit;
	}

	/**
	 * Hands the answer that starts buffer to the listener: returns the bytes it took, 0 while the
	 * answer is not whole.
	 */
	@SuppressWarnings("deprecation")
	public static int parse(IRTSPCommandListener listener, byte[] buffer, int nLen) {
		DHRTSPStack stack = new DHRTSPStack();
		// one char per byte (ISO-8859-1), so lengths in chars are lengths in bytes
		if (stack.parse(new String(buffer, 0, 0, nLen)) != 0) {
			return 0;
		}
		// indexOf(null) is 0: an unknown CSeq gives command 0
		int nCommand = Arrays.asList(METHODS).indexOf(SequenceCounter.takeMethod(stack.getHeadWithInt("CSeq")));
		// Example: CSeq 7 sent with PLAY gives index 3 (PLAY) and a plain DHRTSPResponse. Taking
		// the method also forgets it, so a repeated answer with CSeq 7 gets command 0.
		DHRTSPResponse response = nCommand == SETUP ? new DHRTSPSetupResponse3_0() : new DHRTSPResponse();
		// The result of parse is not checked, so an answer without CSeq is still delivered, with
		// CSeq -1.
		response.parse(stack);
		listener.onRtspCommand(new RTSPCommand(nCommand, response));
		// The length covers the head and the body, so the caller also skips Content-Length bytes
		// of body. Bytes after it stay for the next call.
		return stack.getLength();
	}
}
