package dh.android.protocol.dssprotocol;

/** Answer of cuSnapPic: status and reason only, no body; the picture follows as a cuSnapPicBak push. */
public class DHCFLSnapPicResponse extends DHCFLResponse {
}
