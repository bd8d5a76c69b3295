/*
 * Holds one gateway's id, address and port as fixed strings; anyone who needs the port as a number
 * must parse it.
 */
package com.dh.mm.android.mgwhelp;

/**
 * A media gateway from the server list: id, ip and port (text, as the list carries it).
 */
public class MGWInfo {
	private String id;
	private String ip;
	private String port;

	public MGWInfo(String id, String ip, String port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}

	public String getId() {
		return id;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}
}
