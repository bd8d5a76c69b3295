/*
 * Decodes Base64 text into a caller-supplied byte array, one 4-character group at a time. deBase64
 * copies each group into a reused scratch array, deBase64Help turns it into six-bit values and
 * packs them into three bytes, and deBase64 then lowers the byte count by one for each trailing
 * '='.
 */
package dh.android.protocol.common;

public class DHBase64Convert
{
	
	/**
	 * Returns the decoded byte count, or 0 when the string is empty or its length is not a multiple
	 * of 4. outBuf needs length/4*3 bytes, padding included.
	 */
	public static int deBase64(String srcString, byte[] outBuf)
	{
		byte[] srcbyte = new byte[4];
		byte[] outbyte = new byte[3];
		byte[] pSrcBuffer = null;
		int len = 0;
		if(srcString.length() > 0 && srcString.length()%4 == 0) {
			len = srcString.length()/4; // number of 4-character groups

			// Base64 characters are ASCII, so each becomes one byte here and the offsets i << 2
			// line up with character positions.
			pSrcBuffer = srcString.getBytes();


			for (int i = 0; i < len; i++) {
				srcbyte[0] = pSrcBuffer[i << 2];
				srcbyte[1] = pSrcBuffer[(i << 2) + 1];
				srcbyte[2] = pSrcBuffer[(i << 2) + 2];
				srcbyte[3] = pSrcBuffer[(i << 2) + 3];

				deBase64Help(srcbyte, outbyte);

				outBuf[i * 3] = outbyte[0];
				outBuf[i * 3 + 1] = outbyte[1];
				outBuf[i * 3 + 2] = outbyte[2];
			}
			
			// For example "TWE=" gives 4/4*3 = 3, and its single trailing '=' lowers the result to
			// 2.
			int ret = pSrcBuffer.length/4*3;
			if (pSrcBuffer[pSrcBuffer.length-1] == '=')
			{
				ret--;
				if (pSrcBuffer[pSrcBuffer.length-2] == '=')
				{
					ret--;
				}
			}
			
			return ret;
		}
		
		return 0;
	}
	
	/**
	 * Overwrites the four input bytes with their six-bit values in place; '=' becomes 0, so padded
	 * groups add only zero bits to the bytes that deBase64 leaves out of its count.
	 */
	private static void deBase64Help(byte[] buffer, byte[] out)
	{
		int j = 2;
		for (int i = 0; i < 4; i++)
		{
			if (buffer[i] >= 'A' && buffer[i] <= 'Z')
			{
				buffer[i] -= 'A';
			} else if (buffer[i] >= 'a' && buffer[i] <= 'z')
			{
				buffer[i] -= ('a' - 26);
			} else if (buffer[i] >= '0' && buffer[i] <= '9')
			{
				buffer[i] += 4;
			} else if (buffer[i] == '+')
			{
				buffer[i] = 62;
			} else if (buffer[i] == '-')
			{
				buffer[i] = 63;
			} else if (buffer[i] == '=')
			{
				buffer[i] = 0;
			}
		}
		
		// As j goes 2, 4, 6, 8, the three bytes become v0<<2|v1>>4, v1<<4|v2>>2 and v2<<6|v3.
		for (int i = 0; i < 3; i++)
		{
			out[i] = (byte) (buffer[i] << j);
			j += 2;
			out[i] |= (byte) (buffer[i+1] >> (8 - j));
		}
	}
	
	
}
