/*
 * Lets the user choose how video windows are scaled (full screen, 4:3 or 16:9) with three radio
 * buttons, and stores the choice as an int under "window" in the private "dss_config" preferences.
 * When the view is created it reads the stored value, defaulting to 1, to check the matching
 * button. Each later change writes the new value at once.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class WindowScalConfigFragment extends Fragment {

	private RadioButton mFullButton;
	private RadioButton mFourButton;
	private RadioButton mSixteenButton;
	private RadioGroup mRadioGroup;
	private SharedPreferences settings;
	private int windowType;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.windowscal_config, container, false);
		settings = getActivity().getSharedPreferences("dss_config", Activity.MODE_PRIVATE);
		// A stored value other than 1, 2 or 3 leaves no button checked.
		windowType = settings.getInt("window", 1);

		mFullButton = (RadioButton) view.findViewById(R.id.full);
		mFourButton = (RadioButton) view.findViewById(R.id.four_three);
		mSixteenButton = (RadioButton) view.findViewById(R.id.sixteen_nine);

		// 1 = full screen, 2 = 4:3, 3 = 16:9
		switch (windowType) {
		case 1:
			mFullButton.setChecked(true);
			break;
		case 2:
			mFourButton.setChecked(true);
			break;
		case 3:
			mSixteenButton.setChecked(true);
			break;
		}

		mRadioGroup = (RadioGroup) view.findViewById(R.id.winscal_radiogroup); 
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Matches the checked id against the three buttons' ids; any other id saves
				// nothing. commit writes synchronously before returning.
				if(checkedId == mFullButton.getId()){
					windowType=1;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("window", windowType);
					editor.commit();
				}else if(checkedId == mFourButton.getId()){
					windowType=2;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("window", windowType);
					editor.commit();
				}else if(checkedId == mSixteenButton.getId()){
					windowType=3;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("window", windowType);
					editor.commit();
				}   
			}
		});

		return view;
	}

}
