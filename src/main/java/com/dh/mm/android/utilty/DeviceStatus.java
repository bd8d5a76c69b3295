/*
 * Lazily creates one shared instance holding device online states, plus a clear that empties the
 * map under its lock.
 */
package com.dh.mm.android.utilty;

import java.util.HashMap;

/**
 * Online state of the platform's devices: device id -> status (1 = online). The client fills the
 * map; readers lock on it. A device that is not in the map counts as offline.
 */
public class DeviceStatus {
	private static DeviceStatus mInstance;
	/**
	 * A plain HashMap; every read and write must synchronize on this map, as clear does.
	 */
	public final HashMap<String, Integer> devicesStatus = new HashMap<String, Integer>();

	/**
	 * Synchronized so concurrent first calls still get the same instance.
	 */
	public static synchronized DeviceStatus getInstance() {
		if (mInstance == null) {
			mInstance = new DeviceStatus();
		}
		return mInstance;
	}

	// Called at logout; the map object stays the same, so locks held on it stay valid.
	public static void clear() {
		HashMap<String, Integer> map = getInstance().devicesStatus;
		// Clears under the same lock that readers take, so no reader sees the map halfway through
		// the change.
		synchronized (map) {
			map.clear();
		}
	}
}
