/*
 * Shows a single screen: when created, the activity only inflates the add_group layout as its
 * content view.
 */
package com.mm.android.avtest;

import android.app.Activity;
import android.os.Bundle;

import com.dh.mm.android.dssClient.hd.R;

public class AVPlaySDKActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_group);
    }

}
