/*
 * Lists the snapshot JPEG files and recorded .dav video files found under two fixed folders on
 * external storage, in two grids that the photo and video tabs switch between. Tapping an item
 * opens it in a fragment placed in the frame: a photo viewer for images, or a playback fragment
 * for videos. A long press starts a check mode shared by both grids, in which taps add paths to or
 * remove them from per-tab chosen lists, and the select-all, email and delete buttons act on those
 * lists. A background thread counts idle seconds and hides the floating menu button after five;
 * user interaction resets the count and fades the button back in. The activity registers itself as
 * the client manager's network listener on create and drops that registration in exit, before
 * moving to another screen or logging out.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the client's network event listener, though most of those callbacks have empty bodies
 * here, and as the listener for the fragments' snapshot, full-screen, playback-ready and
 * photo-position callbacks.
 */
public class LocalFileTabActivity extends Activity implements
		NetEventListener, FilePlayBackFragment.SnapShotListener,
		FilePlayBackFragment.FullScreenListener, FilePlayBackFragment.InitSuccessListener,
		PhotoScanFragment.PhotoChangedListener {
	/**
	 * Pixel size of the popup menu. initMenu places its buttons within these bounds, and the
	 * popup's vertical offset is also computed from MENU_WIDTH.
	 */
	private static final int MENU_WIDTH = 195;
	private static final int MENU_HEIGHT = 390;
	private View mRootView;
	private ImageView mMain;
	private View mMainBtnView;
	private ImageView mMainBtn;
	private PopupWindow mMainMenuWindow;
	private LinearLayout mLeftLayout;
	private LinearLayout mPhotoTab;
	private LinearLayout mVideoTab;
	private ImageView mSelectAll;
	private Fragment mCurrentFrament;
	private ProgressDialog mProgressDialog = null;
	private AlphaAnimation mShowAnimation;
	private AlphaAnimation mHideAnimation;
	/**
	 * 0 while the photo tab is active, 1 for the video tab. It picks the list and adapter that
	 * email and delete act on, and whether delete also removes a video's .jpg thumbnail.
	 */
	private int mType = 0;
	private String mDssVersion;
	/**
	 * The running thread reads this on every loop to check that it is still the current one.
	 * stopThread only clears the field, so an old thread ends on its next check instead of being
	 * joined.
	 */
	private volatile HideControlThread mHideThread;
	/**
	 * Idle seconds counted by HideControlThread. onUserInteraction, startThread and stopThread
	 * reset it to 0.
	 */
	private int mShowSecond = 0;
	/**
	 * True while multi-select is active. Both adapters draw check marks from it, and tab switches,
	 * back, email and delete each turn it off.
	 */
	private boolean mIsCheckMode = false;
	/**
	 * Lets the final back press run exit and logOut once, even if back is pressed again while
	 * logout is in progress.
	 */
	private boolean mCanClick = true;
	/**
	 * Cleared when a video is opened and set again by onInitSuccess, so taps on videos are ignored
	 * until the playback fragment reports that it is ready.
	 */
	private boolean mCanOpen = true;
	/**
	 * Set by the first back press outside check mode, so the next back press exits. Nothing resets
	 * it, so the prompt appears only once per activity.
	 */
	private boolean mIsLogout = false;
	/**
	 * Loop condition of HideControlThread. startThread sets it and stopThread clears it.
	 */
	private boolean mIsShow = true;
	/**
	 * Holds the photo viewer fragment while a photo is open and is null after a video is opened.
	 * Delete tells it which photos were removed.
	 */
	private DeletePhotoListener mDeletePhotoListener;
	private GridView mPhotoGrid;
	private ImageAdapter mImageAdapter;
	private VedioAdapter mVedioAdapter;
	private GridView mVedioGrid;
	/**
	 * Scratch field for the last decoded thumbnail, written by both adapters' getView.
	 */
	private Bitmap mBitmap;
	/**
	 * Decode options shared by both adapters. initVideo runs after initImages and replaces this
	 * object, so both grids decode with inSampleSize 2.
	 */
	private BitmapFactory.Options mOptions;
	private int mScreenHeight;
	private int mItemWidth;
	private int mItemHeight;
	private int mWidth;
	/**
	 * Path of the item open in the frame. Delete refuses any selection that contains it. Opening a
	 * photo clears mCurrentVideo and opening a video clears mCurrentPhoto.
	 */
	private String mCurrentVideo;
	private String mCurrentPhoto;
	/**
	 * Paths ticked in check mode, one list per tab. Entries are the same strings held in the path
	 * lists, so contains and remove match them by equality.
	 */
	private ArrayList<String> mImageChooseFileList;
	private ArrayList<String> mVedioChooseFileList;
	/**
	 * Photos are read from IMAGEPATH and videos from VIDEOPATH, which is a subfolder of it.
	 */
	private static final String IMAGEPATH = "/sdcard/snapshot/";
	private static final String VIDEOPATH = "/sdcard/snapshot/video/";
	/**
	 * Backing lists for the grids, in the order listFiles returned the files. Adapters and click
	 * listeners index into them by grid position, so they must stay in step with the adapters.
	 */
	private ArrayList<String> mImageFilePath = new ArrayList<String>();
	private ArrayList<String> mVedioFilePath = new ArrayList<String>();
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_file);
		// Registers for client events. exit and the disconnect dialog later set these listeners
		// back to null.
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		// initData has to run first: it sets the item sizes the adapters scale to and creates
		// mShowAnimation, which onUserInteraction uses.
		initData();
		initViewElement();
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}

	}

	@Override
	public void onUserInteraction() {
		// Any touch or key restarts the five-second idle count. When the button is hidden, fading
		// it back in also restarts the hide thread through mShowAnimation's onAnimationStart.
		mShowSecond = 0;
		if (mMainBtnView.getVisibility() == View.GONE) {
			mMainBtnView.setVisibility(View.VISIBLE);
			mMainBtnView.startAnimation(mShowAnimation);
		}
		super.onUserInteraction();
	}

	// 监听回退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in three stages: it leaves check mode, then asks for a second press,
		// then exits and logs out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean result = false;
			if (mIsCheckMode) {
				mIsCheckMode = false;
				mSelectAll.setSelected(false);
				mImageChooseFileList.clear();
				mImageAdapter.notifyDataSetChanged();
				mVedioChooseFileList.clear();
				mVedioAdapter.notifyDataSetInvalidated();
				result = true;
			} else if (!mIsLogout) {
				// 第一次点击时，提示再点一次
				Toast.makeText(getApplicationContext(),
						getString(R.string.conform_again), 2000).show();
				mIsLogout = true;
				result = true;
			} else {
				if (mCanClick) {
					mCanClick = false;
					// exit drops the listeners, popup and fragment before logOut starts the thread
					// that logs out and finishes the activity.
					exit();
					logOut();
				}
				result = true;
			}
			return result;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Lets the hide thread end on its next check and drops pending posts, so no hide or show
		// runnable touches views after destroy.
		stopThread();
		mHandler.removeCallbacksAndMessages(null);
		mPhotoGrid.setOnItemClickListener(null);
		mPhotoGrid.setOnItemLongClickListener(null);
		mVedioGrid.setOnItemClickListener(null);
		mVedioGrid.setOnItemLongClickListener(null);
		mBitmap = null;
		// With the path lists null, both adapters' getCount returns 0.
		mImageFilePath = null;
		mVedioFilePath = null;
		mImageChooseFileList = null;
		mVedioChooseFileList = null;
		mImageAdapter.mInflater = null;
		mVedioAdapter.mInflater = null;
		mDeletePhotoListener = null;
		mShowAnimation = null;
		mHideAnimation = null;
		super.onDestroy();
	}

	private void initData() {
		// The version string decides whether the playback menu button opens playback.
		mDssVersion = DSSInfo.getDssVersion();
		Display display = getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();
		getImageSize();
		// The fade-in starts the idle thread as soon as it begins, and the fade-out stops the
		// thread when it ends, so counting happens only while the button is visible.
		mShowAnimation = new AlphaAnimation(0, 1);
		mShowAnimation.setDuration(500);
		mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				startThread();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		mHideAnimation = new AlphaAnimation(1, 0);
		mHideAnimation.setDuration(500);
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stopThread();
			}
		});
	}

	private void initViewElement() {
		initTab();
		initImages();// images
		initVideo();// videos
		initMainBtn();// main buttons
	}

	private void initTab() {
		mLeftLayout = (LinearLayout) findViewById(R.id.localfile_left);
		mPhotoTab = (LinearLayout) findViewById(R.id.tab_photo);
		// The photo tab is selected by default, matching the initial mType of 0.
		mPhotoTab.setSelected(true);// default
		mPhotoTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mType = 0;
				mPhotoTab.setSelected(true);
				mVideoTab.setSelected(false);
				if (mIsCheckMode) {// 还原uncheck 状态
					mImageChooseFileList.clear();
					mImageAdapter.notifyDataSetChanged();
					mVedioChooseFileList.clear();
					mVedioAdapter.notifyDataSetChanged();
					mIsCheckMode = false;
					mSelectAll.setSelected(false);
				}
				mPhotoGrid.setVisibility(View.VISIBLE);
				mVedioGrid.setVisibility(View.GONE);
			}
		});
		mVideoTab = (LinearLayout) findViewById(R.id.tab_vedio);
		mVideoTab.setSelected(false);
		mVideoTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = 1;
				mPhotoTab.setSelected(false);
				mVideoTab.setSelected(true);
				if (mIsCheckMode) {// 还原uncheck 状态
					mImageChooseFileList.clear();
					mImageAdapter.notifyDataSetChanged();
					mVedioChooseFileList.clear();
					mVedioAdapter.notifyDataSetChanged();
					mIsCheckMode = false;
					mSelectAll.setSelected(false);
				}
				mPhotoGrid.setVisibility(View.GONE);
				mVedioGrid.setVisibility(View.VISIBLE);
			}
		});
		mSelectAll = (ImageView) findViewById(R.id.check_all);
		mSelectAll.setSelected(false);
		// Acts only in check mode, and only on the visible tab. It toggles between every path
		// chosen and none.
		mSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsCheckMode) {
					if (!mSelectAll.isSelected()) {
						mSelectAll.setSelected(true);
						if (mPhotoTab.isSelected()) {
							mImageChooseFileList.clear();
							// Copies each path into the chosen list, so removing a choice later
							// leaves the path list untouched.
							for (String path : mImageFilePath) {
								mImageChooseFileList.add(path);
							}
							mImageAdapter.notifyDataSetChanged();
						} else {// 视频的全选逻辑
							mVedioChooseFileList.clear();
							for (String path : mVedioFilePath) {
								mVedioChooseFileList.add(path);
							}
							mVedioAdapter.notifyDataSetChanged();
						}
					} else {
						mSelectAll.setSelected(false);
						if (mPhotoTab.isSelected()) {
							mImageChooseFileList.clear();
							mImageAdapter.notifyDataSetChanged();
						} else {
							mVedioChooseFileList.clear();
							mVedioAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		Button email = (Button) findViewById(R.id.localfile_email);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsCheckMode) {
					Toast.makeText(getApplicationContext(),
							R.string.local_file_chose_file, 2000).show();
				} else {
					// The tab type picks both the list to send and the adapter to refresh
					// afterwards.
					int type = mType;
					ArrayList<String> chooseFileList;
					BaseAdapter adapter;
					if (type == 0) {
						chooseFileList = mImageChooseFileList;
						adapter = mImageAdapter;
					} else {
						chooseFileList = mVedioChooseFileList;
						adapter = mVedioAdapter;
					}
					if (chooseFileList.size() > 0) {
						ArrayList<Uri> list = new ArrayList<Uri>();
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND_MULTIPLE);
						for (int i = 0; i < chooseFileList.size(); i++) {
							Uri uri = Uri.parse("file://"
									+ chooseFileList.get(i));
							list.add(uri);
						}
						emailIntent
								.putParcelableArrayListExtra(
										android.content.Intent.EXTRA_STREAM,
										list);
						// A generic binary type, so any app that accepts multiple streams can
						// appear in the chooser.
						emailIntent.setType("application/octet-stream");
						startActivity(Intent.createChooser(emailIntent,
								"Email:"));
						// Check mode ends as soon as the chooser is launched, and the selection is
						// cleared without waiting for a result.
						mIsCheckMode = false;
						mSelectAll.setSelected(false);
						chooseFileList.clear();
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.local_file_chose_file, 2000).show();
					}
				}
			}
		});
		Button delete = (Button) findViewById(R.id.localfile_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsCheckMode) {
					Toast.makeText(getApplicationContext(),
							R.string.local_file_chose_file, 2000).show();
				} else {
					int type = mType;
					ArrayList<String> filePath;
					final ArrayList<String> chooseFileList;
					final BaseAdapter adapter;
					if (type == 0) {
						chooseFileList = mImageChooseFileList;
						adapter = mImageAdapter;
						filePath = mImageFilePath;
					} else {
						chooseFileList = mVedioChooseFileList;
						adapter = mVedioAdapter;
						filePath = mVedioFilePath;
					}
					// An empty selection only shows a toast.
					if (chooseFileList.size() <= 0) {
						Toast.makeText(getApplicationContext(),
								R.string.local_file_chose_file, 2000).show();
						return;
					} else {
						// If the photo or video currently shown in the frame is among the chosen
						// items, the whole deletion is refused.
						if (type == 0) {
							if (mCurrentPhoto != null
									&& chooseFileList.contains(mCurrentPhoto)) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.local_file_can_not_delete),
										2000).show();
								return;
							}
						} else {
							if (mCurrentVideo != null
									&& chooseFileList.contains(mCurrentVideo)) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.local_file_can_not_delete),
										2000).show();
								return;
							}
						}
						new AlertDialog.Builder(LocalFileTabActivity.this)
								.setTitle(R.string.dahua)
								.setMessage(R.string.photo_delete_choose)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mProgressDialog = ProgressDialog
														.show(LocalFileTabActivity.this,
																getString(R.string.wait),
																getString(R.string.delete_file));
												mProgressDialog
														.setCancelable(false);
												// Deletion runs on a worker thread. For each chosen
												// path that still exists on disk, it removes the
												// first equal entry from the tab's path list and
												// then deletes the file. Paths already missing on
												// disk stay in the list. The grid and the photo
												// viewer read the lists on the UI thread, so the
												// lists shrink there.
												new Thread() {
													public void run() {
														for (int i = 0; i < chooseFileList
																.size(); i++) {
															final String chosen = chooseFileList
																	.get(i);
															File file = new File(chosen);
															if (file.exists()) {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Iterator<String> it = filePath
																				.iterator();
																		Object path;
																		while (it
																				.hasNext()) {
																			path = it
																					.next();
																			if (path.equals(chosen)) {
																				it.remove();
																				break;
																			}
																		}
																	}
																});
																file.delete();
																// mType is read when the file is deleted. For a
																// video, the thumbnail shares its base name, so
																// clip.dav maps to clip.jpg, and that file is
																// removed too if it exists.
																if (mType == 1) {
																	// 删除录像对应的截图
																	String snapPath = file
																			.getAbsolutePath();
																	snapPath = snapPath
																			.substring(
																					0,
																					snapPath.lastIndexOf("."))
																			+ ".jpg";
																	File videoSnap = new File(
																			snapPath);
																	if (videoSnap
																			.exists()) {
																		videoSnap
																				.delete();
																	}
																} else if (mDeletePhotoListener != null) {
																	// Copied into a final local so the posted runnable
																	// reaches the viewer. The viewer receives the whole
																	// chosen list, once for each photo deleted.
																	final DeletePhotoListener listener = mDeletePhotoListener;
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			listener.onDeletePhoto(chooseFileList);
																		}
																	});
																}
															}
														}
														// After the loop, the selection is cleared and the
														// grid redrawn on the UI thread, after the removals
														// posted earlier.
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																chooseFileList
																		.clear();
																mIsCheckMode = false;
																mSelectAll
																		.setSelected(false);
																adapter.notifyDataSetChanged();
																mPhotoGrid
																		.invalidate();
																mPhotoGrid
																		.postInvalidate();
															}
														});
														mProgressDialog
																.dismiss();
														mProgressDialog = null;
													}
												}.start();
												dialog.dismiss();
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void getImageSize() {
		Display display = getWindowManager().getDefaultDisplay();
		// Each cell is sized from a third of the display width. For example, width 1280 gives
		// mWidth 426 and a cell 213 wide and 193 high.
		mWidth = display.getWidth() / 3;
		mItemWidth = mWidth / 2;
		mItemHeight = mItemWidth - 20;
	}

	private void initImages() {
		// Type 1 collects .jpg files.
		getFilePath(IMAGEPATH, mImageFilePath, 1);
		mImageChooseFileList = new ArrayList<String>();
		mOptions = new BitmapFactory.Options();
		// A sample size of 3 decodes at one third of each dimension before scaling to the cell
		// size.
		mOptions.inSampleSize = 3;
		mPhotoGrid = (GridView) findViewById(R.id.photo_grid);
		mImageAdapter = new ImageAdapter(getApplicationContext());
		mPhotoGrid.setAdapter(mImageAdapter);
		mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mIsCheckMode) {
					RelativeLayout layout = (RelativeLayout) view;
					// The child at index 1 is used as the check image whose on/off tag getView
					// set, so the tag tells which way to toggle.
					View checkView = layout.getChildAt(1);
					int res;
					if (checkView.getTag().equals("off")) {
						checkView.setTag("on");
						layout.setBackgroundColor(Color.GREEN);
						res = R.drawable.grid_check_on;
						// Adds the path on the way in; remove(Object) drops the first equal entry
						// on the way out.
						mImageChooseFileList.add(mImageFilePath.get(position));
					} else {
						checkView.setTag("off");
						res = R.drawable.grid_check_off;
						layout.setBackgroundColor(Color.WHITE);
						mImageChooseFileList.remove(mImageFilePath
								.get(position));
					}
					checkView.setBackgroundResource(res);
					mImageAdapter.notifyDataSetChanged();
				} else {
					// The viewer gets the whole path list and the tapped position. It replaces
					// whatever is in the frame, and is then kept as the delete listener.
					mCurrentVideo = null;
					mCurrentPhoto = mImageFilePath.get(position);
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					mCurrentFrament = PhotoScanFragment.newInstance(
							mImageFilePath, position);
					ft.replace(R.id.frame, mCurrentFrament);
					ft.commit();
					// This cast requires the photo viewer fragment to implement
					// DeletePhotoListener.
					mDeletePhotoListener = (DeletePhotoListener) mCurrentFrament;
				}
			}
		});
		mPhotoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press only switches check mode on and redraws, so check marks appear. It
				// returns false, so the event is not consumed.
				if (!mIsCheckMode) {
					mIsCheckMode = true;
					mImageAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
	}

	private void initVideo() {
		// Type 2 collects .dav files.
		getFilePath(VIDEOPATH, mVedioFilePath, 2);
		mVedioChooseFileList = new ArrayList<String>();
		mOptions = new BitmapFactory.Options();
		// This replaces the options object set in initImages, so photos also decode at half size.
		mOptions.inSampleSize = 2;
		mVedioGrid = (GridView) findViewById(R.id.video_grid);
		mVedioAdapter = new VedioAdapter(getApplicationContext());
		mVedioGrid.setAdapter(mVedioAdapter);
		mVedioGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mIsCheckMode) {
					RelativeLayout layout = (RelativeLayout) view;
					View checkView = layout.getChildAt(1);
					int res;
					if (checkView.getTag().equals("off")) {
						checkView.setTag("on");
						layout.setBackgroundColor(Color.GREEN);
						res = R.drawable.grid_check_on;
						mVedioChooseFileList.add(mVedioFilePath.get(position));
					} else {
						checkView.setTag("off");
						res = R.drawable.grid_check_off;
						layout.setBackgroundColor(Color.WHITE);
						mVedioChooseFileList.remove(mVedioFilePath.get(position));
					}
					checkView.setBackgroundResource(res);
					mVedioAdapter.notifyDataSetChanged();
				} else if (mCanOpen) {
					mCanOpen = false;
					mCurrentPhoto = null;
					mCurrentVideo = mVedioFilePath.get(position);
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					mCurrentFrament = FilePlayBackFragment
							.newInstance(mVedioFilePath.get(position));
					ft.replace(R.id.frame, mCurrentFrament);
					ft.commit();
					// Videos have no delete listener; delete's video branch removes the thumbnail
					// instead.
					mDeletePhotoListener = null;
				}
			}
		});
		mVedioGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!mIsCheckMode) {
					mIsCheckMode = true;
					mVedioAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
	}

	private void initMainBtn() {
		// The window's content view anchors the popup.
		mRootView = getWindow().findViewById(android.R.id.content);
		mMainBtnView = findViewById(R.id.main);
		mMainBtn = (ImageView) mMainBtnView.findViewById(R.id.menu_btn);
		mMainBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu is inflated and the popup built on the first click only; later clicks
				// reuse the same window.
				if (mMainMenuWindow == null) {
					LayoutInflater inflater = (LayoutInflater) LocalFileTabActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View menuView = inflater.inflate(
							R.layout.menu, null);
					initMenu(menuView);
					mMainMenuWindow = new PopupWindow(menuView,
							MENU_WIDTH, MENU_HEIGHT);
					mMainMenuWindow.setAnimationStyle(R.style.popuAnimation);
				}
				// Anchored at the top right with a vertical offset of half the screen height less
				// MENU_WIDTH. For example, height 800 gives 400 - 195 = 205 pixels.
				mMainMenuWindow.showAtLocation(mRootView, Gravity.TOP
						| Gravity.RIGHT, 0, mScreenHeight / 2 - MENU_WIDTH);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// mMain is created in initMenu, so it exists by the time this runs 500 ms
						// later.
						mMain.setVisibility(View.VISIBLE);
					}
				}, 500);
				mMainMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Hides the center button whenever the popup closes, whether from a tap, a
						// menu action or the idle timer.
						mMain.setVisibility(View.GONE);
					}
				});
				mMainMenuWindow.update();
			}
		});

		// 设置menubar的layout参数
		RelativeLayout.LayoutParams mainBtnParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the menu button to the right edge, centered vertically.
		mainBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mainBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainBtnView.setLayoutParams(mainBtnParams);
	}

	private void initMenu(View view) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.main_live_n);
		// MENU_HEIGHT / 4 is integer division: 390 / 4 = 97, and 97 * 1.414 truncates to 137.
		int squareSide = (int) (MENU_HEIGHT / 4 * Math.sqrt(2));// 勾股定理,大圈半径
		// Every menu button is a square with the width of this bitmap.
		int btnWidth = bitmap.getWidth();
		ImageView live = (ImageView) view.findViewById(R.id.preview);
		// Live preview sits at the top right: x = 195 - btnWidth, y = 20.
		live.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, MENU_WIDTH - btnWidth, 20));
		live.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LivePreviewActivity.class);
				startActivity(intent);
				exit();
				LocalFileTabActivity.this.finish();
			}
		});
		ImageView playBack = (ImageView) view.findViewById(R.id.playback);
		// Placed up and to the left of the center button. With squareSide 137, x and y are both
		// 195 - 137 + 5 = 63.
		playBack.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, MENU_WIDTH - squareSide + 5,
				MENU_HEIGHT / 2 - squareSide + 5));
		playBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DSS versions starting with "3.0" get a toast instead of playback.
				if (mDssVersion.startsWith("3.0")) {
					Toast.makeText(getApplicationContext(),
							"\u6682\u4e0d\u652f\u63013.0\u5e73\u53f0\u7684\u5f55\u50cf\u56de\u653e\u529f\u80fd",
							2000).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							PlayBackActivity.class);
					startActivity(intent);
					exit();
					LocalFileTabActivity.this.finish();
				}
			}
		});
		mMain = (ImageView) view.findViewById(R.id.main_btn);
		// Center button on the right edge, vertically centered: y = 195 - btnWidth / 2.
		mMain.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, MENU_WIDTH - btnWidth, MENU_HEIGHT / 2 - btnWidth
						/ 2));
		mMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides itself and closes the popup; the dismiss listener then sets it to GONE.
				mMain.setVisibility(View.INVISIBLE);
				mMainMenuWindow.dismiss();
			}
		});
		ImageView localConfig = (ImageView) view.findViewById(R.id.localconfig);
		// Local config sits at the left edge, vertically centered.
		localConfig.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, 20, MENU_HEIGHT / 2 - btnWidth / 2));
		localConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LocalConfigActivity.class);
				startActivity(intent);
				exit();
				LocalFileTabActivity.this.finish();
			}
		});
		ImageView help = (ImageView) view.findViewById(R.id.help);
		// Help sits at the bottom right: y = 390 - btnWidth - 20.
		help.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, MENU_WIDTH - btnWidth, MENU_HEIGHT - btnWidth - 20));
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				// The help page is loaded from the app's assets.
				intent.putExtra("URL", "file:///android_asset/htmls/login.html");
				intent.setClass(getApplicationContext(), WebViewActivity.class);
				startActivity(intent);
				LocalFileTabActivity.this.finish();
			}
		});
		ImageView localFile = (ImageView) view.findViewById(R.id.localfile);
		// Placed below and to the left of the center button. With squareSide 137, y = 390 - 137 -
		// 5 = 248.
		localFile.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, MENU_WIDTH - squareSide + 5,
				MENU_HEIGHT - squareSide - 5));
		// This screen's own button does nothing.
		localFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * 按类型获取目录下的文件路径
	 */
	private void getFilePath(String fName, ArrayList<String> filePathList,
			final int type) {
		// A null folder name adds nothing.
		if (fName != null) {
			File file = new File(fName);
			// The filter also applies to directories, so the walk only goes into subfolders whose
			// names end with the extension. The video folder under IMAGEPATH is therefore not
			// scanned for photos.
			File filePath[] = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String extension = null;
					switch (type) {
					case 1:
						extension = ".jpg";
						break;
					case 2:
						extension = ".dav";
						break;
					}
					return pathname.getName().toLowerCase().endsWith(extension);
				}
			});
			// listFiles returns null when the folder is missing or unreadable, and the list is
			// then left unchanged.
			if (filePath != null) {
				for (File tempFile : filePath) {
					if (tempFile.isDirectory()) {
						getFilePath(tempFile.getPath(), filePathList, type);
					} else {
						// Paths are appended without clearing the list first.
						filePathList.add(tempFile.getPath());
					}
				}
			}
		}
	}

	/**
	 * 格式化时间
	 * 
	 * @param strDateTime
	 * @param strFormat
	 * @return
	 */
	private String getTimeByString(String strDateTime, String strFormat) {
		String strDate = null;
		// Only the first 14 characters are parsed, matching "yyyyMMddHHmmss". For a shorter name
		// substring throws; if parsing fails, nowDate stays null and setTime throws. Both are
		// inside the try, and null is returned.
		try {
			strDateTime = strDateTime.substring(0, 14);
			SimpleDateFormat format = new SimpleDateFormat(strFormat);
			Date nowDate = null;
			try {
				nowDate = format.parse(strDateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(nowDate);
			int nYear = 0;
			int nMonth = 0;
			int nDay = 0;

			int nHour = 0;
			int nMinute = 0;
			int nSecond = 0;

			nYear = c.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added.
			nMonth = c.get(Calendar.MONTH) + 1;
			nDay = c.get(Calendar.DAY_OF_MONTH);

			nHour = c.get(Calendar.HOUR_OF_DAY);
			nMinute = c.get(Calendar.MINUTE);
			nSecond = c.get(Calendar.SECOND);

			// The pattern yyyyMMddHHmmss becomes yyyy-MM-dd HH:mm:ss. %4d pads a short year with
			// spaces rather than zeros.
			strDate = String.format("%4d-%02d-%02d %02d:%02d:%02d", nYear, nMonth,
					nDay, nHour, nMinute, nSecond);
		} catch (Exception e) {
		}
		return strDate;
	}

	/**
	 * Adapter for the photo grid, backed by mImageFilePath. Each cell's check state is derived
	 * from mIsCheckMode and mImageChooseFileList.
	 */
	private class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 once onDestroy has cleared the list.
			return mImageFilePath != null ? mImageFilePath.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells keep their ViewHolder in the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photo_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.photo_image);
				holder.checkImg = (ImageView) convertView
						.findViewById(R.id.photo_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Check state, tag and color are set on every bind because recycled cells still carry
			// their old values. The click listener reads the "on"/"off" tag back.
			if (mIsCheckMode && mImageChooseFileList != null) {
				holder.checkImg.setVisibility(View.VISIBLE);
				if (mImageChooseFileList.contains(mImageFilePath.get(position))) {
					holder.checkImg.setTag("on");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
					convertView.setBackgroundColor(Color.GREEN);
				} else {
					holder.checkImg.setTag("off");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
					convertView.setBackgroundColor(Color.WHITE);
				}
			} else {
				holder.checkImg.setVisibility(View.GONE);
				holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
				holder.checkImg.setTag("off");
				convertView.setBackgroundColor(Color.WHITE);
			}
			// The file is decoded on every bind and then scaled to the cell size.
			mBitmap = BitmapFactory.decodeFile(mImageFilePath.get(position),
					mOptions); // 获取bitmap
			if (mBitmap != null) {
				mBitmap = Bitmap.createScaledBitmap(mBitmap, mItemWidth,
						mItemHeight, false);
				holder.photo.setImageBitmap(mBitmap);// 设置图片
			}
			return convertView;
		}

		class ViewHolder {
			ImageView photo;
			ImageView checkImg;
		}
	}

	/**
	 * Adapter for the video grid, backed by mVedioFilePath. Each cell shows the video's .jpg
	 * thumbnail, or a stock icon, plus a time label built from the file name.
	 */
	private class VedioAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public VedioAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mVedioFilePath != null ? mVedioFilePath.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.photo_image);
				holder.checkImg = (ImageView) convertView
						.findViewById(R.id.photo_check);
				holder.text = (TextView) convertView
						.findViewById(R.id.photo_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mIsCheckMode && mVedioChooseFileList != null) {
				holder.checkImg.setVisibility(View.VISIBLE);
				if (mVedioChooseFileList.contains(mVedioFilePath.get(position))) {
					holder.checkImg.setTag("on");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
					convertView.setBackgroundColor(Color.GREEN);
				} else {
					holder.checkImg.setTag("off");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
					convertView.setBackgroundColor(Color.WHITE);
				}
			} else {
				holder.checkImg.setVisibility(View.GONE);
				holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
				holder.checkImg.setTag("off");
				convertView.setBackgroundColor(Color.WHITE);
			}
			String path = mVedioFilePath.get(position);
			// The thumbnail shares the video's base name, so clip.dav looks for clip.jpg.
			File videoSnap = new File(path.substring(0, path.lastIndexOf("."))
					+ ".jpg");
			if (videoSnap.exists()) {
				mBitmap = BitmapFactory.decodeFile(videoSnap.getPath(),
						mOptions);
			} else {
				// When a video has no thumbnail, a bundled drawable is shown instead.
				mBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.record_normal);
			}
			if (mBitmap != null) {// 获取当期视频播放图片
				mBitmap = Bitmap.createScaledBitmap(mBitmap, mItemWidth,
						mItemHeight, false);
				holder.photo.setImageBitmap(mBitmap);// 设置视频图片
				holder.text.setVisibility(View.VISIBLE);
				path = mVedioFilePath.get(position);
				// Keeps the name between the last "/" and the last ".". getTimeByString formats
				// it, or returns null if it is not a 14-character timestamp.
				path = path.substring(path.lastIndexOf("/") + 1,
						path.lastIndexOf("."));
				path = getTimeByString(path, "yyyyMMddHHmmss");
				holder.text.setText(path);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView photo;
			ImageView checkImg;
			TextView text;
		}
	}

	private void startThread() {
		// A new thread is created only when none is current. stopThread clears the field without
		// waiting, so an old thread that is still sleeping sees it has been replaced and ends.
		mShowSecond = 0;
		mIsShow = true;
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}

	private void stopThread() {
		// Clearing mIsShow ends the current loop after its sleep, even if the field is set again
		// before then.
		mShowSecond = 0;
		mIsShow = false;
		if (mHideThread != null) {
			mHideThread = null;
		}
	}

	private class HideControlThread extends Thread {
		@Override
		public void run() {
			// The counter goes up once per second. When it reaches exactly 5 with no user
			// interaction in between, the menu button and any open menu are hidden on the
			// handler's thread. A thread that startThread has replaced ends too.
			while (mIsShow && mHideThread == this) {
				mShowSecond++;
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After this post the count keeps rising until the hide animation ends and
				// stopThread stops the loop, or a user interaction resets the count.
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mMainBtnView.setVisibility(View.GONE);
							// The end of this animation calls stopThread, which ends this loop.
							mMainBtnView.startAnimation(mHideAnimation);
							if (mMainMenuWindow != null
									&& mMainMenuWindow.isShowing()) {
								mMainMenuWindow.dismiss();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * This dismisses the progress dialog and the popup and removes the shown fragment before the
	 * activity is left. It also lets go of the client's events, before the next screen (whose
	 * onCreate runs before this one's onDestroy) takes them.
	 */
	private void exit() {
		DHClientManager.instance().setDMSListeners(null);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// 隐藏转速条
			mProgressDialog.dismiss();
		}
		if (mMainMenuWindow != null && mMainMenuWindow.isShowing()) {
			mMainMenuWindow.dismiss();
		}
		// Removes the fragment in the frame with its own transaction.
		if (mCurrentFrament != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(mCurrentFrament);
			ft.commit();
		}
	}

	private void logOut() {
		// The dialog cannot be cancelled while logout runs.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.wait),
				getString(R.string.disConnect));
		mProgressDialog.setCancelable(false);
		// Device status is cleared before the network logout starts.
		DeviceStatus.clear();
		new Thread() {
			public void run() {
				// Logout is a blocking call, so it runs on this worker thread; the activity
				// finishes after it returns.
				DHClientManager.getCMSClientSingleInstance().logout();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				LocalFileTabActivity.this.finish();
				System.gc();
			};
		}.start();
	}

	@Override
	public int disconnect() {
		// Skipped while the activity is finishing. The dialog is built on mHandler's main thread
		// and cannot be cancelled, so the user must confirm before the screen closes.
		if (!isFinishing()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(LocalFileTabActivity.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											DHClientManager.instance()
													.setDMSListeners(null);
											DHClientManager
													.getCMSClientSingleInstance()
													.setNetEventListener(null);
											LocalFileTabActivity.this.finish();
											exit();
										}
									}).show();
				}
			});
		}
		// The value is 0 on every path.
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {

	}

	@Override
	public void deviceGPS(String deviceID, long longitude, long latitude) {

	}

	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer data) {

	}

	@Override
	public void funMessage(int subFunID, String msg1, String msg2, String msg3,
			String msg4) {

	}

	@Override
	public void onSnapt(String filePath) {
		// A snapshot already in the list is moved to the end rather than added twice; a new one is
		// appended.
		if (mImageFilePath.contains(filePath)) {
			mImageFilePath.remove(filePath);
			mImageFilePath.add(filePath);
		} else {
			mImageFilePath.add(filePath);
		}
		// The adapter refresh is posted to the handler's main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mImageAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onFullScreen(boolean isFull) {
		// The left panel is hidden in full screen and shown again when full screen ends.
		if (isFull) {
			mLeftLayout.setVisibility(View.GONE);
		} else {
			mLeftLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onInitSuccess() {
		// Re-enables opening videos, which the video grid's click listener disabled.
		mCanOpen = true;
	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {

	}

	@Override
	public void onPositionChanged(int position, String filename) {
		// Keeps the current photo in step with the viewer's position, so delete protects the photo
		// actually on screen.
		mCurrentPhoto = filename;
	}
}
