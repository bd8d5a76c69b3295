/*
 * Reads a record-query response. It copies the status line, passes the CFL_Asynch header to
 * parseCFLAsynch, and converts the binary body into RecordInfo objects through NativeHelper. The
 * record layout used depends on DSSInfo.getDssVersion() at the moment of deserialization. The SAX
 * callbacks are empty because the body is not read as XML.
 */
package dh.android.protocol.dssprotocol;

import com.dh.mm.android.client.NativeHelper;
import com.dh.mm.android.client.RecordInfo;
import com.dh.mm.android.utilty.DSSInfo;

import dh.android.protocol.http.DHHttpStack;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

public class DHCFLQueryRecordResponse extends DHCFLResponse {
    private String m_strStatusCode;
    private String m_strReasonPhrase;

    private RecordInfo[] mRecordInfos;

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
        // The status is stored as decimal text so getStatusCode can parse it back.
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
    public RecordInfo[] getmRecordInfos() {
        return mRecordInfos;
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
     * Returns false only for a null body; an empty body returns true and keeps any earlier
     * records.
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
                // ISO-8859-1 turns each char into exactly one byte, which preserves the binary
                // layout.
                info = packet.getBody().getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int nInfoLen = info.length;

            // A version string starting with "3.0" selects the 3x record length and getDirInfo3x;
            // every other value uses getRecordLen and getDirInfo.
            if (DSSInfo.getDssVersion().startsWith("3.0")) {
                int nRecordCount = nInfoLen / NativeHelper.getRecordLen3x();
                mRecordInfos = new RecordInfo[nRecordCount];
                NativeHelper.getDirInfo3x(info, nInfoLen, mRecordInfos);
            } else {
                int nRecordLen = NativeHelper.getRecordLen();

                // Integer division counts whole records only, so trailing bytes shorter than one
                // record get no slot.
                int nRecordCount = nInfoLen / nRecordLen;
                mRecordInfos = new RecordInfo[nRecordCount];
                NativeHelper.getDirInfo(info, nInfoLen, mRecordInfos);
            }

            return true;
        }
    }
}
