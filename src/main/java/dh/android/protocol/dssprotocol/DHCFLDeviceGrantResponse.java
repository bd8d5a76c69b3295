package dh.android.protocol.dssprotocol;

/** Answer of cuDeviceGrant: status and reason only, no body. */
public class DHCFLDeviceGrantResponse extends DHCFLResponse {
}
