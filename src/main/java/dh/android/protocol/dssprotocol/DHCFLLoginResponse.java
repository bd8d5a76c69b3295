/*
 * Reads the login answer's userId and version from the value map that DHCFLResponse.deserialize
 * fills.
 */
package dh.android.protocol.dssprotocol;

/**
 * Answer of cuLogin. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;userId&gt;1&lt;/userId&gt;&lt;version&gt;2.2.0&lt;/version&gt;&lt;/response&gt;
 * </pre>
 * version is the platform version ("2.2..." or "3.0..."). A refused login has the error code as
 * status (424 wrong password, 426 user locked, 427 session exists, 530, 531) and no body.
 */
public class DHCFLLoginResponse extends DHCFLResponse {
	public long getUserId() {
		// Widened from getInt, so an absent or non-numeric userId gives 0.
		return getInt("userId");
	}

	public String getVersion() {
		return get("version");
	}
}
