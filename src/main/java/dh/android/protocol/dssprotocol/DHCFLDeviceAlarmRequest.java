package dh.android.protocol.dssprotocol;

/**
 * Push cuAlarm (sequence 0): an alarm of a device channel. No screen shows alarms, so only the
 * status and reason are kept.
 */
public class DHCFLDeviceAlarmRequest extends DHCFLResponse {
}
