/*
 * Packs outgoing media as RTP packets behind a four-byte '$' prefix. It also splits incoming TCP
 * data into RTP packets and passes each payload to the listener through onMediaData. The one
 * m_RTPPacket is reused to parse every incoming packet. The sequence number and timestamp advance
 * with each packet sent.
 */
package dh.android.protocol.rtp;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RTPTransmitter3_0{
	
	private short m_sequenceNum  = 1;
	private int	  m_timestamp   = 1;
	private RTPPacket m_RTPPacket =  new RTPPacket();
	private IRTPListener m_rtpListener;
	
	public RTPTransmitter3_0(int nEngineId, IRTPListener rtpListener)
	{
		m_rtpListener = rtpListener;
	}
	
	public void onMediaData(RTPPacket.Payload payload)
	{
		if(m_rtpListener != null)
			m_rtpListener.onRTPData(payload);
	}
	
	/**
	 * Builds a packet with payload type 97 and no marker, then copies nSize bytes of its buffer
	 * behind a prefix of '$' (36), channel 0 and nSize as a big-endian 16-bit length; nSize 300
	 * gives bytes 1 and 44. Each call adds 1 to the sequence number and 500 to the timestamp.
	 */
	public byte[] sendMediaData(byte[] data, int nLen)
	{
		RTPPacket rtpPacket = new RTPPacket(1400 + 148);
		rtpPacket.setMarker(false);
		rtpPacket.setPayloadType(97);
		rtpPacket.setSequenceNumber(m_sequenceNum);
		rtpPacket.setTimestamp(m_timestamp);
		rtpPacket.setPayloadData(data, nLen);		
		
		int nSize = rtpPacket.getPayloadSize();		
		RTPPacket.RTPBuffer sendBuffer = rtpPacket.getRTPBuffer();
		byte[] buffer = new byte[nSize + 4];
		System.arraycopy(sendBuffer.buffer, 0, buffer, 4, nSize);
		 
		buffer[0] = (byte) 36;	//$
		buffer[1] = (byte) 0;
		buffer[2]= (byte) ((nSize >> 8) & 0xff);//nSize=rtp包的长度
		buffer[3] = (byte) (nSize & 0xff);//nSize=rtp包的长度
				
		m_sequenceNum++;
		m_timestamp += 500;
		
		return buffer;
	}
	
	//TCP数据
	public int onData(int nConnId, byte[] buffer, int nLen)
	{
		int nUnDealLen = nLen;
		int nDealLen = 0;
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer); 
		while(nUnDealLen >= 20)
		{
			byteBuffer.position(nDealLen);
			boolean bSuccess = m_RTPPacket.setRTPBuffer(byteBuffer.slice(), false);
			Log.d("DataLen", "进入ＲＴＰ真包分析" );
			if(false == bSuccess)
				break;		
			int nRTPPacketLen = m_RTPPacket.getPacketLen();
			Log.d("DataLen", "RTP真实数据:" + nRTPPacketLen );
			if(nRTPPacketLen <= 0)
				break;
			if(nUnDealLen < nRTPPacketLen)
				break;		
			onMediaData(m_RTPPacket.getPayloadData());			
			
			nDealLen += nRTPPacketLen;
			nUnDealLen = nLen - nDealLen;
		}
		
		return nUnDealLen;
	}
	
	//TCP数据
	public int onRTPData(int nConnId, byte[] buffer, int nLen)
	{
		int nUnDealLen = nLen;
		int nDealLen = 0;
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer); 		

		if(nUnDealLen >= 20)
		{
			//查询RTP包的长度
			byteBuffer.order(ByteOrder.BIG_ENDIAN);
			// getShort is signed, so a length field of 32768 or more reads as negative and takes
			// the branch that returns 0.
			int nRTPPacketLen =byteBuffer.getShort(2);
			Log.d("DataLen", "RTP:" + nRTPPacketLen);			
			
			if(nRTPPacketLen <= 0)
			{
				nUnDealLen = 0;
			}
			else
			{
				Log.d("DataLen", "RTP2:" + nUnDealLen + "-" + (nRTPPacketLen + 4));			
				if(nUnDealLen < (nRTPPacketLen + 4))
				{
					//缓存不够一个RTP数据包
					nUnDealLen = -1;
				}	
				else
				{
					//如果缓存够一个RTP数据包，就进行解析
					Log.d("DataLen", "RTP3:");
					byteBuffer.position(4);
					byte[] newBuffer = new byte[nRTPPacketLen];
					byteBuffer.get(newBuffer,0,nRTPPacketLen);
					parseRTPData(newBuffer, nRTPPacketLen);
					//解析完毕后，把处理的数据量跳过去
					
					nDealLen += (nRTPPacketLen + 4);
					nUnDealLen = nLen - nDealLen;
				}
			}
		}
		
		return nUnDealLen;
	}
	////////////////////////////////////////////////////////////////////////	
	private int parseRTPData(byte[] buffer, int nLen)
	{
		int nUnDealLen = nLen;
		int nDealLen = 0;
		
		//一个完整的RTP包起码要12个字节之多。第一步，就是判断是否有12个字节的接口
		if(nUnDealLen >= 12 )
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			boolean bSuccess = m_RTPPacket.setRTPBuffer(byteBuffer.slice(), false);
			if(false == bSuccess)
				return nUnDealLen;
			
			if(m_RTPPacket.getExtension() == true)
			{
				//查询RTP包的长度
				int nRTPPacketLen = m_RTPPacket.getPacketLen();
				if(nRTPPacketLen <= 0)
					return nUnDealLen;
				
				if(nUnDealLen < nRTPPacketLen)
					return nUnDealLen;
				
				//如果缓存够一个RTP数据包，就进行解析
				onMediaData(m_RTPPacket.getPayloadData());			
				nDealLen += nRTPPacketLen;
				nUnDealLen = nLen - nDealLen;
			}
			else
			{
				byteBuffer.position(12);
				onMediaData(m_RTPPacket.packetPayload(byteBuffer, nLen - 12));
				
				nUnDealLen -= nLen;
			}
		}
		
		return nUnDealLen;
	}
}
