/*
 * Turns a horizontal swipe that starts and ends on the same row into showing that row's delete
 * icon. A down hides every visible row's icon and remembers the row, its adapter item and the
 * starting x. The up compares rows and distance, then either shows the icon and consumes the event
 * or hands the event to ListView. mIsDeleteShow links consecutive swipes: it is set when an icon
 * is shown and cleared by the next qualifying swipe, by a short tap, or by an up on another row or
 * outside any row.
 */
package com.dh.mm.android.dssClient.hd.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dh.mm.android.dssClient.hd.ListElement;
import com.dh.mm.android.dssClient.hd.R;

/*
 * List view that shows an item's delete icon after a horizontal swipe on it.
 */
public class TouchListView extends ListView {

	private Context mContext;
	private float startX;
	private float endX;
	private int mOffsetX = -1;
	private int mOffsetY = -1;
	private int mStartPosition = -1;
	private int mEndPosition = -1;
	private boolean mIsDeleteShow = false;
	private ListElement mListElement = null;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records the list's on-screen top-left once, the first time a touch is intercepted.
		if (mOffsetX == -1 || mOffsetY == -1) {
			Rect rect = new Rect();
			getGlobalVisibleRect(rect);
			mOffsetX = rect.left;
			mOffsetY = rect.top;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearDeleteIcon();
			/* detect where starting point on */

			int x = (int) ev.getX();
			int y = (int) ev.getY();

			int position = pointToPosition(x, y);

			if (position == INVALID_POSITION) {
				// No row is under the finger, so the up that follows cannot count as a swipe.
				mStartPosition = -1;
				return super.onTouchEvent(ev);
			}

			mStartPosition = position;
			// The adapter's items must be ListElement, or this cast fails.
			mListElement = (ListElement) this.getAdapter().getItem(position);
			startX = ev.getX();

			break;
		case MotionEvent.ACTION_UP: {

			// This is null only if no down has yet landed on a row.
			if (mListElement == null)
				break;

			/* real item touch finished */

			endX = (int) ev.getX();

			int endY = (int) ev.getY();

			mEndPosition = this.pointToPosition((int) endX, endY);

			if (mEndPosition == INVALID_POSITION) {
				mEndPosition = -1;
				mIsDeleteShow = false;
				break;
			}

			if (mStartPosition != -1 && mEndPosition != -1
					&& mStartPosition == mEndPosition) {
				// More than 30 px sideways counts as a swipe; 30 px or less is treated as a tap
				// and passed on.
				if (Math.abs(startX - endX) > 30) {

					/* there was a "move occurred" */

					if (mIsDeleteShow) {
						mIsDeleteShow = false;
						return true;
					}

					// Level-0 items and the item titled with the single_favorite string get no
					// icon, and their up goes to ListView.
					if (mListElement.getLevel() != 0
							&& !mContext.getString(R.string.single_favorite)
									.equals(mListElement.getOutlineTitle())) {
						// Child views cover only the visible rows, so the position is offset by
						// the first visible one: row 12 with row 10 at the top is child 2.
						ViewGroup layout = (ViewGroup) this
								.getChildAt(mStartPosition
										- getFirstVisiblePosition());
						layout = (ViewGroup) layout.getChildAt(0);
						// Each row must be a ViewGroup whose first child holds the delete
						// ImageView as its fourth child.
						ImageView imageView = (ImageView) layout.getChildAt(3);
						if (imageView.getVisibility() == View.GONE) {
							imageView.setVisibility(View.VISIBLE);
							mIsDeleteShow = true;
						}
					} else {
						break;
					}
					return true;
				} else {
					mIsDeleteShow = false;
				}
			} else {
				mIsDeleteShow = false;
				return super.onTouchEvent(ev);
			}
			break;
		}
		}
		return super.onTouchEvent(ev);
	}

	private void clearDeleteIcon() {
		int begin = getFirstVisiblePosition();
		int end = getLastVisiblePosition();
		// Visits each visible row, end - begin + 1 of them, assuming the same row layout as the
		// swipe handling does.
		for (int i = 0; i <= end - begin; i++) {
			ViewGroup layout = (ViewGroup) this.getChildAt(i);
			layout = (ViewGroup) layout.getChildAt(0);
			ImageView imageView = (ImageView) layout.getChildAt(3);
			imageView.setVisibility(View.GONE);
		}
	}
}
