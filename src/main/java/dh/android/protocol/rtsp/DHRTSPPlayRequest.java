/*
 * Adds an optional Range header to the PLAY line and to the CSeq and Session headers built by
 * DHRTSPRequest.
 */
package dh.android.protocol.rtsp;

/**
 * PLAY: without a Range it starts or resumes where the stream stands; a Range moves a recorded
 * stream first: "clock=yyyyMMddTHHmmssZ-yyyyMMddTHHmmssZ" (the end may be left out) or
 * "bytes=<offset>-" into the record.
 */
public class DHRTSPPlayRequest extends DHRTSPRequest {
	private String mRange;

	public DHRTSPPlayRequest() {
		super("PLAY");
	}

	public void setRange(String range) {
		mRange = range;
	}

	@Override
	public DHRTSPStack serialize() {
		DHRTSPStack stack = super.serialize();
		// A null range leaves the header out.
		if (mRange != null) {
			stack.setHead("Range", mRange);
		}
		return stack;
	}
}
