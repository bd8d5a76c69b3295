package dh.android.protocol.dssprotocol;

/**
 * Push cuAlarm (sequence 0): an alarm of a device channel. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;deviceId&gt;1000001&lt;/deviceId&gt;&lt;channel&gt;0&lt;/channel&gt;&lt;alarmType&gt;1&lt;/alarmType&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLDeviceAlarmRequest extends DHCFLResponse {
	public String getDeviceId() {
		return get("deviceId");
	}

	public int getChannel() {
		return getInt("channel");
	}

	public int getAlarmType() {
		return getInt("alarmType");
	}
}
