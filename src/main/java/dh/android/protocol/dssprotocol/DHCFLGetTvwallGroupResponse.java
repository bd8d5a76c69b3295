package dh.android.protocol.dssprotocol;

/** Answer of cuGetTvwallGroup: status and reason only, no body. */
public class DHCFLGetTvwallGroupResponse extends DHCFLResponse {
}
