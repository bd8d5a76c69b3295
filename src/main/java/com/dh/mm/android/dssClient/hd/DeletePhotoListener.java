/*
 * Callback that passes the list of photo paths that were just deleted.
 */
package com.dh.mm.android.dssClient.hd;

import java.util.ArrayList;

/**
 * Lets the photo viewer drop deleted paths from its own list.
 */
public interface DeletePhotoListener {
	public void onDeletePhoto(ArrayList<String> chooseFileList);
}
