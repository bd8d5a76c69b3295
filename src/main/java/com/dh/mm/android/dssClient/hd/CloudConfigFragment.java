package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Cloud config fragment in setting page.
 */
public class CloudConfigFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeekBar;
	private TextView mProgressText;
	private int ptz;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The PTZ value lives in "dss_config" under "ptz", ranges 1 to 10 on this bar, and
		// defaults to 5.
		ptz = getActivity().getSharedPreferences("dss_config", Activity.MODE_PRIVATE).getInt("ptz", 5);

		View view = inflater.inflate(R.layout.cloud_config, container, false);
		mSeekBar = (SeekBar) view.findViewById(R.id.seek);
		mSeekBar.setOnSeekBarChangeListener(this);
		mProgressText = (TextView) view.findViewById(R.id.progress);

		// Maps the value onto the bar: 5 becomes progress 40.
		mSeekBar.setProgress((ptz - 1) * 10);
		mProgressText.setText(ptz + "");
		return view;
	}

	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Inverse of the mapping above: progress 0-9 gives 1, 40-49 gives 5, 90 and up gives 10.
		ptz = (progress / 10) + 1;
		mProgressText.setText(ptz + "");
		SharedPreferences settings = getActivity().getSharedPreferences("dss_config", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ptz", ptz);
		// Saved on every change, including the programmatic setProgress in onCreateView, since the
		// listener is set first.
		editor.commit();
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
