/*
 * RTSPCommand.parse calls onRtspCommand once for each whole answer it reads, and it ignores the
 * returned value.
 */
package dh.android.protocol.rtsp;

/** Gets the RTSP answers read on a connection. */
public interface IRTSPCommandListener {
	int onRtspCommand(RTSPCommand command);
}
