/*
 * Turns PTZ, lens and preset calls into requests that are not waited for. Each public method packs
 * its arguments as name and value pairs and queues them on one worker thread shared by all
 * instances. The worker asks DHClientManager for the connection, posts the request, and drops it
 * when no connection is found. For a 3.0 device the lookup may block on cuGetDevDms and a DMS
 * connect. The 0 returned only says the command was queued.
 */
package com.dh.mm.android.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PTZ, lens and preset commands to the DMS server of a device (2.x: the DMS of cuConnectToDMS;
 * 3.0: the DMS that cuGetDevDms names for the device). The commands are queued and sent, in
 * order, from a worker thread, so the screens may call them on the UI thread; they return 0.
 */
public class DMSClient {
	/**
	 * One thread shared by all instances keeps commands in call order and runs the blocking lookup
	 * off the caller's thread.
	 */
	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
	// 3.0: the device whose DMS is looked up; null: the one DMS of a 2.x platform
	private final String mDeviceId;

	DMSClient(String deviceId) {
		mDeviceId = deviceId;
	}

	public int ptzControl(String deviceId, int num, byte direction, byte hSpeed, byte vSpeed, byte stop) {
		return send("cuPtz", "deviceId", deviceId, "channel", num, "direction", direction, "hSpeed", hSpeed,
				"vSpeed", vSpeed, "stop", stop);
	}

	public int ptzControl3_0(String deviceId, int num, byte direction, byte hSpeed, byte vSpeed, String param, byte stop) {
		return send("cuPtz", "deviceId", deviceId, "channel", num, "direction", direction, "hSpeed", hSpeed,
				"vSpeed", vSpeed, "stop", stop, "param", param);
	}

	public int cameraControl(String deviceId, int num, String channelId, byte operation, byte type, byte stop) {
		return send("cuCameraOperation", "deviceId", deviceId, "channel", num, "channelId", channelId,
				"operation", operation, "type", type, "stop", stop);
	}

	public int cameraControl3_0(String deviceId, int num, String channelId, byte operation, byte type, String param, byte stop) {
		return send("cuCameraOperation", "deviceId", deviceId, "channel", num, "channelId", channelId,
				"operation", operation, "type", type, "stop", stop, "param", param);
	}

	/** Moves the camera to the preset. */
	public int prePoint(int channel, int param, String deviceId, String presetName, int presetCode) {
		// A preset move is sent as cuPtz with presetCode and presetName instead of direction and
		// speeds.
		return send("cuPtz", "deviceId", deviceId, "channel", channel, "presetCode", presetCode, "presetName", presetName,
				"param", param);
	}

	private int send(final String operation, final Object... params) {
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				// The lookup runs when the command is executed, not when it is queued.
				CFLConnection connection = DHClientManager.instance().getDMSConnection(mDeviceId);
				if (connection != null) {
					connection.post(CFLConnection.make(operation, params));
				}
			}
		});
		return 0;
	}
}
