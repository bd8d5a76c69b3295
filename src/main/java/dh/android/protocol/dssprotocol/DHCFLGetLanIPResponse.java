package dh.android.protocol.dssprotocol;

/** Answer of cuGetLanIP: status and reason only, no body. */
public class DHCFLGetLanIPResponse extends DHCFLResponse {
}
