/*
 * Builds and reads requests with all of DHCFLResponse's value map, XML and SAX handling, changing
 * only the first line and the name of the root element. serialize therefore writes the same
 * CFL_Asynch header and body layout as an answer, with request as the root. The inherited status
 * and reason are never written, because firstLine ignores them.
 */
package dh.android.protocol.dssprotocol;

/**
 * Every request of the client, one plain form for all: new DHCFLRequest("cuLogin"),
 * setSequence(n), put(key, value) for each parameter, addXml for a structured part, then
 * serialize().packet() is the wire text (send it as GBK bytes). Example:
 * <pre>
 * POST /cfl HTTP/1.1\r\n
 * CFL_Asynch: operation=cuLogin&amp;sequence=1&amp;\r\n
 * Content-Type: text/xml\r\n
 * Content-Length: 99\r\n
 * \r\n
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;request&gt;&lt;user&gt;admin&lt;/user&gt;&lt;password&gt;admin&lt;/password&gt;&lt;/request&gt;
 * </pre>
 * A request without parameters has an empty body. The server reads one with deserialize on
 * the parsed packet, then getOperation(), getSequence(), get(key), getInt(key); it answers
 * with a DHCFLResponse of the same operation and sequence (see each response class).
 * Parameters (channel and other numbers as the caller passes them):
 * <pre>
 * CMS  cuLogin              user, password
 *      cuLogout, cuHeartbeat, cuGetUserGroups, cuGetOrgTree, cuGetDevTree, cuLoadData,
 *      cuConnectToDMS       none
 *      cuGetFile            groupId
 *      cuGetServerList      type (4 DMS)
 *      cuGetDevDms          deviceId
 *      cuRequestVideo       deviceId, channel, transType (the byte 3), streamType (1 main, 2 sub)
 *      cuStopVideo          sessionId
 *      cuQueryPoint         deviceId, cameraId, channel
 *      cuStartTalk          cameraId, talkType, transType, channel (the three ints as given)
 *      cuStopTalk           cameraId, sessionId
 *      cuSnapPic            deviceId, channel
 *      cuQueryRecord        cameraId, source, startTime, endTime (epoch seconds), recordType, cardNo
 *      cuStartPlayBack      cameraId, source, ssId, fileHandle, diskId, fileName
 *      cuStartTimePlayback  cameraId, source, startTime, endTime
 *      cuStopPlayBack       sessionId
 *      cuControlMatrix      decoderId, cmd, tvIdx, param, splitNum, and the task as XML
 *                           (DHCFLLoadDataResponse.Task.toXml()) when there is one
 * DMS  cuHeartbeat          none
 *      cuPtz                deviceId, channel, direction, hSpeed, vSpeed, stop, param (3.0 only)
 *                           a preset: deviceId, channel, presetCode, presetName, param
 *      cuCameraOperation    deviceId, channel, channelId, operation, type, stop, param (3.0 only)
 * </pre>
 */
public class DHCFLRequest extends DHCFLResponse {
	/**
	 * For the server side: create it empty and let deserialize fill in the operation, sequence and
	 * values; afterwards getStatusCode reads 0, because a request line has no code.
	 */
	public DHCFLRequest() {
	}

	public DHCFLRequest(String strOperation) {
		setOperation(strOperation);
	}

	@Override
	protected String firstLine() {
		// A fixed line whatever status or reason was set, so setStatusCode has no effect on the
		// wire.
		return "POST /cfl HTTP/1.1";
	}

	@Override
	protected String rootName() {
		// The body becomes <request>...</request>; reading works on any root name, because the
		// handler only counts depth.
		return "request";
	}
}
