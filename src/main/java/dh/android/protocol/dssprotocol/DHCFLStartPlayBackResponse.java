package dh.android.protocol.dssprotocol;

/** Answer of cuStartPlayBack (one record file): url and sessionId, as DHCFLRequestVideoResponse. */
public class DHCFLStartPlayBackResponse extends DHCFLRequestVideoResponse {
}
