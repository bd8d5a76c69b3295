/*
 * Adds the audio parameters of a talk answer to the inherited url and sessionId; each getter gives
 * 0 when its value is absent or not a number.
 */
package dh.android.protocol.dssprotocol;

/**
 * Answer of cuStartTalk: url and sessionId as DHCFLRequestVideoResponse, and the audio
 * parameters. cuStopTalk answers with status only. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;url&gt;rtsp://127.0.0.1:8554/talk?dev=1000001&lt;/url&gt;&lt;sessionId&gt;8&lt;/sessionId&gt;
 * &lt;audioBit&gt;16&lt;/audioBit&gt;&lt;sampleRate&gt;8000&lt;/sampleRate&gt;&lt;audioType&gt;1&lt;/audioType&gt;&lt;/response&gt;
 * </pre>
 * audioType: 1, 2, 4 as they are; 0 and 101 (taken as 1); others are refused by the app.
 */
public class DHCFLStartTalkResponse extends DHCFLRequestVideoResponse {
	public int getAudioBit() {
		return getInt("audioBit");
	}

	public int getSampleRate() {
		return getInt("sampleRate");
	}

	public int getAudioType() {
		// Returns the raw value; no mapping of 0 or 101 happens here.
		return getInt("audioType");
	}
}
