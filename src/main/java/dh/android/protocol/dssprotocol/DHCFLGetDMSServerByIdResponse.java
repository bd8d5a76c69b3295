/*
 * Reads the device's DMS id and address from the parsed body through the base class's lookups.
 */
package dh.android.protocol.dssprotocol;

/**
 * Answer of cuGetDevDms (3.0): the DMS server of one device, its id as in cuGetServerList and
 * its address. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;dmsId&gt;1&lt;/dmsId&gt;&lt;ip&gt;127.0.0.1&lt;/ip&gt;&lt;port&gt;9001&lt;/port&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLGetDMSServerByIdResponse extends DHCFLResponse {
	public String getDmsId() {
		return get("dmsId");
	}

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
