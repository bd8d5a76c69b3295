package dh.android.protocol.dssprotocol;

/** Answer of cuStopVideo: status and reason only, no body. */
public class DHCFLStopVideoResponse extends DHCFLResponse {
}
