/*
 * Keeps the platform version in one volatile static field, so any thread reads the latest value
 * set.
 */
package com.dh.mm.android.utilty;

/**
 * The version the platform reported at login, e.g. "3.0..." or "2.2...". Never null.
 */
public class DSSInfo {
	/**
	 * Stays empty until a version is set.
	 */
	private static volatile String mDssVersion = "";

	public static String getDssVersion() {
		return mDssVersion;
	}

	// null is kept as ""
	public static void setDssVersion(String dssVersion) {
		mDssVersion = dssVersion == null ? "" : dssVersion;
	}
}
