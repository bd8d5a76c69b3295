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

/**
 * List config fragment in setting page.
 */
public class ListConfigFragment extends Fragment {
	private RadioGroup mRadioGroup;
	private RadioButton mSingleBtn;
	private RadioButton mTreeBtn;
	private RadioButton mFileBtn;
	private int mListType;
	private SharedPreferences settings;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_config, container, false);
		settings = getActivity().getSharedPreferences("dss_config", Activity.MODE_PRIVATE);
		// "treeType" in "dss_config": 1 single, 2 tree, 3 file, default 1. Any other stored value
		// leaves no button checked.
		mListType = settings.getInt("treeType", 1);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.list_radiogroup);
		mSingleBtn = (RadioButton) view.findViewById(R.id.list_single);
		mTreeBtn = (RadioButton) view.findViewById(R.id.list_tree);
		mFileBtn = (RadioButton) view.findViewById(R.id.list_file);
		// Buttons are checked before the listener is registered, so restoring the saved choice
		// does not write it back.
		switch (mListType) {
		case 1:
			mSingleBtn.setChecked(true);
			break;
		case 2:
			mTreeBtn.setChecked(true);
			break;
		case 3:
			mFileBtn.setChecked(true);
			break;
		default:
			break;
		}

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == mSingleBtn.getId()) {
					mListType = 1;
				} else if (checkedId == mTreeBtn.getId()) {
					mListType = 2;
				} else if (checkedId == mFileBtn.getId()) {
					mListType = 3;
				}
				// An id matching no button keeps the previous type, which is still saved.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("treeType", mListType);
				editor.commit();
			}
		});
		return view;
	}

}
