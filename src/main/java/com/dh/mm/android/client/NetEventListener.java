/*
 * Callback interface through which platform events reach the client: link loss and recovery,
 * pushed messages, device status, GPS fixes, pictures and shared-video lists.
 */
package com.dh.mm.android.client;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Events of the platform connections; called on a network thread.
 */
public interface NetEventListener {
	int disconnect();

	int reconnect();

	/**
	 * Takes the code and four texts of one pushed message, in the order they arrive.
	 */
	void funMessage(int subFunID, String msg1, String msg2, String msg3, String msg4);

	// deviceStatus 1 = online
	void deviceStatusChange(String deviceID, int deviceStatus);

	void deviceGPS(String deviceID, long longitude, long latitude);

	void pictureData(String deviceId, int channel, ByteBuffer data);

	void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> list);
}
