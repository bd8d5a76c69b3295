/*
 * A ListView whose leaf rows can be long-pressed and dragged out as a floating image. Each
 * ACTION_DOWN passes through onInterceptTouchEvent, which records the list's screen offset on the
 * first touch and installs a long-click listener bound to that touch point. The long press
 * snapshots the row into a bitmap shown in a PopupWindow. While mDragImageView is set,
 * onTouchEvent moves the popup with the finger and reports positions to the DragListener;
 * ACTION_UP closes it and reports the dragged element.
 */
package com.dh.mm.android.dssClient.hd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dh.mm.android.dssClient.hd.ListElement;

public class DragListView extends ListView {
	private ImageView mDragImageView;
	/**
	 * Screen position of the list's top-left corner; -1 means it has not yet been read.
	 */
	private int mOffsetX=-1;
	private int mOffsetY=-1;
	private int mTopX;
	private int mTopY;
	private DragListener mListener;
	private ListElement mElement;
	private PopupWindow mPopupWindow;
	private boolean mCanMove = true;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDragLiserner(DragListener dragListener) {
		mListener = dragListener;
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// This is read only once, so later touches keep the first offset.
			if (mOffsetX == -1 || mOffsetY == -1) {
				Rect rect  = new Rect();
				getGlobalVisibleRect(rect);
				mOffsetX = rect.left;  
				mOffsetY = rect.top;  
			}
			// Each press installs a fresh long-click listener that replaces the previous one.
			flag = setOnItemLongClickListener(ev);
		} else {
			flag = super.onInterceptTouchEvent(ev);
		}
		
		return flag;
    }
	
	public boolean setOnItemLongClickListener(final MotionEvent ev){
		// The point is read now, in this list's coordinates: the framework reuses the event once
		// its dispatch ends, long before the long press fires.
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		OnItemLongClickListener onLongClick=new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
		        int itemPosition = pointToPosition(x, y);
		        if (itemPosition != AdapterView.INVALID_POSITION)
		        {
		        	ListElement el = (ListElement)parent.getItemAtPosition(position);
		        	// Only rows without children can be dragged.
		        	if (!el.isMhasChild())
		        	{
		        		mElement = el;
		        		ViewGroup itemView = (ViewGroup)getChildAt(itemPosition - getFirstVisiblePosition());
		        		itemView = (ViewGroup)itemView.getChildAt(0);
		                		        		
		        		// The cache is dropped first, so the snapshot shows the row as it is now,
		        		// and it is rebuilt with a transparent background.
		        		itemView.destroyDrawingCache();
		        		itemView.setDrawingCacheEnabled(true);
		        		itemView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		        		
		        		View child = itemView.getChildAt(0);
		        		
		        		Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache(true));
		        		startDrag(bm, getChildAt(itemPosition - getFirstVisiblePosition()), child, x, y);
		        	}
		        }

				return false;
			}
			
		};
		
		setOnItemLongClickListener(onLongClick);
		return super.onInterceptTouchEvent(ev);
	}

	@Override  
    public boolean onTouchEvent(MotionEvent ev) {
		if (mDragImageView != null)
		{
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_UP:
					stopDrag();
					return true;
				// Moves fall through the empty down case to the mCanMove check, which consumes
				// them during a drag so the list does not scroll.
				case MotionEvent.ACTION_MOVE:
					onDrag(x, y);
				case MotionEvent.ACTION_DOWN:
			}
		}
		if(!mCanMove){
			return true;
		}
		
		return super.onTouchEvent(ev);
    }

	private void startDrag(Bitmap bm, View v, View firstView, int x, int y)
	{
		// Closes any drag still showing before this one starts.
		stopDrag();
		
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bm);
		
		iv.setBackgroundColor(Color.TRANSPARENT);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.CENTER);

		mDragImageView = iv;
		
		mPopupWindow=new PopupWindow(iv,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		Rect rect=new Rect();
		v.getGlobalVisibleRect(rect);

		mPopupWindow.showAtLocation(this,Gravity.LEFT|Gravity.TOP,rect.left,rect.top-10);
		
		firstView.getGlobalVisibleRect(rect);
		// The popup's offset from the touch point: with x at 120 and a first child at screen left
		// 40, mTopX is 90, so a move to x 200 puts the popup at 110.
		mTopX = x - rect.left + 10;  
        mTopY = y - rect.top + 10; 
        
        mCanMove = false;
	}
	
	private void stopDrag()
	{
		if (mDragImageView != null)
		{
			// The listener hears of a drag's end only when one was showing; scrolling is enabled
			// again either way.
			mDragImageView = null;
			mPopupWindow.dismiss();
			mPopupWindow = null;
			if (mListener != null)
			{
				mListener.OnStopDrag(mElement);
			}
		}
        mCanMove = true;
	}
	
	private void onDrag(int x, int y)
	{
        if(mDragImageView != null)
        {
            int moveX = x - mTopX; 
            int moveY = y - mTopY; 
            // A width and height of -1 keep the popup's size, so only its position changes.
            mPopupWindow.update(moveX,moveY,-1,-1);
            if (mListener != null)
            {
            	// The listener gets list-relative x and y together with the list's screen offset.
            	mListener.OnDraging(x, y, mOffsetX, mOffsetY);
            }
        }
	}
	
	public interface DragListener
	{
		public void OnDraging(int x, int y, int offsetX, int offsetY);
		public void OnStopDrag(ListElement element);
	}
}
