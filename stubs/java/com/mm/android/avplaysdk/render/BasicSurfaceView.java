// Stand-in for the video SDK's render view: a SurfaceView that the player fills with plain grey (no decoding).
package com.mm.android.avplaysdk.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

public class BasicSurfaceView extends SurfaceView implements IPlayView, SurfaceHolder.Callback {
	private volatile boolean mSurfaceReady;
	volatile boolean mRender = true;

	public BasicSurfaceView(Context context) {
		super(context);
	}

	public BasicSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The stand-in has no view messages to send. */
	public void init(IViewListener listener) {
		getHolder().addCallback(this);
	}

	public void uninit() {
		getHolder().removeCallback(this);
		mSurfaceReady = false;
	}

	/** Called by the SDK for each picture it would show. */
	public void fill() {
		if (!mSurfaceReady || !mRender) {
			return;
		}
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.GRAY);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}
}
