/*
 * Adds Location to what a SETUP answer reads. RTSPCommand.parse builds this type for every SETUP
 * answer.
 */
package dh.android.protocol.rtsp;

/** A SETUP answer that may redirect: a 302 carries the real URL in its Location field. */
public class DHRTSPSetupResponse3_0 extends DHRTSPSetupResponse {
	private String m_strLocation = null;

	public String getStrLoction() {
		return m_strLocation;
	}

	@Override
	protected boolean parseHead(DHRTSPStack packet) {
		// Location is null when the field is absent. The super call still reads CSeq.
		this.m_strLocation = packet.getHeadWithStr("Location");
		return super.parseHead(packet);
	}
}
