/*
 * Returns the url and sessionId value elements of a video answer; the playback and talk answers
 * inherit both getters.
 */
package dh.android.protocol.dssprotocol;

/**
 * Answer of cuRequestVideo: the media URL (with "?") and the session id that cuStopVideo
 * ends. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;url&gt;rtsp://127.0.0.1:8554/live?dev=1000001&amp;amp;ch=1&lt;/url&gt;&lt;sessionId&gt;7&lt;/sessionId&gt;&lt;/response&gt;
 * </pre>
 * Errors: the code as status (432 no device, 427 session exists, 549 invalid camera), no body.
 */
public class DHCFLRequestVideoResponse extends DHCFLResponse {
	public String getUrl() {
		return get("url");
	}

	public int getSessionId() {
		// Gives 0 when sessionId is absent, as in an error answer.
		return getInt("sessionId");
	}
}
