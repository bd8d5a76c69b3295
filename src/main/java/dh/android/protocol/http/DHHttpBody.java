/*
 * Holds the text payload of an HTTP message and reports its size in GBK-encoded bytes.
 */
package dh.android.protocol.http;

import java.io.UnsupportedEncodingException;

/*********************************************************************************
* 类 名  称:  DHHttpBody
* 功能描述： HTTP 负载包   
 *
**********************************************************************************/
public class DHHttpBody {
	private String m_messageBody;

	public DHHttpBody()
	{
		m_messageBody = null;
	}
	
	/**
	 * A srcLen of 0 keeps the whole string; any other value keeps the first srcLen characters, so
	 * "abcdef" with 3 stores "abc". Always returns 0.
	 */
	public  int setBody(boolean isbackup, String srcStream, int srcLen) {
		// 长度为0时取整个字符串
		int len = srcLen == 0 ? srcStream.length() : srcLen;

		m_messageBody = srcStream.substring(0, len);
		return 0;
	}
	
	public  String  getBody(){
		return m_messageBody;
	}
	
	/**
	 * Counts GBK bytes, not characters, so one Chinese character adds 2. Returns 0 when no body is
	 * set.
	 */
	public int getLength(){
		int nLen = 0;
		if(m_messageBody == null)
			nLen = 0;
		else
		{
			byte[] byteBody = null;
			try {
				byteBody = m_messageBody.getBytes("gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			nLen = byteBody.length;
		}
		return nLen;
	}
}
