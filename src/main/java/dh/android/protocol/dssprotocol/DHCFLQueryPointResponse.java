/*
 * Reads a point-query response. It copies the status line, passes the CFL_Asynch header to
 * parseCFLAsynch, and hands the binary body to NativeHelper to produce a PointInfo array. The SAX
 * callbacks are empty because the body is read as raw bytes, not as XML.
 */
package dh.android.protocol.dssprotocol;

import com.dh.mm.android.client.NativeHelper;
import com.dh.mm.android.client.PointInfo;

import dh.android.protocol.http.DHHttpStack;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

public class DHCFLQueryPointResponse extends DHCFLResponse {
    private String m_strStatusCode;
    private String m_strReasonPhrase;
    private PointInfo[] mPointInfos;

    /**
     * A missing or non-numeric status text yields 0 after the stack trace is printed.
     */
    @Override
    public int getStatusCode() {
        int nStatusCode = 0;
        try {
            nStatusCode = Integer.valueOf(m_strStatusCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return nStatusCode;
    }

    @Override
    public void setStatusCode(int nStatusCode) {
        // The status is stored as decimal text, so getStatusCode reads it back the same way.
        m_strStatusCode = String.format("%1$d", nStatusCode);
    }

    @Override
    public String getReasonPhrase() {
        return m_strReasonPhrase;
    }

    @Override
    public void setReasonPhrase(String strReasonPhrase) {
        m_strReasonPhrase = strReasonPhrase;
    }

    /**
     * Null until a non-empty body has been deserialized.
     */
    public PointInfo[] getPointInfos() {
        return mPointInfos;
    }

    @Override
    public void onCharacters(char[] ch, int start, int length) {

    }

    @Override
    public void onStartDocument() {

    }

    @Override
    public void onEndDocument() {

    }

    @Override
    public void onStartElement(String uri, String localName, String qName,
                               Attributes attributes) {

    }

    @Override
    public void onEndElement(String uri, String localName, String qName) {

    }

    /**
     * Returns false only when the body is null; an empty body succeeds and leaves mPointInfos
     * unchanged.
     */
    @Override
    public boolean deserialize(DHHttpStack packet) {
        m_strStatusCode = packet.getStatusCode();
        m_strReasonPhrase = packet.getReasonPhrase();

        parseCFLAsynch(packet.getHeadWithStr("CFL_Asynch"));

        if (packet.getBody() == null) {
            return false;
        } else if (packet.getBody().length() == 0) {
            return true;
        } else {
            byte[] info = null;
            try {
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the binary body is
                // recovered byte for byte.
                info = packet.getBody().getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int nInfoLen = info.length;
            int nPointLen = NativeHelper.getPointLen();

            // Integer division counts whole records only: if getPointLen() returned 64, 1000 bytes
            // would give 15 slots, and the remaining 40 bytes are not counted.
            int nPointCount = nInfoLen / nPointLen;
            mPointInfos = new PointInfo[nPointCount];
            NativeHelper.getPointInfo(info, nInfoLen, mPointInfos);

            return true;
        }
    }
}
