/*
 * Shows two radio buttons for picking the video stream type and saves the choice as the int
 * streamType in the private preferences file dss_config. When the view is created, the stored
 * value picks the checked button. Each later change of selection writes 1 or 2 back straight away.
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

public class StreamConfigFragment extends Fragment {
	
	private RadioGroup mRadioGroup;
	private RadioButton mMainBtn;
	private RadioButton mSubBtn;
	private SharedPreferences settings; //config file
	private int mStreamType;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){  
        View view = inflater.inflate(R.layout.stream_config,container,false);
        settings=getActivity().getSharedPreferences("dss_config", Context.MODE_PRIVATE);
        // With no saved value the default is 2, so the sub stream is checked on first use. Any
        // stored value other than 1 or 2 leaves both buttons unchecked.
        mStreamType = settings.getInt("streamType", 2);

        mRadioGroup = (RadioGroup)view.findViewById(R.id.stream_radiogroup);
        mMainBtn = (RadioButton)view.findViewById(R.id.stream_main);
        mSubBtn = (RadioButton)view.findViewById(R.id.stream_sub);
        // 1 = main stream, 2 = sub stream
        switch(mStreamType){
        case 1:
        	mMainBtn.setChecked(true);
        	break;
        case 2:
        	mSubBtn.setChecked(true);
        	break;
        default:
        	break;
        }
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not trigger a write.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == mMainBtn.getId()){
					mStreamType = 1;
					SharedPreferences.Editor editor=settings.edit(); 
					editor.putInt("streamType", mStreamType); //设置视频流
					// commit writes synchronously, so the new value is on disk before the callback
					// returns.
					editor.commit();
				}else if(checkedId == mSubBtn.getId()){
					mStreamType = 2;
					SharedPreferences.Editor editor=settings.edit(); 
					editor.putInt("streamType", mStreamType); //设置视频流
					editor.commit();
				}
			}
		});
        return view;  
	 } 
}
