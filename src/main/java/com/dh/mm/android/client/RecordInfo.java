/*
 * Holds the fields of one recording in the order of the binary record struct that NativeHelper
 * decodes and encodes; values are stored as given, with no checks, and cannot change after
 * construction.
 */
package com.dh.mm.android.client;

/**
 * One recording on the platform. mStartTime and mEndTime are epoch seconds (both inclusive);
 * mLength is the file's size in bytes.
 */
public class RecordInfo {
	private int mSource;
	private int mRecordType;
	private int mReserved;
	private int mStartTime;
	private int mEndTime;
	/**
	 * When putRecords writes this name, anything past 63 GBK bytes (2.x) or 95 bytes (3.0) is cut
	 * off.
	 */
	private String mFileName;
	private int mLength;
	private int mPlanId;
	private int mSsId;
	private int mDiskId;
	private int mFileHandle;
	/**
	 * When putRecords writes this field, it keeps at most 31 GBK bytes, as it does for
	 * mLocalFileName and mCamerId.
	 */
	private String mDevId;
	private int mChannelNo;
	private int mReservedl;
	private String mLocalFileName;
	private String mCamerId;

	/**
	 * The parameter order matches the struct's field order, which NativeHelper.getRecords relies
	 * on; swapping two int arguments would still compile but would put the values in the wrong
	 * fields.
	 */
	public RecordInfo(int source, int recordType, int reserved, int startTime, int endTime,
			String fileName, int length, int planId,
			int ssId, int diskId, int fileHandle, String devId, int channelNo,
			int reservedl, String localFileName, String camerId) {
		mSource = source;
		mRecordType = recordType;
		mReserved = reserved;
		mStartTime = startTime;
		mEndTime = endTime;
		mFileName = fileName;
		mLength = length;
		mPlanId = planId;
		mSsId = ssId;
		mDiskId = diskId;
		mFileHandle = fileHandle;
		mDevId = devId;
		mChannelNo = channelNo;
		mReservedl = reservedl;
		mLocalFileName = localFileName;
		mCamerId = camerId;
	}

	public int getmSource() {
		return mSource;
	}

	public int getmRecordType() {
		return mRecordType;
	}

	public int getmReserved() {
		return mReserved;
	}

	public int getmStartTime() {
		return mStartTime;
	}

	public int getmEndTime() {
		return mEndTime;
	}

	public String getmFileName() {
		return mFileName;
	}

	public int getmLength() {
		return mLength;
	}

	public int getmPlanId() {
		return mPlanId;
	}

	public int getmSsId() {
		return mSsId;
	}

	public int getmDiskId() {
		return mDiskId;
	}

	public int getmFileHandle() {
		return mFileHandle;
	}

	public String getmDevId() {
		return mDevId;
	}

	public int getmChannelNo() {
		return mChannelNo;
	}

	public int getmReservedl() {
		return mReservedl;
	}

	public String getmLocalFileName() {
		return mLocalFileName;
	}

	public String getmCamerId() {
		return mCamerId;
	}
}
