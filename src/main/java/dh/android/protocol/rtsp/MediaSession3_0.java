/*
 * Adds a redirect step to Play and reads media through an RTPTransmitter3_0. When the URL carries
 * a cameraid query, Play asks ReDirectSession for the real URL and then runs the base SETUP and
 * PLAY on it.
 */
package dh.android.protocol.rtsp;

import android.net.Uri;

import dh.android.protocol.rtp.IRTPListener;
import dh.android.protocol.rtp.RTPTransmitter3_0;

/**
 * A URL that names a camera ("...?cameraid=<id>...") is first redirected: ReDirectSession gets the
 * real location in a 302. The stream comes as RTP packets back to back, each with the length
 * extension, read by RTPTransmitter3_0.
 */
public class MediaSession3_0 extends MediaSession {
	private final RTPTransmitter3_0 mTransmitter;

	public MediaSession3_0(IRTPListener listener) {
		super(listener);
		mTransmitter = new RTPTransmitter3_0(0, listener);
	}

	@Override
	public int Play(String url, String clock) {
		Uri uri = Uri.parse(url);
		String cameraId = uri.getQueryParameter("cameraid");
		if (cameraId != null) {
			// The redirect is asked of the host and port of the given URL.
			ReDirectSession redirect = new ReDirectSession(uri.getHost(), uri.getPort(), cameraId, 0, null);
			StringBuffer location = new StringBuffer();
			int nRet = redirect.getReDirectURL(location);
			// A failed redirect returns its own non-zero code rather than -1.
			if (nRet != 0) {
				return nRet;
			}
			redirect.stop();
			// The location replaces url, so SETUP, PLAY and every later request use it.
			url = location.toString();
		}
		return super.Play(url, clock);
	}

	@Override
	protected String getTransport() {
		return "RTP/AVP/TCP;unicast";
	}

	@Override
	protected int onMedia(byte[] buffer, int nLen) {
		// The transmitter's result is passed back as the count of bytes not taken, as onMedia
		// requires.
		return mTransmitter.onData(0, buffer, nLen);
	}
}
