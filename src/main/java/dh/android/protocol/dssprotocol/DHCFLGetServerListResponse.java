/*
 * Handles SAX-style callbacks for a server-list XML document and turns them into connection
 * objects. onStartElement records which list element was seen last in mType. For each DMS element
 * it stores the attributes as a map, and for each MGW element it builds an MGWInfo. getSeverList
 * then returns either a list of ConnectInfo3_0 built from the stored DMS maps, or the MGWInfo.
 * onStartDocument must run before any DMS element and before a DMS-type getSeverList call, because
 * it creates the map list.
 */
package dh.android.protocol.dssprotocol;

import com.dh.mm.android.dmshelp.ConnectInfo3_0;
import com.dh.mm.android.dmshelp.DMSInfo;
import com.dh.mm.android.mgwhelp.MGWInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class DHCFLGetServerListResponse extends DHCFLResponse
{
	/**
	 * mType holds one of these two codes; since it starts as SEVER_DMS, a document with neither
	 * list element is read as a DMS list.
	 */
	private final int SEVER_MGW = 103;
	private final int SEVER_DMS = 4;
	/**
	 * Element names are matched case-insensitively in onStartElement, while Id and TcpListenInfo
	 * are exact attribute-map keys.
	 */
	private final String STR_DMSLIST = "DMSList";
	private final String STR_MGWLIST = "MGWList";
	private final String STR_DMS = "DMS";
	private final String STR_MGW = "MGW";
	private final String STR_ID = "Id";
	private final String STR_TCPLISTENINFO = "TcpListenInfo";
	
	// server type of the list being parsed
	private int mType = SEVER_DMS;

	// name of the XML node currently being parsed
	private String m_strXmlNodeName = null;

	// parsed DMS list data
	private List<ConnectInfo3_0> mDMSConnectInfos = null;
	private List<Map<String, String>> mDMSListResponse = null;
	private MGWInfo mMGWInfo = null;

	/**
	 * Returns a List<ConnectInfo3_0> when the last list element was DMSList or none was seen, and
	 * the most recent MGWInfo, which may be null, when it was MGWList.
	 */
	public Object getSeverList()
	{
		if (mType == SEVER_DMS)
		{
			return getDMSConnectInfos();
		} else if (mType == SEVER_MGW)
		{
			return mMGWInfo;
		}
		
		return null;
	}

	public DHCFLGetServerListResponse()
	{
		mDMSConnectInfos = new ArrayList<ConnectInfo3_0>();
	}

	// builds the DMS connection infos
	private List<ConnectInfo3_0> getDMSConnectInfos()
	{
		// Needs onStartDocument to have run first. Each call refills the list made in the
		// constructor.
		mDMSConnectInfos.clear();
		// Each stored attribute map becomes one ConnectInfo3_0 holding its Id and the addresses
		// parsed from TcpListenInfo, in document order.
		for (int i = 0; i < mDMSListResponse.size(); i++)
		{
			Map<String, String> attr = mDMSListResponse.get(i);

			String dmsId = attr.get(STR_ID);

			String strDMSIP = attr.get(STR_TCPLISTENINFO);
			List<DMSInfo> dmsInfos = getDMSInfo(strDMSIP);

			ConnectInfo3_0 connectInfo = new ConnectInfo3_0(dmsId, dmsInfos);
			mDMSConnectInfos.add(connectInfo);
		}

		return mDMSConnectInfos;
	}

	/**
	 * Returns an empty list when strDMSIP has no ':'; otherwise every '|'-separated entry must
	 * hold an ip and a port, so "a:1|b:2" yields two DMSInfo objects, (a,1) and (b,2).
	 */
	private List<DMSInfo> getDMSInfo(String strDMSIP)
	{
		List<DMSInfo> dmsInfoList = new ArrayList<DMSInfo>();

		// entries look like "ip:port|ip:port"
		int nIndex = strDMSIP.indexOf(":");
		if (-1 != nIndex)
		{
			String[] arryIpAndPort = strDMSIP.split("\\|");
			for (int i = 0; i < arryIpAndPort.length; i++)
			{
				String[] ipAndPort = arryIpAndPort[i].split(":");
				String strIP = ipAndPort[0];
				// A non-numeric port throws NumberFormatException out of this method and out of
				// getSeverList.
				int nPort = Integer.valueOf(ipAndPort[1]);

				DMSInfo dmsInfo = new DMSInfo(strIP, nPort);
				dmsInfoList.add(dmsInfo);
			}

			return dmsInfoList;
		} else
		{
			return dmsInfoList;
		}
	}

	@Override
	public void onCharacters(char[] ch, int start, int length)
	{

	}

	@Override
	public void onStartDocument()
	{
		// Only the DMS map list is reset here; mType and mMGWInfo keep whatever an earlier
		// document left.
		mDMSListResponse = new ArrayList<Map<String, String>>();
	}

	@Override
	public void onEndDocument()
	{
	}

	@Override
	public void onStartElement(String uri, String localName, String qName,
			Attributes attributes)
	{
		m_strXmlNodeName = localName;

		if (m_strXmlNodeName.compareToIgnoreCase(STR_DMSLIST) == 0)
		{
			mType = SEVER_DMS;
		} else if (m_strXmlNodeName.compareToIgnoreCase(STR_MGWLIST) == 0)
		{
			mType = SEVER_MGW;
		} else if(m_strXmlNodeName.compareToIgnoreCase(STR_DMS) == 0)
		{
			// Keys are the attributes' qualified names, so the later lookups of "Id" and
			// "TcpListenInfo" depend on that exact spelling.
			Map<String, String> attr = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				String strName = attributes.getQName(i);
				String strValue = attributes.getValue(i);
				attr.put(strName, strValue);
			}

			mDMSListResponse.add(attr);
		}else if(m_strXmlNodeName.compareToIgnoreCase(STR_MGW) == 0)
		{
			Map<String, String> attr = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				String strName = attributes.getQName(i);
				String strValue = attributes.getValue(i);
				attr.put(strName, strValue);
			}
			for (int i = 0; i < attr .size(); i++)
			{
				String id = attr.get(STR_ID);
				// The port stays a string, so "host:8000" gives ip "host" and port "8000"; each
				// later MGW element replaces the MGWInfo built before it.
				String[] infos = attr.get(STR_TCPLISTENINFO).split(":");
				String ip = infos[0];
				String port = infos[1];
				mMGWInfo = new MGWInfo(id,ip,port);
			}
		}

	}

	@Override
	public void onEndElement(String uri, String localName, String qName)
	{

	}

}
