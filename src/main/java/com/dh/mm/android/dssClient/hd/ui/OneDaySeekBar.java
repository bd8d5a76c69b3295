/*
 * Draws a one-day timeline: a band along the bottom of the view split into 24 labelled slots, a
 * coloured span for each ClipRect, and a thumb bitmap. Positions run from 0 to max and map
 * linearly onto the pixel width as x = pos / max * mWidth; setProgress turns a position into
 * pixels and onTouchEvent turns pixels back into a position. mWidth and mHeight stay at 0, or at
 * the thumb's height, until onSizeChanged runs, so setProgress before layout puts the thumb at x 0
 * and the next size change re-places it from the saved position. The listener receives pixel
 * coordinates, not positions.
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

public class OneDaySeekBar extends View{
	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	private Bitmap mThumb;
	/**
	 * Band height in pixels; the constructor recomputes it from the thumb as three fifths of the
	 * thumb's height, in integer steps.
	 */
	private int seekBarHeight = 10;
	private float mThumbTop = 0;
	private float mSeekTop = 0;
	private float mWidth = 0;
	private float mHeight = 0;
	/**
	 * Position at the right end of the bar; setMax replaces zero or negative values with 1, so the
	 * divisions in drawing and setProgress stay finite.
	 */
	private float max = 86399;
	private float mThumbX = 0;
	private ArrayList<ClipRect> mClipRects;
	private OnOneDaySeekBarChangeListener mSeekBarListener;
	private Rect mThumbRect;
	private RectF mThumbRectF;
	
	/**
	 * Last position set by setProgress or by a touch, in the units of max; a touch keeps it within
	 * 0..max, but setProgress only clamps it from below.
	 */
	private float m_curPos = 0;
	
	/**
	 * When false, setProgress moves any non-zero position half a thumb to the left, but no further
	 * left than x 0.
	 */
	private boolean mBDVR = true;
	
	/**
	 * When false, touches are swallowed without moving the thumb or calling the listener.
	 */
	private boolean mCanTouch = true;
	
	private static final int BACK_COLOR = Color.rgb(92, 107, 137);
	private static final int FILL_COLOR = Color.rgb(79, 139, 255);
	private static final int TEXT_COLOR = Color.rgb(195, 200, 212);
	private static final int LINE_COLOR = Color.rgb(143, 160, 194);
	

	public OneDaySeekBar(Context context) {
		super(context);
	}
	
	public OneDaySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		int resId = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0); 
		mThumb = BitmapFactory.decodeResource(getResources(), resId);
		float height = thumbHeight();
		if(height > 0)
		{
			// The cast applies before the division, so a 42 px thumb gives 42 / 5 = 8, then 8 * 3
			// = 24 px.
			seekBarHeight = (int)height/5 * 3;
			// Until onSizeChanged supplies the real height, the view's height is taken to be the
			// thumb's.
			mHeight = height;
		}
	}
	
	public void setOnSeekBarChangeListener(OnOneDaySeekBarChangeListener listener) {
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
		// The band sits at the bottom: its top is the height minus the band height, while the
		// thumb is drawn from y 0.
		mSeekTop = mHeight - seekBarHeight;
		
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
		// Resetting the progress also moves the thumb back to x 0.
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
			// Each clip maps linearly: with a width of 500 and max 1000, a clip from 200 to 400
			// fills x 100 to 200.
			float left = getSeekBarWidth() * mClipRects.get(i).start / max;
			float right = getSeekBarWidth() * mClipRects.get(i).end / max;
			
			RectF rect = new RectF(left, (float) (mSeekTop + 0.5), right, (float) (seekBarHeight + mSeekTop - 0.5));
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);//设置填充样式set the filling style
			paint.setColor(FILL_COLOR);
			canvas.drawRect(rect, paint);
		}
	}
	
	private void drawTime(Canvas canvas)
	{
		// 24 equal slots; the loop below draws 25 dividers so that both ends get a line.
		float space = mWidth / 24;
		int textSize = (int)(mHeight / 4);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true); //设置画笔为抗锯齿  
		paint.setColor(TEXT_COLOR);    //设置画笔颜色  
		paint.setStrokeWidth(1.0f); //线宽  
		paint.setStyle(Paint.Style.STROKE);
		for(int index = 0; index <= 24; index++){
			canvas.drawLine(space*index, mSeekTop, space*index, mHeight, paint);
		}
		
		paint.setColor(LINE_COLOR);
		// Border lines along the band's top and along the view's bottom edge.
		canvas.drawLine(0, mSeekTop, mWidth, mSeekTop, paint);
		canvas.drawLine(0, mHeight, mWidth, mHeight, paint);
		
		paint.setStyle(Paint.Style.FILL_AND_STROKE);//设置填充样式set the filling style
		paint.setColor(TEXT_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		for(int index = 0; index < 24; index++){
			String timeTxt = String.valueOf(index);
			float x = space / 2 + index * space;
			// Each label is centred in its slot. Its baseline is raised above the bottom by half
			// the gap between three fifths of the height and the text size: with mHeight 50 and
			// text size 12 it is 50 - (30 - 12) / 2 = 41.
			canvas.drawText(timeTxt, (int)(x), mHeight - (mHeight/5.0f*3.0f - textSize)/2.0f, paint);
		}
	}
	
	private void drawBack(Canvas canvas)
	{
		RectF rect = new RectF(0, mSeekTop, mWidth, mHeight);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);//设置填充样式set the filling style
		paint.setColor(BACK_COLOR);
		canvas.drawRect(rect, paint);
	}
	
	public void setProgress(float pos)
	{
		if(pos < 0)
		{
			pos = 0;
		}
		float x;
		m_curPos = pos;
		// pos = max / 2 lands at the middle of the width; a position past max is caught just
		// below.
		x = pos / max * this.getSeekBarWidth();
		if(!mBDVR && pos != 0)
		{
			// thumbWidth()/2 is integer division, so a 15 px thumb shifts the thumb by 7 px.
			x = x-thumbWidth()/2;
			if(x < 0) x = 0;
		}
		if(x > this.getSeekBarWidth())
		{
			x = this.getSeekBarWidth();
		}
		
		// The thumb rectangle is centred on x, so at either end half of it lies outside the bar.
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
		// Returning true still consumes the gesture while touch is disabled.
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
	    
		// Every action, down and up included, updates the position, but the thumb itself moves
		// only on ACTION_MOVE. With mWidth 480 and max 86399, a touch at x 240 gives 43199.5.
		m_curPos = x / mWidth * max;
		
	    switch(event.getAction()){
	    case MotionEvent.ACTION_DOWN:
	    	{
	    		setPressed(true);
	    		if (mSeekBarListener != null){
	    			// The listener gets the pixel x and the view height; the matching position is
	    			// held by getProgress.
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
				mThumbRectF = new RectF(x-thumbWidth()/2, mThumbTop, thumbWidth()/2+x, thumbHeight()+mThumbTop);
				
				mThumbX = x;
				invalidate();
				
				if (mSeekBarListener != null){
					mSeekBarListener.onProgressChanged(this, x, mHeight);
				}
	    		
	    	}break;
	    default:break;
	    }
	    // Returning true keeps the rest of the gesture coming to this view.
	    return true;
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = h;
		// One pixel short of the view, so the right-hand divider at x = mWidth falls inside it.
		mWidth = w - 1;
		int newX = (int) (mThumbX / oldw * w);
		mThumbRectF = new RectF(newX, mThumbTop, thumbWidth()+newX, thumbHeight()+mThumbTop);
		mThumbX = newX;
		// setProgress rebuilds the thumb from the stored position at the new width and replaces
		// the rescaled rectangle above, so the thumb keeps its position rather than its pixel
		// offset.
		setProgress(m_curPos);
		invalidate();
	}
	
	/**
	 * Touch callbacks: start on down, a change on each move, stop on up or cancel; x is the
	 * clamped pixel within 0..mWidth and y is the view height.
	 */
	public interface OnOneDaySeekBarChangeListener{
		
		public void onProgressChanged(OneDaySeekBar seekBar, float x, float y);
		
		public void onStartTrackingTouch(OneDaySeekBar seekBar, float x, float y);
		
		public void onStopTrackingTouch(OneDaySeekBar seekBar);
	}
}
