/*
 * Turns a stream of received text chunks into protocol operations. Each chunk is appended to a
 * buffer, and DHHttpStack repeatedly cuts complete messages from it. Every complete message that
 * is not a fragment is deserialized into one shared Operation, which is passed to the listener.
 * For cuGetFile and cuGetDevTree responses whose body is still arriving, it reports progress and
 * skips parsing until enough text is buffered. Consumed text is removed after each call, so the
 * buffer always begins at the start of an unparsed message.
 */
package dh.android.protocol.dssprotocol;

import android.util.Log;

import dh.android.protocol.http.DHHttpStack;

public class DHCFLProtocolParser {

    /**
     * Above this capacity, the buffer is replaced by a fresh one holding only the unparsed rest,
     * so the large backing storage can be released.
     */
    private static final int MAX_STREAM_BUF_SIZE = 500 * 1024;
    private IDHCFLProtocolListener m_listener = null;
    private StringBuffer m_streamBuf = null;
    private DHHttpStack m_httpStack = null;
    /**
     * This single Operation is reused for every message, so the listener receives the same object
     * each time.
     */
    private Operation m_operation = null;

    private int m_nStartPos = 0; // offset of the unparsed data in m_streamBuf
    // set while a cuGetFile response is still arriving
    private boolean m_bGetFile = false;
    // set while a cuGetDevTree response is still arriving
    private boolean m_bGetDevTree = false;

    public DHCFLProtocolParser(IDHCFLProtocolListener listener) {
        m_listener = listener;
        m_httpStack = new DHHttpStack();
        m_operation = new Operation();
    }

    /**
     * Returns 0 when the last parse succeeded, -5 while a pending cuGetFile or cuGetDevTree body
     * is still short, and otherwise the nonzero result of DHHttpStack.parse; a partial message
     * stays buffered for the next call.
     */
    public int parseStream(String strStream) {
        int iRet = 0;
        // Starting at 0 is valid because the end of each call deletes the consumed prefix.
        m_nStartPos = 0;
        if (m_streamBuf == null) {
            m_streamBuf = new StringBuffer(strStream);
        } else {
            m_streamBuf.append(strStream);
        }

        if (m_bGetFile) {
            // getLength() still holds the message size read from the header on an earlier call;
            // with 200000 expected and 150000 buffered, the listener sees 150000 of 200000 and the
            // call returns -5.
            if (m_streamBuf.length() < m_httpStack.getLength()) {
                m_listener.onParseProgress(m_streamBuf.length(),
                        m_httpStack.getLength());
                iRet = -5;
                return iRet;
            }
        }
        if (m_bGetDevTree) {
            if (m_streamBuf.length() < m_httpStack.getLength()) {
                m_listener.onParseProgress(m_streamBuf.length(),
                        m_httpStack.getLength());
                iRet = -5;
                return iRet;
            }
        }

        do {
            // measure the parse time of the http stack
            long nHttpStartTime = System.currentTimeMillis();
            // After a successful parse, getLength() is the size of the message just read, and
            // m_nStartPos advances by that amount.
            iRet = m_httpStack.parse(m_streamBuf.substring(m_nStartPos));
            long nHttpEndTime = System.currentTimeMillis();
            if (nHttpEndTime - nHttpStartTime > 20) {
                Log.d("DSS", "httpParseTime======" + (nHttpEndTime - nHttpStartTime));
            }
            if (iRet == 0) {
                // The final progress report shows the full length, and clearing the flag lets the
                // next call parse without the length check.
                if (m_bGetFile) {
                    m_listener.onParseProgress(m_streamBuf.length(),
                            m_httpStack.getLength());
                    m_bGetFile = false;
                }

                if (m_bGetDevTree) {
                    m_listener.onParseProgress(m_streamBuf.length(),
                            m_httpStack.getLength());
                    m_bGetDevTree = false;
                }

                if (m_httpStack.isScrap()) { // fragment: nothing to deserialize

                } else {
                    long nDssStartTime = System.currentTimeMillis();
                    boolean bRet = m_operation.deserialize(m_httpStack);
                    long nDssEndTime = System.currentTimeMillis();
                    if (nDssEndTime - nDssStartTime > 100) {
                        Log.d("DSS", "DSSParseTime++++++, type[" + m_operation.getCommand() + "]--->" + (nDssEndTime - nDssStartTime));
                    }
                    // When deserialize fails, the listener is not called, but the message is still
                    // consumed by advancing m_nStartPos.
                    if (bRet && m_listener != null) {
                        long nOnOprStartTime = System.currentTimeMillis();
                        m_listener.onOperation(m_operation);
                        long nOnOprEndTime = System.currentTimeMillis();
                        if (nOnOprEndTime - nOnOprStartTime > 20) {
                            Log.d("DSS", "OnOperationTime******" + (nOnOprEndTime - nOnOprStartTime));
                        }
                    }
                }
                m_nStartPos += m_httpStack.getLength();
            } else {
                // With a full header but an incomplete body, the CFL_Asynch header names the
                // operation; only cuGetFile and cuGetDevTree switch on waiting mode and report
                // what has arrived since m_nStartPos.
                if (m_httpStack.isIntactHead()) {
                    String strOperation = m_operation
                            .findOperation(m_httpStack
                                    .getHeadWithStr("CFL_Asynch"));
                    if (strOperation.equalsIgnoreCase("cuGetFile")) {
                        m_bGetFile = true;
                        m_listener.onParseProgress(
                                m_streamBuf.length() - m_nStartPos,
                                m_httpStack.getLength());
                    }
                    if (strOperation.equalsIgnoreCase("cuGetDevTree")) {
                        m_bGetDevTree = true;
                        m_listener.onParseProgress(
                                m_streamBuf.length() - m_nStartPos,
                                m_httpStack.getLength());
                    }
                }
                // Any other incomplete message just ends the loop and waits for more data.
                break;
            }

        } while (m_streamBuf.length() != m_nStartPos && iRet == 0);

        // a large buffer is rebuilt from the unparsed rest, otherwise the parsed part is deleted
        if (m_streamBuf.capacity() > MAX_STREAM_BUF_SIZE) {
            // When nothing was consumed, the oversized buffer is kept unchanged.
            if (m_nStartPos > 0) {
                StringBuffer streamBuf = new StringBuffer(m_streamBuf
                        .substring(m_nStartPos));
                m_streamBuf = null;
                m_streamBuf = streamBuf;
            }
        } else {
            // With m_nStartPos 0 nothing is removed, so a partial message survives whole for the
            // next call.
            m_streamBuf.delete(0, m_nStartPos);
        }
        return iRet;
    }
}
