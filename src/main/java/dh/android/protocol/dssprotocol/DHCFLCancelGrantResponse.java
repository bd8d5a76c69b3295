package dh.android.protocol.dssprotocol;

/** Answer of cuCancelGrant: status and reason only, no body. */
public class DHCFLCancelGrantResponse extends DHCFLResponse {
}
