// Stand-in for the video SDK's GL render view: the plain view, whose drawing can be turned off.
package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.util.AttributeSet;

public class BasicGLSurfaceView extends BasicSurfaceView {
	public BasicGLSurfaceView(Context context) {
		super(context);
	}

	public BasicGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableRender(boolean bRender) {
		mRender = bRender;
	}
}
