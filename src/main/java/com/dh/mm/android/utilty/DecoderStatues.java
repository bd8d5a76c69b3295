/*
 * Lazily creates one shared instance whose map holds the state of each decoder.
 */
package com.dh.mm.android.utilty;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the TV-wall decoders: decoder id -> status (1 = up). The client fills the map; readers
 * lock on it.
 */
public class DecoderStatues {
	private static DecoderStatues mInstance;
	/**
	 * A plain HashMap, so every read and write must synchronize on this map.
	 */
	public final Map<String, Integer> decoderStatus = new HashMap<String, Integer>();

	/**
	 * Synchronized so concurrent first calls still get the same instance.
	 */
	public static synchronized DecoderStatues getInstance() {
		if (mInstance == null) {
			mInstance = new DecoderStatues();
		}
		return mInstance;
	}
}
