/*
 * Holds four transcoding values fixed at construction and read through getters; nothing in the
 * class changes them afterwards.
 */
package dh.android.protocol.rtsp;

/**
 * Transcoding parameters put into a 3.0 redirect URL when usedvcs is 1.
 */
public class VCSInfo {
	private String videoCode;
	private String resolution;
	private int fps;
	private int bps;

	public VCSInfo(String videoCode, String resolution, int fps, int bps) {
		this.videoCode = videoCode;
		this.resolution = resolution;
		this.fps = fps;
		this.bps = bps;
	}

	public String getVideoCode() {
		return videoCode;
	}

	public String getResolution() {
		return resolution;
	}

	public int getFps() {
		return fps;
	}

	public int getBps() {
		return bps;
	}
}
