/*
 * Reads the code and the four texts from the parsed push body through the base class's lookups,
 * ready to hand to NetEventListener.funMessage.
 */
package dh.android.protocol.dssprotocol;

/**
 * Push cuFunMessage (sequence 0): a code and four texts, as NetEventListener.funMessage takes
 * them. Decoder status is code 76 with msg2 the status (1 up) and msg3 the decoder id. Example:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;subFunId&gt;76&lt;/subFunId&gt;&lt;msg1&gt;&lt;/msg1&gt;&lt;msg2&gt;1&lt;/msg2&gt;
 * &lt;msg3&gt;2000001&lt;/msg3&gt;&lt;msg4&gt;&lt;/msg4&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLFunMessageRequest extends DHCFLResponse {
	/**
	 * The code is parsed as an int; it decides how the four texts are read.
	 */
	public int getSubFunId() {
		return getInt("subFunId");
	}

	public String getMsg1() {
		return get("msg1");
	}

	/**
	 * With code 76 this text is the decoder's status.
	 */
	public String getMsg2() {
		return get("msg2");
	}

	/**
	 * With code 76 this text is the decoder's id.
	 */
	public String getMsg3() {
		return get("msg3");
	}

	public String getMsg4() {
		return get("msg4");
	}
}
