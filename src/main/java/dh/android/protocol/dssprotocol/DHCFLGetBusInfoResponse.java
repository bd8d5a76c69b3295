package dh.android.protocol.dssprotocol;

/** Answer of cuGetBusInfo: status and reason only, no body. */
public class DHCFLGetBusInfoResponse extends DHCFLResponse {
}
