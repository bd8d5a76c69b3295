/*
 * Turns a message into a DHHttpStack and back. serialize writes the first line, a CFL_Asynch
 * header with the operation and sequence, and one body: binary bytes, nothing, or an XML document
 * built from the put values followed by the addXml text. deserialize reads the status and the
 * header back, then runs a SAX parse whose Handler stores the leaf children of the root as values
 * and passes every event on to the on* hooks that subclasses override. firstLine and rootName are
 * the only points a request changes.
 */
package dh.android.protocol.dssprotocol;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import dh.android.protocol.http.DHHttpStack;

/**
 * Base of every message of the platform protocol (answers and pushes; DHCFLRequest for the
 * requests). Wire form of an answer (a push is the same with sequence=0):
 * <pre>
 * HTTP/1.1 200 OK\r\n
 * CFL_Asynch: operation=cuLogin&amp;sequence=3&amp;\r\n
 * Content-Type: text/xml\r\n
 * Content-Length: 99\r\n
 * \r\n
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;userId&gt;1&lt;/userId&gt;&lt;version&gt;2.2.0&lt;/version&gt;&lt;/response&gt;
 * </pre>
 * The status is the answer's code: 200 for success, else the platform's error code (424 wrong
 * password, 432 no device, ...), whose body may be empty. The sequence is that of the request.
 * Body: nothing, or the XML above (GBK), or binary structs (setBody(byte[]); records, presets).
 * Each put(key, value) becomes &lt;key&gt;value&lt;/key&gt; under the root element; on reading,
 * every direct child of the root without child elements lands in get(key). Structured parts
 * are appended with addXml and read by the subclasses through the on* callbacks.
 * Writing an answer (server side): setOperation, setSequence, setStatusCode, setReasonPhrase,
 * put / addXml / setBody, then serialize().packetBytes().
 */
public class DHCFLResponse implements IPDU {
	/**
	 * Kept as text so serialize copies it into the status line unchanged; deserialize replaces it
	 * with the packet's code, which is null for a request line.
	 */
	private String m_strStatusCode = "200";
	private String m_strReasonPhrase = "OK";
	private String m_strOperation;
	private int m_nSequence = 0;
	/**
	 * Insertion order is the order in which serialize writes the elements; the parse handler adds
	 * leaf values here too.
	 */
	private Map<String, String> m_mapValues = new LinkedHashMap<String, String>();
	private StringBuilder m_strXml = new StringBuilder();
	/**
	 * When set, serialize sends these bytes and ignores both the values and the XML.
	 */
	private byte[] m_binaryBody;

	public int getStatusCode() {
		// Through toInt, a missing code (as for a request line) or a non-numeric one gives 0.
		return toInt(m_strStatusCode);
	}

	public void setStatusCode(int nStatusCode) {
		m_strStatusCode = String.valueOf(nStatusCode);
	}

	public String getReasonPhrase() {
		return m_strReasonPhrase;
	}

	public void setReasonPhrase(String strReasonPhrase) {
		m_strReasonPhrase = strReasonPhrase;
	}

	public String getOperation() {
		return m_strOperation;
	}

	public void setOperation(String strOperation) {
		m_strOperation = strOperation;
	}

	public int getSequence() {
		return m_nSequence;
	}

	public void setSequence(int nSequence) {
		m_nSequence = nSequence;
	}

	public DHCFLResponse put(String strKey, String strValue) {
		// A repeated key replaces its value but keeps its first position in the output.
		m_mapValues.put(strKey, strValue);
		return this;
	}

	/** The text of a value element, null when absent. */
	public String get(String strKey) {
		return m_mapValues.get(strKey);
	}

	/** A value element as a number, 0 when absent or not a number. */
	public int getInt(String strKey) {
		return toInt(m_mapValues.get(strKey));
	}

	/** Appends structured XML text under the root element. */
	public DHCFLResponse addXml(String strXml) {
		m_strXml.append(strXml);
		return this;
	}

	public void setBody(byte[] body) {
		m_binaryBody = body;
	}

	/** Reads "operation=cuLogin&sequence=3&" into the operation and the sequence. */
	public void parseCFLAsynch(String strAsynch) {
		if (strAsynch == null)
			return;
		// split drops the empty part after a trailing &, and a part without = is skipped, so
		// "operation=cuLogin&sequence=3&" gives cuLogin and 3.
		for (String strPart : strAsynch.split("&")) {
			int nIndex = strPart.indexOf('=');
			if (nIndex < 0)
				continue;
			String strKey = strPart.substring(0, nIndex).trim();
			String strValue = strPart.substring(nIndex + 1).trim();
			if (strKey.equals("operation")) {
				m_strOperation = strValue;
			} else if (strKey.equals("sequence")) {
				try {
					// A sequence that is not a number becomes 0, the push value.
					m_nSequence = Integer.parseInt(strValue);
				} catch (NumberFormatException e) {
					m_nSequence = 0;
				}
			}
		}
	}

	protected String firstLine() {
		return "HTTP/1.1 " + m_strStatusCode + " " + m_strReasonPhrase;
	}

	protected String rootName() {
		return "response";
	}

	@Override
	public DHHttpStack serialize() {
		DHHttpStack packet = new DHHttpStack();
		packet.setFirstLine(firstLine());
		packet.setHeadFields("CFL_Asynch", "operation=" + m_strOperation + "&sequence=" + m_nSequence + "&");
		// Body precedence: binary bytes first, then an empty body when nothing was put or added,
		// otherwise the XML document.
		if (m_binaryBody != null) {
			packet.setBody(m_binaryBody);
		} else if (m_mapValues.isEmpty() && m_strXml.length() == 0) {
			packet.setBody("");
		} else {
			StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><");
			body.append(rootName()).append('>');
			for (Map.Entry<String, String> entry : m_mapValues.entrySet()) {
				// A null value escapes to "", which gives the empty element <key></key>.
				body.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue()))
						.append("</").append(entry.getKey()).append('>');
			}
			body.append(m_strXml).append("</").append(rootName()).append('>');
			packet.setBody(body.toString());
		}
		return packet;
	}

	/** Reads status, reason and CFL_Asynch, then SAX-parses an XML body into the on* callbacks. */
	@Override
	public boolean deserialize(DHHttpStack packet) {
		m_strStatusCode = packet.getStatusCode();
		m_strReasonPhrase = packet.getReasonPhrase();
		parseCFLAsynch(packet.getHeadWithStr("CFL_Asynch"));
		String strBody = packet.getBody();
		// A null body counts as failure; an empty one, as in a status-only answer, counts as
		// success.
		if (strBody == null)
			return false;
		if (strBody.length() == 0)
			return true;
		try {
			// the bytes as they came; the prolog's GBK decodes the text
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new ByteArrayInputStream(strBody.getBytes("ISO-8859-1")), new Handler());
			return true;
		} catch (Exception e) {
			// A parse error is printed and reported as false; values read before the error stay in
			// the map.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Hooks for subclasses, called by Handler in SAX order; the base versions do nothing.
	 */
	public void onStartDocument() {
	}

	public void onEndDocument() {
	}

	public void onStartElement(String uri, String localName, String qName, Attributes attributes) {
	}

	public void onEndElement(String uri, String localName, String qName) {
	}

	public void onCharacters(char[] ch, int start, int length) {
	}

	static String escape(String strText) {
		if (strText == null)
			return "";
		// & is replaced first; otherwise the & of the entities made by the later replacements
		// would be escaped again, turning a<b into a&amp;lt;b instead of a&lt;b.
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> attributes(Attributes attributes) {
		// Keyed by qualified name, in document order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < attributes.getLength(); i++)
			map.put(attributes.getQName(i), attributes.getValue(i));
		return map;
	}

	static int toInt(String strValue) {
		try {
			// parseInt throws NumberFormatException for null, for non-numbers and for values
			// outside int range such as 3000000000, so all of these give 0.
			return Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Tracks depth so that only direct children of the root (depth 2) that had no child element
	 * are stored as values, under their qualified names.
	 */
	private class Handler extends DefaultHandler {
		private int mDepth = 0;
		private boolean mLeaf = false;
		private StringBuilder mText = new StringBuilder();

		@Override
		public void startDocument() {
			onStartDocument();
		}

		@Override
		public void endDocument() {
			onEndDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			mDepth++;
			// Opening an element marks it as a leaf and clears the text, so the kept text is that
			// of the last element opened.
			mLeaf = true;
			mText.setLength(0);
			onStartElement(uri, localName, qName, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			mText.append(ch, start, length);
			onCharacters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// For <response><a><b>1</b></a></response>, b sits at depth 3 and is not stored, and
			// b's end clears mLeaf, so a is not stored either.
			if (mDepth == 2 && mLeaf)
				m_mapValues.put(qName, mText.toString());
			mLeaf = false;
			mDepth--;
			onEndElement(uri, localName, qName);
		}
	}
}
