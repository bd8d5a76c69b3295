package dh.android.protocol.dssprotocol;

/** Answer of cuGetImportantGroup: status and reason only, no body. */
public class DHCFLGetImportantGroupResponse extends DHCFLResponse {
}
