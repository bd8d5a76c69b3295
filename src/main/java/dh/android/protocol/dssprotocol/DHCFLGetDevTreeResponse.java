package dh.android.protocol.dssprotocol;

/**
 * Answer of cuGetDevTree (3.0): the devices, under flat department elements that name by id
 * the department of the organisation tree (cuGetOrgTree) they belong to; devices and channels
 * as in DHCFLGetFileResponse. getDepartments() lists those departments. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;
 * &lt;department id="2"&gt;&lt;device id="1000001" title="大门" typeid="65537" assistStream="1"
 *     liveRight="1" ptzRight="1" ptzHeightRight="1" talkRight="ok" playbackRight="1"&gt;
 *   &lt;channel id="1000001$0" num="1" title="门口"/&gt;&lt;/device&gt;&lt;/department&gt;
 * &lt;/response&gt;
 * </pre>
 */
public class DHCFLGetDevTreeResponse extends DHCFLGetFileResponse {
}
