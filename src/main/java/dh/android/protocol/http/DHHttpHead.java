/*
 * Keeps HTTP header fields in a map and converts between that map and header text. parse fills the
 * map from raw text and lowercases each field name; the getters lowercase the key they are given,
 * so lookups ignore case. packet writes the map out as "name: value" lines ended by a blank line.
 */
package dh.android.protocol.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*********************************************************************************
* 类 名  称:  DHHttpHead
* 功能描述： HTTP 头解析类   
*
**********************************************************************************/
public class DHHttpHead {
	/**
	 * Raw header text: parse sets it to everything up to and including the blank line, and packet
	 * appends to whatever it already holds.
	 */
	private StringBuffer m_strHead;
	private Map<String,String> m_mapHeaderFields;
	public DHHttpHead()
	{
		m_strHead = new StringBuffer();
		m_mapHeaderFields = new HashMap<String,String>();
	}
	
	//设置HTTP头中字段
	public void setHeadFields(String strKey, int iValue)
	{
		String strValue = String.format("%1$d", iValue);
		m_mapHeaderFields.put(strKey,strValue);
	}
	/**
	 * Keys are stored as given, but the getters look up the lowercased key, so a key set here with
	 * capital letters is not found by them.
	 */
	public void setHeadFields(String strKey, String strValue)
	{
		m_mapHeaderFields.put(strKey,strValue);
	}
	
	/*************************************************************************************
	* @name 函数名 :getHeadFieldsWithStr
	* @memo 函数功能:获得头字段的值
	* @param [IN] [字段名]
	* @return  字段值
	**************************************************************************************/
	public String getHeadFieldsWithStr(String strKey)
	{
		return m_mapHeaderFields.get(strKey.toLowerCase());
	}
	/**
	 * A missing field and a non-numeric value both raise NumberFormatException, so either case
	 * yields 0.
	 */
	public int getHeadFieldsWithInt(String strKey){
		int intValue = 0;
		try
		{
			 intValue = Integer.valueOf(m_mapHeaderFields.get(strKey .toLowerCase()));
		}catch(NumberFormatException e)
		{
			e.printStackTrace();
			intValue = 0;
		}
		return intValue;
	}
	public int getHeadLength() 
	{
		return m_strHead.length();
	}

	public int getPayloadLength() 
	{
		int nPayloadLength = 0;
		try
		{
			String payloadLength = m_mapHeaderFields.get("Content-Length".toLowerCase());
			if(payloadLength != null)
			{
				nPayloadLength = Integer.valueOf(payloadLength);
			}
		}catch(NumberFormatException e)
		{
			e.printStackTrace();
			nPayloadLength = 0;
		}
		return nPayloadLength;
	}

	// 打包http头
	public String packet()
	{
		String strHeaderField;
		// HashMap iteration order is unspecified, so the order of fields in the output is not
		// fixed.
		Iterator<Map.Entry<String, String>> it = m_mapHeaderFields.entrySet().iterator();
	    while(it.hasNext()) 
	    {
	    	Map.Entry<String, String> entry = it.next();
	    	strHeaderField = String.format("%1$s: %2$s\r\n", entry.getKey(), entry.getValue());
	         m_strHead.append(strHeaderField);
	    }  
		m_strHead.append("\r\n");
		return m_strHead.toString();
	}
	
	// 解析Head
	public int parse(String srcStream)
	{
		int indexEnd = 0;
		if((indexEnd = srcStream.indexOf("\r\n")) == 0)
		{
			m_strHead.append("\r\n");
			m_mapHeaderFields.put("Content-Length", "0");
			return 0;
		}
		
		if ((indexEnd = srcStream.indexOf("\r\n\r\n")) < 0)
			return -5;
		
		m_strHead.delete(0, m_strHead.length());
		m_strHead.append(srcStream.substring(0, indexEnd + 4));

		int index = 0;
		int iCurrent = 0;
		for (;;) 
		{
			iCurrent = srcStream.indexOf("\r\n", index);
			if (iCurrent == -1) 
				break;		
			// 解析行
			if (iCurrent - 2 == indexEnd)
				break;
			
			// 解析Title和Value键值，并保存起来
			String strLine = srcStream.substring(index, iCurrent).trim();
			
			// Name and value are split at the first colon, so "Host: a:80" gives name "host" and
			// value "a:80".
			int iColon =  strLine.indexOf(":");
			String strTitle = strLine.substring(0, iColon).trim();
			String strValue = strLine.substring(iColon + 1).trim();
			
			// 头字段都为小写
			m_mapHeaderFields.put(strTitle.toLowerCase(), strValue);

			index = iCurrent + 2;
		}
		return 0;
	}
}
