/*
 * Holds one packet. parse fills the first line, head and body from received text, while the
 * setters and packet build outgoing text. Parsed head fields and fields set for writing are kept
 * apart, so getHeadWithStr never returns a value given to setHeadFields. getLength, isScrap and
 * isIntactHead let a caller cut packets out of a growing stream.
 */
package dh.android.protocol.http;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One text packet of the platform protocol, read or written, requests and responses alike:
 * a first line ("POST /cfl HTTP/1.1" or "HTTP/1.1 200 OK"), head fields "Name: value" as
 * DHHttpHead parses them, a blank line, then a body of Content-Length.
 *
 * Reading: the text comes from the socket bytes through ISO-8859-1 (one byte, one char), so
 * Content-Length is counted in chars and binary bodies survive. parse gives 0 for a whole
 * packet, -5 while it is short. A first line that is neither a request nor a status line is
 * scrap: getLength covers it up to its CRLF, so the parser skips it.
 *
 * Writing: setFirstLine, setHeadFields, setBody; packet() adds Content-Type and Content-Length
 * (GBK bytes of a text body, the byte count of a binary one). packetBytes() gives the bytes
 * to send (GBK for text, ISO-8859-1 for a binary body).
 */
public class DHHttpStack {
	private static final String CRLF = "\r\n";

	private String m_strFirstLine;
	private DHHttpHead m_head = new DHHttpHead();
	private DHHttpBody m_body = new DHHttpBody();
	private Map<String, String> m_mapOutFields = new LinkedHashMap<String, String>();
	private boolean m_bBinary = false;
	private int m_nLength = 0;
	private boolean m_bScrap = false;
	private boolean m_bIntactHead = false;

	public int parse(String srcStream) {
		// Resets all read state first, so one instance can parse again and again as a buffer
		// grows.
		m_strFirstLine = null;
		m_head = new DHHttpHead();
		m_body = new DHHttpBody();
		m_nLength = 0;
		m_bScrap = false;
		m_bIntactHead = false;

		int nLineEnd = srcStream.indexOf(CRLF);
		if (nLineEnd < 0)
			return -5;
		m_strFirstLine = srcStream.substring(0, nLineEnd);
		// A scrap example: "garbage\r\n" neither starts with HTTP/ nor has " HTTP/" after its
		// start, so it is flagged with length 7 + 2 = 9.
		if (!m_strFirstLine.startsWith("HTTP/") && m_strFirstLine.indexOf(" HTTP/") <= 0) {
			m_bScrap = true;
			m_nLength = nLineEnd + 2;
			return 0;
		}
		String strRest = srcStream.substring(nLineEnd + 2);
		// Any nonzero result from the head is reported as a short packet (-5).
		if (m_head.parse(strRest) != 0)
			return -5;
		// Set before the body check, so a packet still short reports isIntactHead true and its
		// full getLength, which is enough to show progress.
		m_bIntactHead = true;
		int nBodyStart = nLineEnd + 2 + m_head.getHeadLength();
		// With an 18-char first line, a 70-char head and Content-Length 99, the packet is 18 + 2 +
		// 70 + 99 = 189 chars.
		m_nLength = nBodyStart + m_head.getPayloadLength();
		if (srcStream.length() < m_nLength)
			return -5;
		// Only this packet's chars are kept; any text after getLength belongs to the next packet.
		m_body.setBody(false, srcStream.substring(nBodyStart, m_nLength), 0);
		return 0;
	}

	/** Length of the whole packet (first line, head, body) once the head is in. */
	public int getLength() {
		return m_nLength;
	}

	public boolean isScrap() {
		return m_bScrap;
	}

	public boolean isIntactHead() {
		return m_bIntactHead;
	}

	public String getHeadWithStr(String strKey) {
		return m_head.getHeadFieldsWithStr(strKey);
	}

	public int getHeadWithInt(String strKey) {
		return m_head.getHeadFieldsWithInt(strKey);
	}

	/** The code of a status line ("200"), null for a request line. */
	public String getStatusCode() {
		if (m_strFirstLine == null || !m_strFirstLine.startsWith("HTTP/"))
			return null;
		// Splits into at most 3 parts so a reason with spaces stays whole: "HTTP/1.1 404 Not
		// Found" gives 404 and Not Found.
		String[] parts = m_strFirstLine.split(" ", 3);
		return parts.length > 1 ? parts[1] : null;
	}

	/** The text after the code of a status line ("OK"), null for a request line. */
	public String getReasonPhrase() {
		if (m_strFirstLine == null || !m_strFirstLine.startsWith("HTTP/"))
			return null;
		String[] parts = m_strFirstLine.split(" ", 3);
		// Gives an empty reason when the status line has only a code.
		return parts.length > 2 ? parts[2] : "";
	}

	public String getBody() {
		return m_body.getBody();
	}

	public void setFirstLine(String strLine) {
		m_strFirstLine = strLine;
	}

	public void setHeadFields(String strKey, String strValue) {
		m_mapOutFields.put(strKey, strValue);
	}

	public void setBody(String strBody) {
		m_body.setBody(false, strBody, 0);
		// Clears any binary flag left by setBody(byte[]), so Content-Type and the output encoding
		// follow whichever body was set last.
		m_bBinary = false;
	}

	/** A binary body (records, presets): kept one byte per char. */
	public void setBody(byte[] body) {
		try {
			// ISO-8859-1 maps each byte to one char, so packetBytes gets the same bytes back.
			m_body.setBody(false, new String(body, "ISO-8859-1"), 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		m_bBinary = true;
	}

	public String packet() {
		String strBody = m_body.getBody() == null ? "" : m_body.getBody();
		DHHttpHead head = new DHHttpHead();
		// The outgoing fields come first in the order they were set, followed by Content-Type and
		// Content-Length, which packet always sets itself.
		for (Map.Entry<String, String> entry : m_mapOutFields.entrySet())
			head.setHeadFields(entry.getKey(), entry.getValue());
		head.setHeadFields("Content-Type", m_bBinary ? "application/octet-stream" : "text/xml");
		head.setHeadFields("Content-Length", m_bBinary ? strBody.length() : m_body.getLength());
		return m_strFirstLine + CRLF + head.packet() + strBody;
	}

	public byte[] packetBytes() {
		try {
			return packet().getBytes(m_bBinary ? "ISO-8859-1" : "GBK");
		} catch (UnsupportedEncodingException e) {
			// The checked exception is rethrown unchecked, so callers need no handler.
			throw new RuntimeException(e);
		}
	}
}
