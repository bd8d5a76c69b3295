/*
 * A hand-drawn horizontal seek bar: a grey rounded track, a blue rounded segment for each ClipRect
 * range, and a thumb bitmap on top. Progress runs from 0 to max and maps onto the track, which is
 * the view width less a margin on each side. Both setProgress and touch moves place the thumb by
 * its left edge in view pixels (mThumbX, mThumbRectF). onDraw then paints from that state after
 * centring everything vertically, while touches report pixel positions to an
 * OnDVRSeekBarChangeListener.
 */
package com.dh.mm.android.dssClient.hd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DVRSeekBar extends View {
 	private Bitmap mThumb;
	private final static String NAMESPACE = "http://schemas.android.com/apk/res/android";
	/**
	 * Track thickness in pixels; the constructor sets it to a quarter of the thumb height, so a
	 * 40px thumb gives 10px.
	 */
	private int mSeekBarHeight = 10;
	private float mMargin = 0;
	private float mThumbTop = 0, mSeekTop = 0;
	private float max = 100;
	private float mWidth = 0, mHeight = 0;
	/**
	 * Left edge of the thumb in view pixels, kept in step with mThumbRectF.
	 */
	private float mThumbX = mMargin;
  	private float m_curPos = 0;
	/**
	 * When false, setProgress centres the thumb on a nonzero position instead of starting it
	 * there.
	 */
	private boolean mBDVR = true;
	private boolean mCanTouch = true;
	/**
	 * Ranges to fill, in units of max; null or empty draws only the track.
	 */
	private ArrayList<ClipRect> mClipRects;
	private Rect mThumbRect;
	private RectF mThumbRectF;//thumb位置

	private OnDVRSeekBarChangeListener mSeekBarListener;

	public DVRSeekBar(Context context) {
		super(context);
	}
    public DVRSeekBar(Context context,    AttributeSet attrs) {
    	super(context, attrs);
    	int thumbId = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0);
    	mThumb = BitmapFactory.decodeResource(getResources(), thumbId);

    	int height = thumbHeight();
    	if (height > 0)
    		mSeekBarHeight = height / 4;

    	// A nonzero value read for the android:padding attribute becomes the margin on each side
    	// of the track.
    	int margin = attrs.getAttributeResourceValue(NAMESPACE, "padding", 0);
    	if (margin != 0) {
    		mMargin = margin;
    	}
    }
    
    public void setOnSeekBarChangeListener(OnDVRSeekBarChangeListener listener) {
    	mSeekBarListener  = listener;
    }
    
    public float getMax()
    {
    	return max;
    }
    
    public void setMax(float max)
    {
    	this.max = max;
    	// A max of 0 or below becomes 1, so the divisions by max in setProgress and drawFill stay
    	// finite.
    	if (this.max <= 0) {
    		this.max = 1;
    	}
    }
    
    public ArrayList<ClipRect> getClipRects()
    {
    	return mClipRects;
    }
    
    public void setClipRects(ArrayList<ClipRect> clipRects)
    {
    	mClipRects = clipRects;
    }
    
    public float getSeekBarWidth() {
    	return mWidth - 2 * mMargin;
    }

    // A bar made in code, or without a thumb attribute, has no thumb: it counts as 0 by 0.
    private int thumbWidth() {
    	return mThumb != null ? mThumb.getWidth() : 0;
    }

    private int thumbHeight() {
    	return mThumb != null ? mThumb.getHeight() : 0;
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		// On every draw, thumb and track are centred vertically and pinned to the top when taller
		// than the view; a height of 60 with a 40px thumb gives a thumb top of 10.
		mThumbTop = (((mHeight - thumbHeight()) / 2) > 0) ? (mHeight - thumbHeight()) / 2 : 0;
		mSeekTop = (((mHeight - mSeekBarHeight) / 2) > 0) ? (mHeight - mSeekBarHeight) / 2 : 0;

		// The track is drawn first, so the filled ranges and then the thumb paint over it.
		drawBack(canvas);
		drawFill(canvas);

    	if (mThumb != null){
    		// The first draw puts the thumb where the size change or setProgress placed it, now
    		// that its top is known.
    		if (mThumbRect == null) {
 				mThumbRect = new Rect(0, 0, mThumb.getWidth(), mThumb.getHeight());
				mThumbRectF = new RectF(mThumbX, mThumbTop, mThumbX + mThumb.getWidth(), mThumb.getHeight() + mThumbTop);
    		}
    		canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
    	}
	}
	
	public void clear(){
		mClipRects = null;
		setProgress(0);
		invalidate();
	}
	
	private void drawFill(Canvas canvas) {
		if (mClipRects != null && mClipRects.size() > 0) {
			for(int i=0; i < mClipRects.size(); i++) {
				// Range ends map to x the way the thumb does: start 20 and end 40 of max 100, on a
				// 480px track with a 10px margin, give 106 and 202.
				float beginX = getSeekBarWidth() * mClipRects.get(i).start / max + mMargin;
				float endX = getSeekBarWidth() * mClipRects.get(i).end / max + mMargin;
	    		RectF rect = new RectF(beginX, (float)(mSeekTop + 0.5), beginX + mSeekBarHeight, (float)(mSeekBarHeight + mSeekTop - 0.5));
	    		Paint paint = new Paint();
	    		paint.setAntiAlias(true);
	    		paint.setStyle(Paint.Style.FILL);
	    		LinearGradient lg = new LinearGradient(0, 0, 0, mSeekBarHeight,
	    				0xFF2F5E9E, 0xFF5796C9, Shader.TileMode.CLAMP );
	    		paint.setShader(lg);
	    		canvas.drawArc(rect, 90, 180, true, paint);
				// The body runs from the left cap's centre, less a pixel to close the seam, to
				// half a thickness before endX; the right half disc ends exactly at endX.
				float rectBeginX = (beginX + mSeekBarHeight + beginX) / 2 - 1;
				float rectEndX = endX - mSeekBarHeight / 2;
				canvas.drawRect(rectBeginX, (float)(mSeekTop + 0.5), rectEndX, (float)(mSeekBarHeight + mSeekTop - 0.5), paint);

		    	RectF rightRect = new RectF(endX - mSeekBarHeight, mSeekTop, endX, mSeekBarHeight + mSeekTop);
				canvas.drawArc(rightRect, 270, 180, true, paint);
			}
		}
	}
	
	private void drawBack(Canvas canvas) {
		RectF leftRect = new RectF(mMargin, mSeekTop, mMargin + mSeekBarHeight + 1, mSeekBarHeight + mSeekTop);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		LinearGradient lg = new LinearGradient(0, 0, 0, mSeekBarHeight,
				0xFFA7A7A7, 0xFFEEEEEE, Shader.TileMode.CLAMP );
		paint.setShader(lg);
		canvas.drawArc(leftRect, 90, 180, true, paint);
		float rectBeginX = (mMargin + (mMargin + mSeekBarHeight)) / 2;
		float rectEndX = mWidth - mSeekBarHeight / 2 - mMargin;
		canvas.drawRect(rectBeginX, mSeekTop, rectEndX, mSeekTop + mSeekBarHeight, paint);

		RectF rightRect = new RectF(mWidth - mSeekBarHeight - mMargin, mSeekTop, mWidth - mMargin, mSeekBarHeight + mSeekTop);
		canvas.drawArc(rightRect, 270, 180, true, paint);
	}
	
	/**
	 * Negative progress becomes 0. The thumb x is progress / max * track width plus the left
	 * margin, so 50 of 100 on a 480px track with a 10px margin gives 250.
	 */
	public void setProgress(float progress) {
		float thumbX = 0;
		if (progress < 0) {
			progress = 0;
		}
		m_curPos = progress;
		thumbX = progress / max * getSeekBarWidth();
		// With DVR mode off, the thumb shifts left by half its width so that its centre marks the
		// position, but never past the track start.
		if (!mBDVR && progress != 0) {
			thumbX -= thumbWidth() / 2;
			if (thumbX < 0)
				thumbX = 0;
		}

		// For example, 100 of 100 on a 480px track with a 40px thumb lands at 440.
		if (thumbX > getSeekBarWidth() - thumbWidth())//防止右边溢出
			thumbX = getSeekBarWidth() - thumbWidth();
		// from the track to the view: the track starts at the left margin, as for a touch
		thumbX += mMargin;

		mThumbRectF = new RectF(thumbX, mThumbTop, thumbX + thumbWidth(), thumbHeight() + mThumbTop);
		mThumbX = thumbX;
		invalidate();
	}
	
	public void setDVR(boolean flag){
		mBDVR = flag;
	}
	
	public float getProgress(){
		return m_curPos;
	}
	
	public void setCanTouch(boolean flag) {
		mCanTouch = flag;
	}
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) {
		// With touch disabled the event is still consumed, because true is returned below.
		if (mCanTouch) {
			float x = event.getX();
			if (x < 0)
				x = 0;
			if (x > mWidth)
				x = mWidth;
			// Progress comes from raw x over the full view width: x 250 of 500 with max 100 stores
			// 50.
			m_curPos = x / mWidth * max;

			switch(event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mSeekBarListener != null)
						mSeekBarListener.onStopTrackingTouch(this);
					setPressed(false);
					break;
				case MotionEvent.ACTION_DOWN:
					setPressed(true);
					if (mSeekBarListener != null) {
						mSeekBarListener.onStartTrackingTouch(this, x, mHeight);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The thumb's left edge follows the finger, kept between the left margin and
					// the point where its right edge meets the right margin.
					if (x <= mMargin)//防止左边溢出
						x = mMargin;
					else if (x > mWidth - mMargin - thumbWidth())//防止右边溢出
						x = mWidth - mMargin - thumbWidth();
					mThumbRectF = new RectF(x, mThumbTop, x + thumbWidth(), thumbHeight() + mThumbTop);
		  	 		mThumbX = x;
		   	    	invalidate();
		   	    	if (mSeekBarListener != null) {
		   	    		// The listener receives the clamped pixel x and the view height, not a
		   	    		// progress value.
		   	    		mSeekBarListener.onProgressChanged(this, x, mHeight);
		   	    	}
					break;
			}
		}
	
	    return true;
    }
	
	@Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
        super.onSizeChanged(w, h, oldw, oldh);
        
		mHeight = h;
		mWidth = w;

		// scale the thumb position to the new width
		int newOffset = (int)(mThumbX / (oldw - mMargin * 2) * (w - mMargin * 2));
		mThumbRectF = new RectF(newOffset, mThumbTop, newOffset + thumbWidth(), thumbHeight() + mThumbTop);
 	 	mThumbX = newOffset;

 	 	// The thumb is then placed again from the stored progress on the new width.
 	 	setProgress(m_curPos);
 	 	invalidate();
	}


	public interface OnDVRSeekBarChangeListener {
		void onProgressChanged(DVRSeekBar seekBar, float x, float y);
		void onStartTrackingTouch(DVRSeekBar seekBar, float x, float y);
		void onStopTrackingTouch(DVRSeekBar seekBar);

	}
}
