/*
 * Pairs a 3.0 DMS id with its addresses; the list is stored and returned as passed, not copied.
 */
package com.dh.mm.android.dmshelp;

import java.util.List;

/**
 * A DMS of a 3.0 platform: its id and the addresses it listens on.
 */
public class ConnectInfo3_0 {
	private String dmsId;
	private List<DMSInfo> dmsInfos;

	public ConnectInfo3_0(String dmsId, List<DMSInfo> dmsInfos) {
		this.dmsId = dmsId;
		this.dmsInfos = dmsInfos;
	}

	public String getDmsId() {
		return dmsId;
	}

	public List<DMSInfo> getDmsInfos() {
		return dmsInfos;
	}
}
