package dh.android.protocol.dssprotocol;

/**
 * Answer of cuGetOrgTree (3.0): the organisation tree, departments only, read as in
 * DHCFLGetFileResponse. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;department id="1" name="总部"&gt;
 * &lt;department id="2" name="一楼"/&gt;&lt;/department&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLGetOrgTreeResponse extends DHCFLGetFileResponse {
}
