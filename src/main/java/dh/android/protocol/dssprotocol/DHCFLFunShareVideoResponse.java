/*
 * Builds the list of shared videos while the body is parsed, one entry per video element.
 */
package dh.android.protocol.dssprotocol;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Push funShareVideo (sequence 0): videos another user shares. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;video deviceId="1000001" channel="0"/&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLFunShareVideoResponse extends DHCFLResponse {
	/**
	 * Filled during parsing; getShareVideos returns this live list, not a copy.
	 */
	private List<ShareVideo> mShareVideos = new ArrayList<ShareVideo>();

	public List<ShareVideo> getShareVideos() {
		return mShareVideos;
	}

	@Override
	public void onStartElement(String uri, String localName, String qName, Attributes attributes) {
		// Only video elements count; each one adds an entry in document order, and all other
		// elements are skipped.
		if (localName.equals("video"))
			mShareVideos.add(new ShareVideo(attributes.getValue("deviceId"), toInt(attributes.getValue("channel"))));
	}

	public static class ShareVideo {
		private String mDeviceId;
		private int mChannel;

		ShareVideo(String deviceId, int channel) {
			mDeviceId = deviceId;
			mChannel = channel;
		}

		public String getDeviceId() {
			return mDeviceId;
		}

		public int getChannel() {
			return mChannel;
		}
	}
}
