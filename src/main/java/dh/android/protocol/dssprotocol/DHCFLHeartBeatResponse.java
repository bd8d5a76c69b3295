package dh.android.protocol.dssprotocol;

/** Answer of cuHeartbeat: status and reason only, no body. */
public class DHCFLHeartBeatResponse extends DHCFLResponse {
}
