/*
 * Reads the device id and its new status from the parsed push body through the base class's
 * lookups.
 */
package dh.android.protocol.dssprotocol;

/**
 * Push cuDeviceStatus (sequence 0): a device went online (1) or offline (2). Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;deviceId&gt;1000001&lt;/deviceId&gt;&lt;status&gt;2&lt;/status&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLDeviceStatusRequest extends DHCFLResponse {
	public String getDeviceId() {
		return get("deviceId");
	}

	/**
	 * An int status, for example 1 for online or 2 for offline.
	 */
	public int getStatus() {
		return getInt("status");
	}
}
