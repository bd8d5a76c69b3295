package dh.android.protocol.dssprotocol;

/** Answer of cuLogout: status and reason only, no body. */
public class DHCFLLogoutResponse extends DHCFLResponse {
}
