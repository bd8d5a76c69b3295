package dh.android.protocol.dssprotocol;

/** Answer of cuPtz: status and reason only, no body. */
public class DHCFLPtzResponse extends DHCFLResponse {
}
