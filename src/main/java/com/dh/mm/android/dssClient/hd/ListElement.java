/*
 * Holds one row of the tree view. Identity and shape (id, number, title, parent, whether the row
 * has a parent or children, device type, stream type) are fixed by the constructor. Level,
 * expansion, online state and five rights change later through setters. The constructor takes no
 * rights, so each one must be set explicitly to grant it.
 */
package com.dh.mm.android.dssClient.hd;

/**
 * A row of the device tree: department, device, channel, or favourite group/entry. Rows are
 * told apart by identity (no equals): ids repeat between kinds. The rights start false.
 */
public class ListElement {
	private String id;
	private String num;
	private String outlineTitle;
	/**
	 * Stored apart from parent and never derived from it, so the two can disagree if the caller
	 * passes them inconsistently.
	 */
	private boolean mhasParent;
	private boolean mhasChild;
	/**
	 * The parent's id as text; since ids repeat between kinds, this id alone may match more than
	 * one row.
	 */
	private String parent;
	/**
	 * Depth in the tree, changeable after construction through setLevel.
	 */
	private int level;
	/**
	 * Whether the row's children are currently shown; toggled through setExpanded.
	 */
	private boolean expanded;
	/**
	 * An int state rather than a boolean, updated through setIsOnline as status changes.
	 */
	private int isOnline;
	private int deviceTypeID;
	private int streamType;
	/**
	 * Like the four rights after it, this starts false and only a setter can make it true.
	 */
	private boolean liveRight;
	private boolean ptzRight;
	private boolean ptzHeightRight;
	private boolean talkRight;
	private boolean playbackRight;

	/**
	 * Takes eleven values in field order; two adjacent booleans and several adjacent ints mean
	 * swapped arguments still compile but land in the wrong fields.
	 */
	public ListElement(String id, String num, String outlineTitle, boolean mhasParent,
			boolean mhasChild, String parent, int level, boolean expanded, int isOnline,
			int deviceTypeID, int streamType) {
		this.id = id;
		this.num = num;
		this.outlineTitle = outlineTitle;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
		this.isOnline = isOnline;
		this.deviceTypeID = deviceTypeID;
		this.streamType = streamType;
	}

	public String getId() {
		return id;
	}

	public String getNum() {
		return num;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public int getDeviceTypeID() {
		return deviceTypeID;
	}

	public int getStreamType() {
		return streamType;
	}

	public boolean getLiveRight() {
		return liveRight;
	}

	public void setLiveRight(boolean liveRight) {
		this.liveRight = liveRight;
	}

	public boolean getPtzRight() {
		return ptzRight;
	}

	public void setPtzRight(boolean ptzRight) {
		this.ptzRight = ptzRight;
	}

	public boolean getPtzHeightRight() {
		return ptzHeightRight;
	}

	public void setPtzHeightRight(boolean ptzHeightRight) {
		this.ptzHeightRight = ptzHeightRight;
	}

	public boolean getTalkRight() {
		return talkRight;
	}

	public void setTalkRight(boolean talkRight) {
		this.talkRight = talkRight;
	}

	public boolean getPlaybackRight() {
		return playbackRight;
	}

	public void setPlaybackRight(boolean playbackRight) {
		this.playbackRight = playbackRight;
	}
}
