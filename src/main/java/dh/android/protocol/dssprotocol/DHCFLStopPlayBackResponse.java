package dh.android.protocol.dssprotocol;

/** Answer of cuStopPlayBack: status and reason only, no body. */
public class DHCFLStopPlayBackResponse extends DHCFLResponse {
}
