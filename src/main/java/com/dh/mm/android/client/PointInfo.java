/*
 * Holds one camera preset, as decoded by NativeHelper.getPointInfo or written by putPoints.
 */
package com.dh.mm.android.client;

/**
 * A preset of a camera: its name and its number.
 */
public class PointInfo {
	private String mName;
	private int mCode;

	public PointInfo(String name, int code) {
		mName = name;
		mCode = code;
	}

	public String getmName() {
		return mName;
	}

	public int getmCode() {
		return mCode;
	}
}
