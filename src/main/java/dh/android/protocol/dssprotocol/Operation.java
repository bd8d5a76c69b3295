/*
 * Turns an incoming asynchronous packet into a typed protocol unit, and turns a stored unit back
 * into a packet. deserialize reads the CFL_Asynch header of a DHHttpStack, and findOperation pulls
 * the operation name out of it. createPDU then picks the matching IPDU class and records its
 * command code in m_nCommand, and the chosen PDU parses the packet itself. For sending, a caller
 * sets a PDU with setPDU and serialize hands the work to that PDU. Each deserialize overwrites the
 * stored PDU and command code.
 */
package dh.android.protocol.dssprotocol;

import android.util.Log;

import dh.android.protocol.http.DHHttpStack;

public class Operation {
	/**
	 * Command code of the current operation. It is 0 after construction and whenever createPDU
	 * meets a name it does not know.
	 */
	private int m_nCommand = 0;
	
	private IPDU m_pdu = null;

	public Operation()
	{
		init();
	}
	
	private void init()
	{
		m_nCommand = 0;
		m_pdu = null;
	}
	public void setCommand(int nCommand)
	{
		m_nCommand = nCommand;
	}
	
	public int getCommand()
	{
		return m_nCommand;
	}
	
	public void setPDU(IPDU pdu)
	{
		m_pdu = pdu;
	}
	
	public IPDU getPDU()
	{
		return m_pdu;
	}

	/**
	 * Returns null when no PDU has been set or decoded; otherwise the packet is whatever the PDU's
	 * own serialize builds.
	 */
	public DHHttpStack serialize()
	{
		if(m_pdu == null)
			return null;
		return m_pdu.serialize();
	}
	
	/**
	 * Returns false when the header holds no operation name, when the name is unknown, or when the
	 * PDU fails to parse the packet. An unknown name still replaces m_pdu with null and sets
	 * m_nCommand to 0. A missing name leaves both as they were.
	 */
	public boolean deserialize(DHHttpStack packet)
	{
		boolean bResult = true;
		//find operation
		String strOperation = findOperation(packet.getHeadWithStr("CFL_Asynch"));
		Log.d("aa", String.valueOf(strOperation));
		if(strOperation == null)
		{
			bResult = false;
		}
		else
		{	
			//create pdu class
			m_pdu = createPDU(strOperation);

			if(m_pdu == null)
				bResult = false;
			else
				bResult = m_pdu.deserialize(packet);
		}
		return bResult;
	}
	
	/**
	 * Returns the text between the first "operation=" and the next "&", or null when either marker
	 * is absent. Example: "id=7&operation=cuLogin&seq=3" gives "cuLogin". "id=7&operation=cuLogin"
	 * gives null because no "&" follows, so the operation must not be the last field.
	 */
	public String findOperation(String strData)
	{
		String  strOperation = null;
		int indexOperation = strData.indexOf("operation=");
		if(-1 == indexOperation)
			strOperation = null;
		else
		{
			// The search for "&" starts at the key, so an "&" earlier in the string is not taken
			// as the end of the value.
			int indexSep = strData.indexOf("&", indexOperation);
			if(-1 == indexSep)
				strOperation = null;
			else
				strOperation = strData.substring(indexOperation + "operation=".length(), indexSep);
		}
		return strOperation;
	}
	/**
	 * Maps an operation name to a new PDU instance and, as a side effect, sets m_nCommand to that
	 * operation's code. Names are compared without regard to case, so "CULOGIN" and "cuLogin" both
	 * give code 2. The branches are checked in order and the first match wins.
	 */
	private IPDU createPDU(String strData)
	{
		IPDU pdu = null;

		if(0 == (strData.compareToIgnoreCase("cuLogin")))//登录
		{
			m_nCommand = 2;
			pdu = new DHCFLLoginResponse();
		}
		else if(0 == (strData.compareToIgnoreCase("cuLogout"))) //登出
		{
			m_nCommand = 4;
			pdu = new DHCFLLogoutResponse();
		}
		else if(0 == (strData.compareToIgnoreCase("cuHeartbeat"))) //心跳
    	{
			m_nCommand = 6;
			pdu = new DHCFLHeartBeatResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetFile"))) // 下载文件
    	{
			m_nCommand = 10;
			pdu = new DHCFLGetFileResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetUserGroups")))
    	{
			m_nCommand = 8;
			pdu = new DHCFLGetUserGroupsResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuPtz"))) //云台控制
    	{
			m_nCommand = 14;
			pdu = new DHCFLPtzResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuRequestVideo"))) // 请求视频
    	{
			m_nCommand = 12;
			pdu = new DHCFLRequestVideoResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuDeviceGrant"))) //抢占设备请求
    	{
			m_nCommand = 16;
			pdu = new DHCFLDeviceGrantResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuCancelGrant"))) //释放设备请求
    	{
			m_nCommand = 18;
			pdu = new DHCFLCancelGrantResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuConnectToDMS"))) //重连转发服务器
    	{
			m_nCommand = 20;
			pdu = new DHCFLConnectToDMSResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuDeviceStatus")))// 设备状态
		{
			m_nCommand = 21;
			pdu = new DHCFLDeviceStatusRequest();
		}
		else if (0 == (strData.compareToIgnoreCase("cuCameraOperation")))// 通道操作
    	{
			m_nCommand = 24;
			pdu = new DHCFLCameraOperationResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuStopVideo")))// 停止视频
    	{
			m_nCommand = 26;
			pdu = new DHCFLStopVideoResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuSnapPic")))	//抓图
    	{
			m_nCommand = 27;
			pdu = new DHCFLSnapPicResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuSnapPicBak")))//抓图返回的数据是图片
    	{
    		m_nCommand = 29;
    		pdu = new DHCFLSnapPicDataRequest();
		}
		else if (0 == (strData.compareToIgnoreCase("cuAlarm")))// 报警
		{
			m_nCommand = 30;
			pdu = new DHCFLDeviceAlarmRequest();
		}
		else if (0 == (strData.compareToIgnoreCase("cuGetBusInfo")))//总线信息
		{
			m_nCommand = 32;
			pdu = new DHCFLGetBusInfoResponse();
		}
		else if (0 == (strData.compareToIgnoreCase("cuGetLanIP")))// IP
    	{
			m_nCommand = 34;
			pdu = new DHCFLGetLanIPResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuFunMessage")))
    	{
			m_nCommand = 35;
			pdu = new DHCFLFunMessageRequest();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuQueryRecord")))// 查询录像
    	{
			m_nCommand = 38;
			pdu = new DHCFLQueryRecordResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuStartPlayBack")))// 录像回放
    	{
			m_nCommand = 42;
			pdu = new DHCFLStartPlayBackResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuStopPlayBack")))// 停止录像回放
    	{
			m_nCommand = 44;
			pdu = new DHCFLStopPlayBackResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuStartTimePlayback")))// 录像时间回放
    	{
			m_nCommand = 46;
			pdu = new DHCFLStartTimePlayBackResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuStartTalk")))// 开始对讲
    	{
			m_nCommand = 48;
			pdu = new DHCFLStartTalkResponse();
    	}
		else if (0 == (strData.compareToIgnoreCase("cuStopTalk")))// 停止对讲
    	{
			m_nCommand = 50;
			pdu = new DHCFLStartTalkResponse();
    	}
 		else if(0 == (strData.compareToIgnoreCase("cuLoadData")))//loaddata
 		{
 			m_nCommand = 52;
 			pdu = new DHCFLLoadDataResponse();
 		}
		else if(0 == (strData.compareToIgnoreCase("cuControlMatrix")))//控制矩阵
    	{
			m_nCommand = 54;
			pdu = new DHCFLControlMatrixResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetImportantGroup")))
    	{
			m_nCommand = 56;
			pdu = new DHCFLGetImportantGroupResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetTvwallGroup")))
    	{
			m_nCommand = 58;
			pdu = new DHCFLGetTvwallGroupResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetServerList")))
    	{
			m_nCommand = 59;
			pdu = new DHCFLGetServerListResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetOrgTree")))//组织树
    	{
			m_nCommand = 60;
			pdu = new DHCFLGetOrgTreeResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetDevTree")))
    	{
			m_nCommand = 61;
			pdu = new DHCFLGetDevTreeResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuGetDevDms")))//DMS
    	{
			m_nCommand = 62;
			pdu = new DHCFLGetDMSServerByIdResponse();
    	}
		else if(0 == (strData.compareToIgnoreCase("cuQueryPoint")))//query point
  		{
 			m_nCommand = 63;
  			pdu = new DHCFLQueryPointResponse();
  		}
		
		else if(0 == (strData.compareToIgnoreCase("funShareVideo")))
    	{
			m_nCommand = 64;
			pdu = new DHCFLFunShareVideoResponse();
    	}
		else
		{
			m_nCommand = 0;
		}
		return pdu;
	}
}
