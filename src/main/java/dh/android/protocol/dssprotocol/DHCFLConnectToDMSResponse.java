/*
 * Reads the DMS address from the parsed body through the base class's element lookups.
 */
package dh.android.protocol.dssprotocol;

/**
 * Answer of cuConnectToDMS (2.x): the address of the DMS server. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;ip&gt;127.0.0.1&lt;/ip&gt;&lt;port&gt;9001&lt;/port&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLConnectToDMSResponse extends DHCFLResponse {
	public String getIp() {
		return get("ip");
	}

	/**
	 * The port is read as an int through the base class's getInt.
	 */
	public int getPort() {
		return getInt("port");
	}
}
