package com.dh.mm.android.dssClient.hd;

import android.view.SurfaceView;

import com.dh.mm.android.client.PlayBackPlayer;

public class GlobalInstance {
	private static GlobalInstance m_globalInstance;
	private SurfaceView tempPreview;
	private PlayBackPlayer temPlayBackPlayer;

	/**
	 * Created lazily on first call and kept for the process; the preview and player stay set until
	 * replaced.
	 */
	public static GlobalInstance getInstance() {
		if (m_globalInstance == null) {
			m_globalInstance = new GlobalInstance();
		}
		return m_globalInstance;
	}

	public SurfaceView getTempPreview() {
		return tempPreview;
	}

	public void setTempPreview(SurfaceView tempPreview) {
		this.tempPreview = tempPreview;
	}

	public PlayBackPlayer getTemPlayBackPlayer() {
		return temPlayBackPlayer;
	}

	public void setTemPlayBackPlayer(PlayBackPlayer temPlayBackPlayer) {
		this.temPlayBackPlayer = temPlayBackPlayer;
	}
}
