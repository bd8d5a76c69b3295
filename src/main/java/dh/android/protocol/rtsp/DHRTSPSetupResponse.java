/*
 * Parses the headers of an RTSP SETUP reply into the CSeq, Transport and Session values, and pulls
 * the server port out of the Transport string for the getters.
 */
package dh.android.protocol.rtsp;

public class DHRTSPSetupResponse extends DHRTSPResponse {
	private String 		m_strSession = null;
	private String		m_strTransport = null;
	private int         m_nServerPort = 0;

	public String getSession() {
		return m_strSession;
	}
	
	public String getTransport() {
		return m_strTransport;
	}
	
	public int getServerPort() {
		return m_nServerPort;
	}
	
	@Override
	protected boolean parseHead(DHRTSPStack packet) {
		this.m_nCSeq = packet.getHeadWithInt("CSeq");
		this.m_strTransport = packet.getHeadWithStr("Transport");
		this.m_strSession = packet.getHeadWithStr("Session");
		// The port is derived only after Transport has been read. With no Transport header the
		// port becomes -1, which replaces the default 0.
		this.m_nServerPort = parseServerPort(this.m_strTransport);
		return true;
	}

	/**
	 * Scans the ';'-separated fields for the first one containing "server_port=" and parses the
	 * text after it. For example, "RTP/AVP;unicast;server_port=6970-6971" gives 6970. Returns -1
	 * if the string is null, if no field matches, or if a single port is not numeric.
	 */
	private int parseServerPort(String strTransport) {
		int                 nServerPort = -1;
		if(null != strTransport) {
			String[] arrayInfo = strTransport.split(";");
			String              strPort = null;
			String              strServerPort = "server_port=";
			int                 nServerPortLength = strServerPort.length();
			int                 nTemp = -1;
			for(int i = 0;i < arrayInfo.length;i++) {
				nTemp = arrayInfo[i].indexOf(strServerPort);
				if(nTemp != -1) {
					strPort = arrayInfo[i].substring(nTemp+nServerPortLength);
					if(strPort.contains("-")) {
						// port range: take the first port
						nServerPort = Integer.valueOf(strPort.split("-")[0]);
						return nServerPort;
					} else {
						try {
							nTemp = Integer.valueOf(strPort);
							nServerPort = nTemp;
							return nServerPort;
						} catch(NumberFormatException e) {
							e.printStackTrace();
							return nServerPort;
						}
					}
				}
			}	
		}
		
		return nServerPort;
	}
}
