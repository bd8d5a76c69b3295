/*
 * Asks an RTSP server where a camera stream lives. It builds a monitor URL for the camera,
 * connects, sends a SETUP request and then blocks until the response callback reports a redirect
 * location. getReDirectURL drives the caller side. onRtspCommand, run when the reply arrives,
 * stores the location in mReStrURL and signals the shared mEventReciveSetup event. The caller then
 * copies mReStrURL into its buffer.
 */
package dh.android.protocol.rtsp;

import com.mm.android.tplayer.Event;
import com.mm.android.tplayer.TPTCPClient;

public class ReDirectSession extends TPTCPClient implements
		IRTSPCommandListener {
	public ReDirectSession(String ip, int port, String cameraId,
			int usedvcs, VCSInfo vcsInfo) {
		mStrIP = ip;
		mRtspServPort = port;
		// This must run after mStrIP and mRtspServPort are set, because serialize embeds both in
		// the URL.
		mStrURL = serialize(cameraId, usedvcs, vcsInfo);
	}

	private String serialize(String cameraId, int usedvcs, VCSInfo vcsInfo) {
		// Percent-encodes '@' and '$' so the camera id stays a single query value. Substream is
		// always 0, and vcsInfo is read only when usedvcs is 1.
		String escapedCameraId = cameraId.replace("@", "%40").replace("$",
				"%24");
		String strURL = "";
		if (usedvcs == 1) {
			strURL = String
					.format("rtsp://%1$s:%2$d/dss/monitor/param?cameraid=%3$s&substream=%4$d&usedvcs=%5$d&vcsvideocodec=%6$s&vcsresolution=%7$s&vcsfps=%8$d&vcsbps=%9$d",
							mStrIP, mRtspServPort, escapedCameraId, 0,
							usedvcs, vcsInfo.getVideoCode(),
							vcsInfo.getResolution(), vcsInfo.getFps(),
							vcsInfo.getBps());
		} else {
			strURL = String
					.format("rtsp://%1$s:%2$d/dss/monitor/param?cameraid=%3$s&substream=%4$d",
							mStrIP, mRtspServPort, escapedCameraId, 0);
		}
		return strURL;
	}
    
	public int getReDirectURL(StringBuffer reDirectURL) {
		int iRet = this.connectRtspServ();
		if (iRet != 0) {
			return iRet;
		}

		this.setup();
		synchronized (mEventReciveSetup) {
			try {
				// Waits at most 15 seconds. The event's bSet flag decides success, not the wakeup
				// itself, so a timeout or a non-302 reply leads to teardown and a return of -1.
				mEventReciveSetup.wait(15000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!mEventReciveSetup.bSet) {
			this.stop();
			return -1;
		}

		reDirectURL.append(mReStrURL);
		return 0;
	}

	private int connectRtspServ() {
		int nRet = connect(mStrIP, mRtspServPort, 15000);
		if (nRet != 0) {
			return nRet;
		}
		return 0;
	}

	private int setup() {
		DHRTSPSetupRequest request = new DHRTSPSetupRequest();
		request.setURL(mStrURL);
		request.setTransport("RTP/AVP/DHTP;unicast");

		// Each request takes a fresh sequence number and records its method name under that number
		// before it is sent.
		int nCSeqNum = SequenceCounter.getSequnceNum();
		SequenceCounter.putMethod(nCSeqNum, "SETUP");

		request.setCSeq(nCSeqNum);
		DHRTSPStack stack = request.serialize();
		String strRequest = stack.packet();
		return this.write(-1, strRequest.getBytes());
	}

	private int teardown() {
		DHRTSPTearDownRequest request = new DHRTSPTearDownRequest();
		request.setURL(mStrURL);
		int nCSeqNum = SequenceCounter.getSequnceNum();
		SequenceCounter.putMethod(nCSeqNum, "TEARDOWN");
		request.setCSeq(nCSeqNum);
		DHRTSPStack stack = request.serialize();
		String strRequest = stack.packet();

		return this.write(-1, strRequest.getBytes());
	}

	public int stop() {
		teardown();
		close();
		// Always returns -1, and the result of the TEARDOWN write is ignored.
		return -1;
	}

	@Override
	public int onRtspCommand(RTSPCommand command) {
		int iRet = 0;
		switch (command.getCommand()) {
		case RTSPCommand.SETUP: // SETUP response
            if(null == command.getDataUnit()) {
            	 iRet = -1;
				 break;
            }
            DHRTSPSetupResponse3_0 setupResponse = (DHRTSPSetupResponse3_0)command.getDataUnit();
            // The location is stored even for non-302 replies, but the caller reads it only when
            // the event has been set.
            mReStrURL = setupResponse.getStrLoction();
			
			// short pause before waking the waiting caller
			try {
				Thread.sleep(50);
				Thread.yield();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized(mEventReciveSetup) {
				// only a 302 redirect counts as success
                if(setupResponse.getStatusCode() == 302) {
                	mEventReciveSetup.setEvent();
                }
                mEventReciveSetup.notify();
			}
			break;

		default:
		}
		return iRet;
	}

	private Event mEventReciveSetup = new Event();
	private String mStrIP;
	private int mRtspServPort;
	private String mStrURL;
	private String mReStrURL;

}
