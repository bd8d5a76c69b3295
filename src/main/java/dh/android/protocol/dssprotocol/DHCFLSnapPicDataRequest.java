/*
 * Reads the device, channel and base64 picture from a cuSnapPicBak push and decodes the picture
 * into bytes.
 */
package dh.android.protocol.dssprotocol;

import dh.android.protocol.common.DHBase64Convert;

/**
 * Push cuSnapPicBak (sequence 0): the picture of a cuSnapPic, JPEG bytes in base64 with '+'
 * and '-' for 62 and 63 (as DHBase64Convert reads it, '=' padding). Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;deviceId&gt;1000001&lt;/deviceId&gt;&lt;channel&gt;0&lt;/channel&gt;&lt;picture&gt;-9j-4AAQ...&lt;/picture&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLSnapPicDataRequest extends DHCFLResponse {
	public String getDeviceId() {
		return get("deviceId");
	}

	public int getChannel() {
		return getInt("channel");
	}

	public byte[] getPicture() {
		String strPicture = get("picture");
		if (strPicture == null)
			return new byte[0];
		// Every 4 chars decode to at most 3 bytes, so 8 chars need a 6-byte buffer; deBase64
		// returns how many bytes it wrote, and only those are copied out.
		byte[] buf = new byte[strPicture.length() / 4 * 3];
		int nLen = DHBase64Convert.deBase64(strPicture, buf);
		byte[] picture = new byte[nLen];
		System.arraycopy(buf, 0, picture, 0, nLen);
		return picture;
	}
}
