package com.dh.mm.android.dmshelp;

public class DMSInfo {
	private String ip;// ip地址
	private int port;// 端口

	public DMSInfo() {

	}

	public DMSInfo(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Equal only when both ip strings and ports match; anything that is not a DMSInfo, including
	 * null, is unequal.
	 */
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (!(object instanceof DMSInfo)) {
			isEqual = false;
		} else {
			DMSInfo other = (DMSInfo) object;
			isEqual = ip.equals(other.ip) && port == other.port;
		}
		return isEqual;
	}

	@Override
	public String toString() {
		return "DMSInfo [ip=" + ip + ", port=" + port + "]";
	}
}
