package dh.android.protocol.dssprotocol;

/** Answer of cuControlMatrix: status and reason only, no body. */
public class DHCFLControlMatrixResponse extends DHCFLResponse {
}
