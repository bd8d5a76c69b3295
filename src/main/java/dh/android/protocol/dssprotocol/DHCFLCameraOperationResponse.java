package dh.android.protocol.dssprotocol;

/** Answer of cuCameraOperation: status and reason only, no body. */
public class DHCFLCameraOperationResponse extends DHCFLResponse {
}
