package dh.android.protocol.dssprotocol;

/** Answer of cuStartTimePlayback (by time): url and sessionId, as DHCFLRequestVideoResponse. */
public class DHCFLStartTimePlayBackResponse extends DHCFLRequestVideoResponse {
}
