/*
 * Draws a one-hour timeline: a thin band centred on the thumb's middle, six sections labelled 0,
 * 10, up to 60 above the band, a coloured span for each ClipRect, and a thumb bitmap. A position
 * from 0 to max maps onto the width as x = pos / max * mWidth; setProgress converts positions to
 * pixels, and touches convert pixels back and report pixel coordinates to the listener. Sizes stay
 * at 0, or at the thumb's height, until onSizeChanged runs and re-places the thumb from the stored
 * position.
 */
package com.dh.mm.android.dssClient.hd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class OneHourSeekBar extends View{
	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	private Bitmap mThumb;
	/**
	 * Band height; a quarter of the thumb's height when there is a thumb. It is a float, so
	 * centring the band divides it without rounding.
	 */
	private float seekBarHeight = 10;
	private float mThumbTop = 0;
	private float mSeekTop = 0;
	private float mWidth = 0;
	private float mHeight = 0;
	/**
	 * Position at the right end; setMax replaces values at or below zero with 1.
	 */
	private float max = 3599;
	private float mThumbX = 0;
	private ArrayList<ClipRect> mClipRects;
	private OnOneHourSeekBarChangeListener mSeekBarListener;
	private Rect mThumbRect;
	private RectF mThumbRectF;
	
	/**
	 * Position in the units of max; setProgress only clamps it from below, while a touch keeps it
	 * within 0..max.
	 */
	private float m_curPos = 0;
	
	/**
	 * When false, non-zero positions put the thumb half its width further left, but no further
	 * left than x 0.
	 */
	private boolean mBDVR = true;
	
	private boolean mCanTouch = true;
	
	private static final int BACK_COLOR = Color.rgb(92, 107, 137);
	private static final int FILL_COLOR = Color.rgb(255, 199, 21);
	private static final int TEXT_COLOR = Color.rgb(195, 200, 212);
	private static final int LINE_COLOR = Color.rgb(143, 160, 194);
	
	public OneHourSeekBar(Context context) {
		super(context);
	}
	
	public OneHourSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		int resId = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0); 
		mThumb = BitmapFactory.decodeResource(getResources(), resId);
		float height = thumbHeight();
		if(height > 0)
		{
			// A 40 px thumb gives a 10 px band.
			seekBarHeight = height / 4;
			mHeight = height;
		}
	}
	
	public void setOnSeekBarChangeListener(OnOneHourSeekBarChangeListener listener) {
		mSeekBarListener = listener;
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
		if(this.max <= 0) this.max = 1;
	}

	public ArrayList<ClipRect> getClipRects() {
		return mClipRects;
	}

	public void setClipRects(ArrayList<ClipRect> clipRects) {
		mClipRects = clipRects;
	}

	public float getSeekBarWidth() {
		return mWidth;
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
		mThumbTop = 0;
		// The band is centred on the thumb's vertical middle, or the view's without a thumb. With a
		// 40 px thumb and a 10 px band, the top is at 20 - 5 = 15.
		mSeekTop = (mThumb != null ? mThumb.getHeight()/2 : mHeight/2) - seekBarHeight/2;
		
		drawBack(canvas);
        drawFill(canvas);
		drawTime(canvas);
	    if (mThumb != null) {
	    	if(mThumbRect == null)
	    	{
	    		mThumbRect = new Rect(0, 0, mThumb.getWidth(), mThumb.getHeight());
	    		// setProgress or a size change may have placed the thumb already
	    		if(mThumbRectF == null)
	    			mThumbRectF = new RectF(0, mThumbTop, mThumb.getWidth(), mThumb.getHeight()+mThumbTop);
	    	}
	    	canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
	    }
	}
	
	public void clear()
	{
		mClipRects = null;
		// Also moves the thumb back to x 0.
		setProgress(0);
		invalidate();
	}
	
	private void drawFill(Canvas canvas)
	{
		if(mClipRects == null || mClipRects.size() <= 0)
		{
			return;
		}
		
		for(int i = 0; i < mClipRects.size(); i++)
		{
			// With width 600 and max 3599, a clip from 0 to 1800 ends near x 300.
			float left = getSeekBarWidth() * mClipRects.get(i).start / max;
			float right = getSeekBarWidth() * mClipRects.get(i).end / max;
			
			// A third of the band is left empty at the top and at the bottom, so a 10 px band is
			// filled from 3.33 to 6.67 px below its top.
			float offset = seekBarHeight/3;
			RectF rect = new RectF(left, mSeekTop+offset, right, seekBarHeight + mSeekTop - offset);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);//设置填充样式set the filling style
			paint.setColor(FILL_COLOR);
			canvas.drawRect(rect, paint);
		}
	}
	
	private void drawTime(Canvas canvas)
	{
		// Six sections need seven labels, one at each boundary.
		float space = mWidth / 6;
		int textSize = (int)(mHeight / 3);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);//设置填充样式set the filling style
		paint.setColor(TEXT_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		for(int index = 0; index <= 6; index++){
			String timeTxt = String.valueOf(index*10);
			float x = space*index;
			// Labels are centre-aligned, so the first and last are moved 10 px inward to stay
			// inside the view.
			if(index == 0) x = 0 + space*index+10;
			if(index == 6) x = 0 + space*index-10;
			// The baseline is the band's top, so the labels stand just above the band.
			canvas.drawText(timeTxt, (int)(x), mSeekTop, paint);
		}
	}
	
	private void drawBack(Canvas canvas)
	{
		// The background covers only the band, not the space below it.
		RectF rect = new RectF(0, mSeekTop, mWidth, seekBarHeight + mSeekTop);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);//设置填充样式set the filling style
		paint.setColor(BACK_COLOR);
		canvas.drawRect(rect, paint);
		
		paint.setColor(LINE_COLOR);
		// Border lines along the band's upper and lower edges.
		canvas.drawLine(0, mSeekTop, mWidth, mSeekTop, paint);
		canvas.drawLine(0, mSeekTop+seekBarHeight, mWidth, mSeekTop+seekBarHeight, paint);
	}
	
	public void setProgress(float pos)
	{
		if(pos < 0)
		{
			pos = 0;
		}
		float x;
		m_curPos = pos;
		x = pos / max * this.getSeekBarWidth();
		// Example: with a 20 px thumb and mBDVR false, a thumb at x 100 moves to x 90.
		if(!mBDVR && pos != 0)
		{
			x = x-thumbWidth()/2;
			if(x < 0) x = 0;
		}
		// A position past max would put x beyond the width, so the thumb stops at the right end
		// instead.
		if(x > this.getSeekBarWidth())
		{
			x = this.getSeekBarWidth();
		}
		
		// Centred on x, so at either end half the thumb hangs past the bar.
		mThumbRectF = new RectF(x-thumbWidth()/2, mThumbTop, thumbWidth()/2+x, thumbHeight()+mThumbTop);
		mThumbX = x;
		invalidate();
	}
	
	public void setDVR(boolean bDVR)
	{
		mBDVR = bDVR;
	}
	
	public float getProgress()
	{
		return m_curPos;
	}
	
	public void setCanTouch(boolean canTouch)
	{
		mCanTouch = canTouch;
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event)
	{
		// While touch is disabled, the event is swallowed with no position change and no listener
		// call.
		if(!mCanTouch)
		{
			return true;
		}
		
		float x = event.getX();
	    if(x < 0)
	    {
	    	x = 0;
	    }
	    if(x > mWidth)
	    {
	    	x = mWidth;
	    }
	    
		// Updated on every action; with mWidth 300 and the default max, a touch at x 150 gives
		// 1799.5.
		m_curPos = x / mWidth * max;
		
	    switch(event.getAction()){
	    case MotionEvent.ACTION_DOWN:
	    	{
	    		setPressed(true);
	    		if (mSeekBarListener != null){
	    			mSeekBarListener.onStartTrackingTouch(this, x, mHeight);
	    		}
	    	}break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	{
	    		if (mSeekBarListener != null){
					mSeekBarListener.onStopTrackingTouch(this);
				}
	    		setPressed(false);
	    	}break;
	    case MotionEvent.ACTION_MOVE:
	    	{
	    		if (x <= 0) x = 0;
				else if (x > mWidth) x = mWidth;
				// Only moves redraw the thumb; a down on its own leaves the thumb where it was.
				mThumbRectF = new RectF(x-thumbWidth()/2, mThumbTop, thumbWidth()/2+x, thumbHeight()+mThumbTop);
				
				mThumbX = x;
				invalidate();
				
				if (mSeekBarListener != null){
					mSeekBarListener.onProgressChanged(this, x, mHeight);
				}
	    		
	    	}break;
	    default:break;
	    }
	    return true;
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = h;
		// Keeping the width one pixel short keeps the last label position and border ends at x =
		// mWidth inside the view.
		mWidth = w - 1;
		int newX = (int) (mThumbX / oldw * w);
		mThumbRectF = new RectF(newX, mThumbTop, thumbWidth()+newX, thumbHeight()+mThumbTop);
		mThumbX = newX;
		// Rebuilds the thumb from the stored position at the new width, overriding the rectangle
		// just set.
		setProgress(m_curPos);
		invalidate();
	}
	
	/**
	 * Touch callbacks; x is the clamped pixel and y is the view height.
	 */
	public interface OnOneHourSeekBarChangeListener{
		
		public void onProgressChanged(OneHourSeekBar seekBar, float x, float y);
		
		public void onStartTrackingTouch(OneHourSeekBar seekBar, float x, float y);
		
		public void onStopTrackingTouch(OneHourSeekBar seekBar);
	}
}
