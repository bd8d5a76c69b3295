/*
 * Lets the user choose whether recordings come from the server or the device. The choice is kept
 * as an int under "source" in the private "dss_config" preferences: 3 for server and 2 for device,
 * with 3 used when nothing is stored. The stored value checks the matching radio button, and each
 * change writes the new value back at once with commit.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class RecordSourceConfigFragment extends Fragment {

	private SharedPreferences settings;
	private RadioButton mServerBtn,mDeviceBtn;
	private RadioGroup mRadioGroup;
	private int mSourceType;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.record_config, container, false);
		settings = getActivity().getSharedPreferences("dss_config",
				Context.MODE_PRIVATE);
		mSourceType=settings.getInt("source", 3);
		mRadioGroup=(RadioGroup)view.findViewById(R.id.record_radiogroup);
		mServerBtn=(RadioButton)view.findViewById(R.id.record_server);
		mDeviceBtn=(RadioButton)view.findViewById(R.id.record_device);
		
		// Any stored value other than 2 or 3 leaves both buttons unchecked.
		switch(mSourceType){
		case 2:
			mDeviceBtn.setChecked(true);
			break;
		case 3:
			mServerBtn.setChecked(true);
			break;
		}
		// The listener is attached only after the initial setChecked, so showing the stored choice
		// does not write it back.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==mServerBtn.getId()){
					mSourceType=3;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("source",mSourceType);
					editor.commit();
				}else if(checkedId==mDeviceBtn.getId()){
					mSourceType=2;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("source",mSourceType);
					editor.commit();
				}
			}
		});
		return view;
	}

}
