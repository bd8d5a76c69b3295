/*
 * Shows one image file at a time from a list of paths passed as arguments, with a date taken from
 * the file name and a size in kilobytes under it. A horizontal fling moves mPosition one step
 * forward or back. Each step loads a downsampled bitmap into the ImageSwitcher through
 * switcherGetView, refreshes both labels and reports the new index and path to the host activity,
 * which must implement PhotoChangedListener. As a DeletePhotoListener it also drops deleted paths,
 * finds the shown photo again and redraws it through a posted Runnable. onCreateView must run
 * before any fling or deletion, because it reads the arguments and creates the views both of those
 * use.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PhotoScanFragment extends Fragment implements ViewSwitcher.ViewFactory,DeletePhotoListener {

	private ImageSwitcher mSwitcher;
	/**
	 * Replaced in onCreateView by the list from the arguments, and set to null in onDestroyView.
	 */
	private ArrayList<String> mFilePathList = new ArrayList<String>();
	private TextView mPhotoDate, mPhotoSize;
	/**
	 * Index of the shown photo; the fling bounds checks and the clamping in onDeletePhoto keep it
	 * within 0 to size-1 while the list is not empty.
	 */
	private int  mPosition;
	/**
	 * Set on every load, even one whose decode fails; onDeletePhoto uses it to find the shown
	 * photo after removals.
	 */
	private String mShownPath;
	private Bitmap mBitmapS;
	/**
	 * Minimum horizontal travel in pixels and minimum horizontal speed, in pixels per second as
	 * GestureDetector reports it, for a fling to change the photo.
	 */
	private static final int FLING_MIN_DISTANCE = 40, FLING_MIN_VELOCITY = 100;
	private PhotoChangedListener mPhotoChangedListener;
	/**
	 * Runs the redraw that onDeletePhoto posts; its pending callbacks are cleared in onDestroyView
	 * so none runs after the views are set to null.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Called after each fling step and after a deletion that leaves photos, with the new index and
	 * its path.
	 */
	public interface PhotoChangedListener{
		public void onPositionChanged(int position, String path);
	}
	/**
	 * The list and start index are read back in onCreateView under the same two keys.
	 */
	public static PhotoScanFragment newInstance(ArrayList<String> filePath, int position) {
		PhotoScanFragment f = new PhotoScanFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();

		args.putStringArrayList("imagePath", filePath);
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement PhotoChangedListener.
		mPhotoChangedListener = (PhotoChangedListener) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFilePathList = getArguments().getStringArrayList("imagePath");
		mPosition = getArguments().getInt("position");
		View v = inflater.inflate(R.layout.photo, container, false);
		mSwitcher = (ImageSwitcher) v.findViewById(R.id.switcher);
		// The factory must be set before the first setImageDrawable, because the switcher builds
		// the views it alternates between through makeView.
		mSwitcher.setFactory(this);
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out));
		GestureListener gestureListener = new GestureListener();
		GestureDetectorClass gestureDetector = new GestureDetectorClass(
				getActivity(), gestureListener);
		mSwitcher.setOnTouchListener(gestureDetector);

		// The detector returns false for the down event, so the view's own touch handling must
		// claim the gesture; a long-clickable view does, and the move and up events that make up a
		// fling then still reach the detector.
		mSwitcher.setLongClickable(true);
		switcherGetView(mPosition);
		mPhotoDate = (TextView) v.findViewById(R.id.photo_date);
		mPhotoDate.setText(getDate(mPosition));
		mPhotoSize = (TextView) v.findViewById(R.id.photo_size);
		mPhotoSize.setText(getSize(mPosition));
		return v;
	}

	@Override
	public void onDestroyView() {
		mSwitcher = null;
		mBitmapS = null;
		mFilePathList = null;
		mPhotoChangedListener = null;
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void switcherGetView(int position) {
		// The inner catch ignores OutOfMemoryError and leaves the previous image shown. The outer
		// catch, for example of a bad index, blanks the switcher.
		try {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode is at about a tenth of each side. If either sampled side is
				// under 300, the file is decoded again with inSampleSize set to sampledWidth / 30;
				// for example, 250 gives 8. A result of 1 or less decodes at full size.
				options.inSampleSize = 10;
				mShownPath = mFilePathList.get(position);
				Bitmap bitmap = BitmapFactory.decodeFile(
						mFilePathList.get(position), options);
				// decodeFile returns null when the file cannot be decoded; the switcher then keeps
				// the previous image.
				if (null != bitmap) {
					int sampledWidth = bitmap.getWidth();
					int sampledHeight = bitmap.getHeight();

					if (sampledWidth < 300 || sampledHeight < 300) {
						// Frees the first small bitmap before the second decode replaces it.
						bitmap.recycle();
						options.inSampleSize = sampledWidth / 30;
						mBitmapS = BitmapFactory.decodeFile(
								mFilePathList.get(position), options);
					} else
						mBitmapS = bitmap;
					BitmapDrawable drawable = new BitmapDrawable(getActivity()
							.getResources(), mBitmapS);
					mSwitcher.setImageDrawable(drawable);
				}
			} catch (OutOfMemoryError e) {
			}
		} catch (Exception e) {
			mSwitcher.setImageDrawable(null);
			e.printStackTrace();
		}
	}

	private String getDate(int position) {
		// The file name must start with 14 digits in yyyyMMddHHmmss form. For example,
		// 20130102030405.jpg gives 2013-01-02 03:04:05. A shorter name throws
		// StringIndexOutOfBoundsException. The name is cut from the path first, so a dot in a
		// folder name does not count.
		String[] pathParts = mFilePathList.get(position).split("\\/");
		String fileName = pathParts[pathParts.length - 1];
		String[] nameParts = fileName.split("\\.");
		String str = nameParts[0].substring(0, 14);

		StringBuffer sb = new StringBuffer();
		sb.append(str.substring(0, 4) + "-");
		sb.append(str.substring(4, 6) + "-");
		sb.append(str.substring(6, 8));
		sb.append(" " + str.substring(8, 10) + ":");
		sb.append(str.substring(10, 12) + ":");
		sb.append(str.substring(12, 14));
		return sb.toString();// yyyy-MM-dd HH:mm:ss
	}

	/**
	 * Returns null if the file cannot be opened or read; setText(null) then shows an empty label.
	 */
	private String getSize(int position) {
		String size = null;
		try {

			File f = new File(mFilePathList.get(position));
			FileInputStream fis = new FileInputStream(f);

			DecimalFormat df = new DecimalFormat("#.##");
			// The byte count from available() on a fresh stream, divided by 1024 and formatted
			// with at most two decimals and no trailing zeros. For example, 153600 bytes gives
			// "150k" and 1536 gives "1.5k".
			double s = (double) fis.available() / 1024;
			fis.close();
			size = df.format(s) + "k";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
	}
	@Override
	public View makeView() {
		ImageView i = new ImageView(getActivity());

		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}
	/**
	 * Lets the detector be attached with setOnTouchListener; its result tells the view whether the
	 * event was consumed.
	 */
	private class GestureDetectorClass extends GestureDetector implements
			View.OnTouchListener {

		public GestureDetectorClass(Context context,
				GestureDetector.OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return onTouchEvent(event);
		}

	}

	/**
	 * Only onFling acts; every other callback does nothing or returns false.
	 */
	private class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				final float velocityX, final float velocityY) {
			if (mFilePathList.size() > 0) {

			// A right-to-left fling goes to the next photo, a left-to-right one to the previous.
			// For example, a start at x 300, an end at x 200 and a velocity of -800 give 100 > 40
			// and 800 > 100, so the next photo shows. At either end of the list the fling does
			// nothing.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				if (mPosition != mFilePathList.size() - 1) {
					mPosition++;
					switcherGetView(mPosition);
					mPhotoDate.setText(getDate(mPosition));
					mPhotoSize.setText(getSize(mPosition));
					if (mPhotoChangedListener != null)
						mPhotoChangedListener.onPositionChanged(mPosition,
								mFilePathList.get(mPosition));
				}

			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				if (mPosition != 0) {
					mPosition--;
					switcherGetView(mPosition);
					mPhotoDate.setText(getDate(mPosition));
					mPhotoSize.setText(getSize(mPosition));
					if (mPhotoChangedListener != null)
						mPhotoChangedListener.onPositionChanged(mPosition,
								mFilePathList.get(mPosition));
				}

			}
			}
			return false;
		}

	}

	@Override
	public void onDeletePhoto(ArrayList<String> deleteList) {
		Log.d("as", "delete photo");

		// removeAll drops every occurrence of each deleted path.
		mFilePathList.removeAll(deleteList);
		// Deleted photos before the shown one shift it: find it again.
		if (mFilePathList.contains(mShownPath)) {
			mPosition = mFilePathList.indexOf(mShownPath);
		}
		// If the shown photo was deleted, mPosition keeps its old index, which now holds the
		// following photo, and is clamped at the end. For example, with [a,b,c,d] showing c at 2,
		// deleting c shows d at 2, and deleting c and d shows b at 1. An empty list sets 0 and
		// redraws nothing, so the old image and labels stay.
		if (mFilePathList.size() <= 0) {
			mPosition = 0;
		} else {
			if (mPosition > (mFilePathList.size() - 1))
				mPosition = mFilePathList.size() - 1;
			if(mPhotoChangedListener!=null)
				mPhotoChangedListener.onPositionChanged(mPosition, mFilePathList.get(mPosition));
			// The redraw is posted, so it runs after this callback returns, on the handler's
			// thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					switcherGetView(mPosition);
					mPhotoDate.setText(getDate(mPosition));
					mPhotoSize.setText(getSize(mPosition));
				}
			});

		}
		
	}
}
