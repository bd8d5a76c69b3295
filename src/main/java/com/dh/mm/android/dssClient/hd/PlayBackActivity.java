/*
 * Plays back recorded video from a monitoring server in up to four windows laid out in a 2x2 grid.
 * A device tree is built from the local favorites database and the server's department tree.
 * Picking a channel and a date queries that day's record files into mRecordInfos, which are drawn
 * as clips on a one-day and a one-hour seek bar. The play button copies that list into the
 * selected SurfaceWindow, and playBack opens a player on a worker thread. The seek bars call seek,
 * and player callbacks (onPlayPos, onPlaybackFinish and others) keep each window's RecordParam and
 * the bars current through mHandler. The globals mRecordInfos, mStartTime, mCurrentHour and
 * mCurrentIndex always mirror the window at mCurrentChoseId, and switching windows copies that
 * window's saved state back into them.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayBackPlayer;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.ProtocolDefine;
import com.dh.mm.android.client.RecordInfo;
import com.dh.mm.android.dssClient.hd.ui.ClipRect;
import com.dh.mm.android.dssClient.hd.ui.DragListView;
import com.dh.mm.android.dssClient.hd.ui.OneDaySeekBar;
import com.dh.mm.android.dssClient.hd.ui.OneDaySeekBar.OnOneDaySeekBarChangeListener;
import com.dh.mm.android.dssClient.hd.ui.OneHourSeekBar;
import com.dh.mm.android.dssClient.hd.ui.OneHourSeekBar.OnOneHourSeekBarChangeListener;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackActivity extends Activity implements NetEventListener,
		PlayerListener, IViewListener {
	/**
	 * initDeviceList runs the three CREATE statements before each query; IF NOT EXISTS makes them
	 * harmless on every launch after the first.
	 */
	private final static String CREATE_FAVORITE_SQL = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";
	private final static String CREATE_GROUPS_SQL = "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,groupName VARCHAR)";
	private final static String CREATE_CHANNELS_SQL = "CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR,groupId INTEGER)";
	/**
	 * Popup menu size in pixels, also used as the frame that initMenu(View) places its round
	 * buttons in.
	 */
	private final static int MENU_WIDTH = 195;
	private final static int MENU_HEIGHT = 390;
	/**
	 * Width of the device list column on the left. The screen wall is shifted right by this
	 * amount, and OnDraging and GestureDetectorClass subtract it from raw touch X to get wall
	 * coordinates.
	 */
	private final static int LISTWIDTH = 400;
	private final static int BASECOUNT = 100;
	private final static int WINDOWCOUNT = 4;// 窗口个数
	private final static int SURFACE_TEXT_HEIGHT = 20;
	/**
	 * Seconds per hour. Seek bar progress is in seconds: 0..3599 on the hour bar, and seconds
	 * since the start of the picked day on the day bar.
	 */
	private final static int ONEHOUR = 3600;
	private final static int IMAGEQUALITY = 100;
	/**
	 * Snapshots are written here as yyyyMMddHHmmss.jpg by snapShot().
	 */
	private final static String PICTUREPATH = "/sdcard/snapshot/";
	/**
	 * Message code sent by FreshTimerTask each second while recording; mHandler uses it to blink
	 * the record icon.
	 */
	private final static int RECORDREFRESH = 101;
	/**
	 * Layout ids of the four window containers, indexed by window number in SurfaceWindow.Init.
	 */
	private static final int mSurfaceWidowRes[] = { R.id.playback1_layout,
			R.id.playback2_layout, R.id.playback3_layout, R.id.playback4_layout };
	/**
	 * The two frames that mHandler alternates each second while a window records; stopRecord
	 * resets the view to the first.
	 */
	private final static int mRecordIcon[] = { R.drawable.camera_1,
			R.drawable.camera_2 };

	/**
	 * Background of an empty window, lighter when selected. playBack clears the background once
	 * video renders, so choose and unChoose repaint it only while no player exists.
	 */
	private final ColorDrawable mSurface_bg_normal = new ColorDrawable(
			Color.rgb(91, 106, 135));
	private final ColorDrawable mSurface_bg_pressed = new ColorDrawable(
			Color.rgb(124, 148, 195));
	private final int mSurfaceBackNormal = R.color.window_line_n;
	private final int mSurfaceBackHighlight = R.color.window_line_h;

	/**
	 * Device type ids in [DEVICE_BASE, DECODER_BASE) count as devices for hasCodeDevice.
	 */
	private long mUserId, DEVICE_BASE = 0x10000, DECODER_BASE = 0x20000;
	/**
	 * Epoch seconds of 00:00:00 and 23:59:59 of the picked date, from getAbsolutTime. All seek bar
	 * positions are offsets from mStartTime.
	 */
	private int mStartTime, mEndTime;
	/**
	 * Hour (0-23) shown on the one-hour bar for the selected window. getOneHourRecord reads it, so
	 * it must be set before the hour clips are rebuilt.
	 */
	private int mCurrentHour = 0;
	/**
	 * Index in mRecordInfos of the file at the seek position; seek returns -1 when the time lies
	 * after the last file, and the play button then does nothing.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Idle seconds counted by HideControlThread; onUserInteraction and startThread reset it.
	 */
	private int mShowSecond = 0;
	/**
	 * String resource id for the last error, set by worker threads just before they post the alert
	 * that shows it.
	 */
	private int mErrorCode;
	private String mIp;
	private RelativeLayout mScreenWallParentLayout;
	private View mMainBtnView;
	private View mRootView;
	private ImageView mMain;
	private ImageView mMainBtn;
	private ProgressDialog mProgressDialog;
	private PopupWindow mMainMenuWindow;
	private PopupWindow mPlayPosWindow;
	private SurfaceWindow[] mSurfaceWindow = new SurfaceWindow[WINDOWCOUNT];// 窗口数组
	/**
	 * During a window drag, the slot the dragged window will occupy when released; null when no
	 * drag is in progress.
	 */
	private WindowParam mFreeSlot;

	/**
	 * Index of the selected window. The bottom buttons, the seek bars and the sound toggle all act
	 * on this window.
	 */
	private int mCurrentChoseId = 0;
	/**
	 * Height/width ratio of the video area from the "window" preference: 1 fills the space, 0.75
	 * is 4:3 and 0.5625 is 16:9.
	 */
	private double mWindowScale;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mPreviewParentWidth;
	private int mPreviewParentHeight;
	private int mWindowType;
	/**
	 * Tree layout: 1 and 2 expand nodes in place with indentation; any other value uses folder
	 * navigation with a breadcrumb bar in mCatalogLayout.
	 */
	private int mTreeType;
	/**
	 * Only set to Four, so getShowWindowCount yields 4.
	 */
	private WindowMode mWindowMode;

	private AbsoluteLayout mScreenWallLayout;
	private LinearLayout mCatalogLayout;
	/**
	 * Loop condition of HideControlThread, together with the thread reference check.
	 */
	private boolean mIsShow = true;
	/**
	 * Cleared by a double tap and set again on its ACTION_UP, so the drag code in
	 * GestureDetectorClass ignores the second tap's events.
	 */
	private boolean mCanMove = true;
	private boolean mSoundOn = false;
	private boolean mIsFullScreen = false;
	/**
	 * True while the user drags a seek bar; onPlayPos then stops moving the bars so they don't
	 * fight the finger.
	 */
	private boolean mIsTrackSeekbar = false;
	/**
	 * Makes sure a confirmed back press runs exit and logOut only once.
	 */
	private boolean mCanClick = true;
	/**
	 * Set by the first back press; after that, any back press exits.
	 */
	private boolean mIsLogout = false;
	private TextView mCurrentTimeText;
	private volatile HideControlThread mHideThread;
	/**
	 * Record files of the selected window's query. getFileList fills it on a worker thread, and
	 * window switches replace it with copies of the window's own list.
	 */
	private List<RecordInfo> mRecordInfos = new ArrayList<RecordInfo>();
	/**
	 * Rows currently shown in the device list and the adapter's backing list; it is a view onto
	 * nodes held in mDevicesList.
	 */
	private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();
	/**
	 * Every tree node in one flat list; parent ids link them. Expand, collapse and breadcrumb code
	 * rebuild mDeportmentsList from it.
	 */
	private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();
	private TreeViewAdapter mTreeViewAdapter = null;
	private View mCurrentMoveView;
	private ImageView mPlayButton;
	private ImageView mSound;
	private DatePicker mDatePicker;
	private DragListView mDeviceListView;
	private DragListView.DragListener mListDragListener;
	private OneHourSeekBar mOneHourSeekBar;
	private OneDaySeekBar mOneDaySeekBar;
	/**
	 * Ids already added for departments, devices and channels, so a node reached twice during
	 * getChannelByDepart is only added once.
	 */
	private HashMap<String, Integer> mDepTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mDevTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mCTempMap = new HashMap<String, Integer>();
	private MusicTool mMusicCapture;
	private String mDssVersion;
	private SQLiteDatabase db;
	private AlphaAnimation mShowAnimation, mHideAnimation;
	/**
	 * Record source for the next query: 2 from the device radio button, 3 from the center one; the
	 * "source" preference supplies the default, 3.
	 */
	private int mSource;
	/**
	 * Camera id of the last successful query; the play button opens this camera.
	 */
	private String mCurrentCarmerId;

	/**
	 * Source that mRecordInfos was queried with. A window switch restores it from the window's
	 * recordSource.
	 */
	private int mSeekBarRecordSource;
	/**
	 * Parent id of the folder being shown in breadcrumb mode, so the next breadcrumb entry knows
	 * where to go up to.
	 */
	private String mParentId = null;

	/**
	 * Listeners are registered before initData and initViewElement, because initDeviceList clears
	 * them again when the server returns no department tree.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback);
		DHClientManager.instance().setDMSListeners(this); // 注册账户监听器，监听服务器在线状态
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		initData();
		initViewElement();
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}

	@Override
	public void onUserInteraction() {
		// Resetting the counter restarts the five-second hide countdown. If the button is hidden,
		// fading it in also restarts the hide thread through mShowAnimation's onAnimationStart.
		mShowSecond = 0;
		if (mMainBtnView.getVisibility() == View.GONE) {
			mMainBtnView.setVisibility(View.VISIBLE);
			mMainBtnView.startAnimation(mShowAnimation);
		}
		super.onUserInteraction();
	}

	/**
	 * Starts a hide thread only when none is referenced. stopThread drops the reference, so a
	 * later call creates a new one.
	 */
	private void startThread() {
		mShowSecond = 0;
		mIsShow = true;
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}

	/**
	 * Clearing mIsShow and dropping the reference end the loop of the running thread after its
	 * current one-second sleep; startThread can then create a new one.
	 */
	private void stopThread() {
		mShowSecond = 0;
		mIsShow = false;
		if (mHideThread != null) {
			mHideThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping the thread first keeps it from posting a hide runnable that would touch the
		// views released below.
		stopThread();
		mMainMenuWindow = null;
		mMainBtn = null;
		mMainBtnView = null;
		mMain = null;
		mScreenWallParentLayout = null;
		mScreenWallLayout = null;
		mCurrentMoveView = null;
		mDeviceListView = null;
		mDatePicker = null;
		mPlayPosWindow = null;
		mCurrentTimeText = null;
		mOneHourSeekBar = null;
		mOneDaySeekBar = null;
		mPlayButton = null;
		mSound = null;
		mListDragListener = null;
		mCatalogLayout = null;
		mRootView = null;
		mDeportmentsList.clear();
		mDeportmentsList = null;
		mDevicesList.clear();
		mDevicesList = null;
		mDepTempMap.clear();
		mDepTempMap = null;
		mDevTempMap.clear();
		mDevTempMap = null;
		mCTempMap.clear();
		mCTempMap = null;
		// Drops queued hide runnables and record-icon messages, so none of them runs against the
		// cleared fields.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs two presses: the first only shows the confirmation toast and sets mIsLogout.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsLogout == false) {
				Toast.makeText(PlayBackActivity.this,
						getString(R.string.conform_again),
						2000).show();
				mIsLogout = true;
			} else {
				if (mCanClick) {
					mCanClick = false;
					// exit detaches listeners and stops all players before logOut sends the logout
					// request and finishes the activity.
					exit();
					logOut();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initData() {
		mDssVersion = DSSInfo.getDssVersion();
		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		SharedPreferences settings = getSharedPreferences(
				"dss_config", Context.MODE_PRIVATE);
		// Preferences from the "dss_config" store: window ratio type (default 1), record source
		// (default 3) and tree type (default 1).
		mWindowType = settings.getInt("window", 1);
		mSource = settings.getInt("source", 3);
		mTreeType = settings.getInt("treeType", 1);
		switch (mWindowType) {
		case 1:
			mWindowScale = 1;
			break;
		case 2:
			mWindowScale = 0.75;
			break;
		case 3:
			mWindowScale = 0.5625;
			break;
		default:
			mWindowScale = 1;
			break;
		}
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		// The video area takes 3/4 of the screen height. With a fixed ratio it fits the width when
		// width*ratio fits the height less 40 px, else it fits the height; 40 px is added back to
		// the height. Example on 1280x800: width 880 and height budget 560; at 0.5625,
		// 880*0.5625=495 fits, so 880x535; at 0.75, 660 does not fit, so (560/0.75)=746 wide and
		// 600 high.
		if (mWindowScale == 1) {
			mPreviewParentWidth = mScreenWidth - LISTWIDTH;
			mPreviewParentHeight = mScreenHeight * 3 / 4;
		} else {
			if (getParams(mScreenWidth - LISTWIDTH,
					mScreenHeight * 3 / 4 - 40)) {
				mPreviewParentWidth = mScreenWidth - LISTWIDTH;
				mPreviewParentHeight = (int) (mPreviewParentWidth * mWindowScale + 40);
			} else {
				mPreviewParentWidth = (int) ((mScreenHeight * 3 / 4 - 40) / mWindowScale);
				mPreviewParentHeight = mScreenHeight * 3 / 4;
			}
		}
		// Shutter sound played by snapShot(), registered under id 0.
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		mShowAnimation = new AlphaAnimation(0, 1);
		mShowAnimation.setDuration(500);
		// The fade-in starts the hide thread and the fade-out stops it when it ends, so the thread
		// runs only while the button is shown.
		mShowAnimation.setAnimationListener(new AnimationListener() {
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
		mHideAnimation.setAnimationListener(new AnimationListener() {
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
		mRootView = getWindow().findViewById(android.R.id.content);
		initSurfaceView();
		initRight();
		initBottom();
		initMainBtn();
	}

	private void initSurfaceView() {
		// The wall parent covers the screen right of the list column: its width is reduced by
		// LISTWIDTH and it is translated right by the same amount.
		mScreenWallParentLayout = (RelativeLayout) findViewById(R.id.screen_wall_parent);
		mScreenWallParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				mScreenWidth - LISTWIDTH, mScreenHeight));
		mScreenWallParentLayout.setTranslationX(LISTWIDTH);

		mScreenWallLayout = (AbsoluteLayout) findViewById(R.id.parent_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mPreviewParentWidth, mPreviewParentHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mScreenWallLayout.setLayoutParams(params);
		// Window 0 starts selected, which matches the initial mCurrentChoseId of 0.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			mSurfaceWindow[i] = new SurfaceWindow();
			mSurfaceWindow[i].Init(i);
			if (i == 0) {
				mSurfaceWindow[i].choose();
			}
		}
		// Lays the four windows out as a 2x2 grid and makes them visible.
		normalMode(WINDOWCOUNT, true);
		mWindowMode = WindowMode.Four;
	}

	private void initRight() {
		initDatePicker();
		initDeviceList();
	}

	private void initBottom() {
		initSeekBar();
		initMenu();
	}

	private void initSeekBar() {
		// Bubble that shows the time under the finger while a seek bar is dragged.
		mCurrentTimeText = new TextView(getApplicationContext());
		mCurrentTimeText.setBackgroundResource(R.drawable.seekbar_current_bg);
		mCurrentTimeText.setGravity(Gravity.CENTER);
		mCurrentTimeText.setPadding(0, 0, 0, SURFACE_TEXT_HEIGHT);
		mCurrentTimeText.setTextColor(getResources().getColor(R.color.text_color));
		mPlayPosWindow = new PopupWindow(mCurrentTimeText,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mPlayPosWindow.setOutsideTouchable(true);

		mOneHourSeekBar = (OneHourSeekBar) findViewById(R.id.playback_onehour_seekbar);
		mOneHourSeekBar.clear();
		// Returning true consumes the touch, so the bar ignores input while the selected window's
		// canSeek is false, that is while playBack's worker is still opening or moving.
		mOneHourSeekBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mSurfaceWindow[mCurrentChoseId].canSeek;
			}
		});
		mOneHourSeekBar.setOnSeekBarChangeListener(new OnOneHourSeekBarChangeListener() {
			// Per-listener memory of the bubble position, set when tracking starts and reused on
			// each progress change.
			int y = 0;
			int thumbWidth = 0;
			int halfPopWidth = 0;
			int[] location = new int[2];

			@Override
			public void onStopTrackingTouch(OneHourSeekBar seekBar) {
				mIsTrackSeekbar = false;
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					// Absolute time = mStartTime + hour*3600 + progress. Example: hour 2 and
					// progress 300 give mStartTime+7500. seek with true then replays from that
					// time.
					mCurrentIndex = seek(
							(long) seekBar.getProgress() + mCurrentHour * ONEHOUR
									+ mStartTime, true);
					mPlayPosWindow.dismiss();
				}
			}

			@Override
			public void onStartTrackingTouch(OneHourSeekBar seekBar,
					float xPosition, float yPosition) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					mIsTrackSeekbar = true;
					location = new int[2];
					seekBar.getLocationOnScreen(location);
					// Drawable sizes are read once; thumbWidth stays non-zero afterwards.
					if (thumbWidth == 0) {
						Drawable d = getResources().getDrawable(
								R.drawable.seekbar_current_bg);
						halfPopWidth = d.getIntrinsicWidth() / 2;
						Drawable d2 = getResources().getDrawable(
								R.drawable.thumb);
						thumbWidth = d2.getIntrinsicWidth();
					}
					// The bubble sits above the bar, 26 px plus one thumb width above its top,
					// centred on the touch x.
					y = location[1] - 26 - thumbWidth;
					int x = (int) xPosition + location[0] - halfPopWidth;
					mPlayPosWindow.showAtLocation(mRootView, Gravity.LEFT
							| Gravity.TOP, x, y);
				}
			}

			@Override
			public void onProgressChanged(OneHourSeekBar seekBar,
					float xPosition, float yPosition) {
				// Keeps the day bar on the same instant as the hour bar.
				mOneDaySeekBar.setProgress(seekBar.getProgress() + mCurrentHour
						* ONEHOUR);
				mOneDaySeekBar.invalidate();
				// Guarded because seek reads the first file whenever no file contains the time.
				if (mRecordInfos.size() != 0) {
					// With isPlay false, seek only updates the file index; playback moves on
					// release.
					mCurrentIndex = seek((long) seekBar.getProgress() + mCurrentHour
							* ONEHOUR + mStartTime, false);
				}
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					int x = (int) (xPosition) + location[0] - halfPopWidth;
					String msg = toDate((long) seekBar.getProgress() + mCurrentHour
							* ONEHOUR + mStartTime, 1);
					mCurrentTimeText.setText(msg);
					mPlayPosWindow.update(x, y, -1, -1);
				}
			}
		});

		mOneDaySeekBar = (OneDaySeekBar) findViewById(R.id.playback_oneday_seekbar);
		mOneDaySeekBar.clear();
		mOneDaySeekBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mSurfaceWindow[mCurrentChoseId].canSeek;
			}
		});
		mOneDaySeekBar.setOnSeekBarChangeListener(new OnOneDaySeekBarChangeListener() {
			int y = 0;
			int thumbWidth = 0;
			int halfPopWidth = 0;
			int[] location = new int[2];

			@Override
			public void onStopTrackingTouch(OneDaySeekBar seekBar) {
				mIsTrackSeekbar = false;
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					// The hour follows from the day position. Example: progress 45000 gives hour
					// 12 and hour-bar progress 1800.
					mCurrentHour = (int) (seekBar.getProgress() / ONEHOUR);
					mOneHourSeekBar.setProgress(seekBar.getProgress()
							- mCurrentHour * ONEHOUR);
					// Hour clips depend on mCurrentHour, so they are rebuilt after it changes.
					mOneHourSeekBar.setClipRects(getOneHourRecord(mStartTime));
					mOneHourSeekBar.invalidate();
					mCurrentIndex = seek((long) seekBar.getProgress() + mStartTime,
							true);
					mPlayPosWindow.dismiss();
				}
			}

			@Override
			public void onStartTrackingTouch(OneDaySeekBar seekBar,
					float xPosition, float yPosition) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					mIsTrackSeekbar = true;
					location = new int[2];
					// The bubble is anchored to the hour bar. Its x is the hour bar's progress
					// scaled to the bar's width (progress*width/3600) minus half the bubble width.
					mOneHourSeekBar.getLocationOnScreen(location);
					if (thumbWidth == 0) {
						Drawable d = getResources().getDrawable(
								R.drawable.seekbar_current_bg);
						halfPopWidth = d.getIntrinsicWidth() / 2;
						Drawable d2 = getResources().getDrawable(
								R.drawable.thumb);
						thumbWidth = d2.getIntrinsicWidth();
					}
					y = location[1] - 26 - thumbWidth;
					int x = (int) (mOneHourSeekBar.getProgress()
							* mOneHourSeekBar.getWidth() / ONEHOUR
							- halfPopWidth);
					mPlayPosWindow.showAtLocation(mRootView, Gravity.LEFT
							| Gravity.TOP, x, y);
				}
			}

			@Override
			public void onProgressChanged(OneDaySeekBar seekBar,
					float xPosition, float yPosition) {
				// Progress on the day bar also counts as tracking, so onPlayPos leaves the bars
				// alone.
				mIsTrackSeekbar = true;
				mCurrentHour = (int) (seekBar.getProgress() / ONEHOUR);
				mOneHourSeekBar
						.setProgress(seekBar.getProgress() - mCurrentHour
								* ONEHOUR);
				mOneHourSeekBar.setClipRects(getOneHourRecord(mStartTime));
				mOneHourSeekBar.invalidate();
				if (mRecordInfos.size() != 0) {
					mCurrentIndex = seek((long) seekBar.getProgress() + mStartTime,
							false);
				}
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					int x = (int) (mOneHourSeekBar.getProgress()
							* mOneHourSeekBar.getWidth() / ONEHOUR
							- halfPopWidth);
					String msg = toDate((long) seekBar.getProgress() + mStartTime, 1);
					mCurrentTimeText.setText(msg);
					mPlayPosWindow.update(x, y, -1, -1);
				}
			}

		});
	}

	private void initMenu() {
		mPlayButton = (ImageView) findViewById(R.id.playback_paly);
		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty window: start playing the queried list. Window with a player: leave
				// one-frame mode, or toggle between pause and resume.
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer == null) {
					// mCurrentIndex of -1 means the seek position is after the last file, so
					// nothing is opened.
					if ((mRecordInfos != null) && (mRecordInfos.size() != 0)
							&& (mCurrentIndex != -1)) {
						mProgressDialog = ProgressDialog.show(
								PlayBackActivity.this,
								getString(R.string.wait),
								getString(R.string.connect));
						mProgressDialog.setCancelable(false);
						// Day bounds and hour go into the window's RecordParam so they can be
						// restored when the user comes back to this window.
						mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay = mStartTime;
						mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay = mEndTime;
						mSurfaceWindow[mCurrentChoseId].recordParam.currentHour = mCurrentHour;
						mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex = 0;
						// The window gets its own copies, so a later query that refills
						// mRecordInfos does not change the list this window plays through in
						// onPlaybackFinish.
						mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
								.clear();
						for (int i = 0; i < mRecordInfos.size(); i++) {
							mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
									.add(copyRecordInfo(mRecordInfos.get(i)));
						}
						// Start time from the day bar. The time-based source 2 opens at this time;
						// source 3 with PlayType.New plays the chosen file from its beginning.
						long beginTime = (long) mOneDaySeekBar.getProgress()
								+ mStartTime;
						mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex = mCurrentIndex;

						playBack(
								mSeekBarRecordSource,
								mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
										.get(mCurrentIndex),
								mCurrentChoseId, PlayType.New,
								mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay,
								beginTime, mCurrentCarmerId);
					}
				} else {
					if (mSurfaceWindow[mCurrentChoseId].isOneFrameMode) {
						setOneFrameMode(false);
					} else {
						if (mSurfaceWindow[mCurrentChoseId].playState == PlayerState.Playing) {
							// The icon always shows the next action: play while paused, pause
							// while playing.
							mSurfaceWindow[mCurrentChoseId].surfacePlayer
									.pausePlayback(true, true);
							mPlayButton
									.setImageResource(R.drawable.playback_play);
							mSurfaceWindow[mCurrentChoseId].playState = PlayerState.Pause;
						} else {
							mSurfaceWindow[mCurrentChoseId].surfacePlayer
									.pausePlayback(false, false);
							mPlayButton
									.setImageResource(R.drawable.playback_pause);
							mSurfaceWindow[mCurrentChoseId].playState = PlayerState.Playing;
						}
					}
				}
			}
		});
		ImageView oneFream = (ImageView) findViewById(R.id.playback_one_fream);
		oneFream.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					// Steps one frame, then keeps the player in one-frame mode until play, fast or
					// slow leaves it.
					mSurfaceWindow[mCurrentChoseId].surfacePlayer
							.playOneFrame();
					setOneFrameMode(true);
				}
			}
		});
		ImageView fast = (ImageView) findViewById(R.id.playback_fast);
		fast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					// Each call moves the speed one step; playBack reapplies a saved Fast_four by
					// calling it twice. setOneFrameMode(false) then refreshes the speed label from
					// the resulting speed.
					mSurfaceWindow[mCurrentChoseId].surfacePlayer
							.setPlaySpeed(1);
					setOneFrameMode(false);
				}
			}
		});
		ImageView slow = (ImageView) findViewById(R.id.playback_slow);
		slow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					mSurfaceWindow[mCurrentChoseId].surfacePlayer
							.setPlaySpeed(-1);
					setOneFrameMode(false);
				}
			}
		});
		ImageView close = (ImageView) findViewById(R.id.playback_close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close stops recording and playback on the selected window and returns it to the
				// empty state.
				close(mCurrentChoseId);
			}
		});
		ImageView closeAll = (ImageView) findViewById(R.id.playback_closeall);
		closeAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAll();
			}
		});
		ImageView record = (ImageView) findViewById(R.id.playback_record);
		record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				record(mCurrentChoseId);
			}
		});

		ImageView snapshort = (ImageView) findViewById(R.id.playback_snapshort);
		snapshort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				snapShot();
			}
		});

		mSound = (ImageView) findViewById(R.id.playback_sound);
		mSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sound(mSound);
			}
		});
	}

	private void initDatePicker() {
		final TextView dateText = (TextView) findViewById(R.id.date_text);
		mDatePicker = (DatePicker) findViewById(R.id.playback_date);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DATE);
		// Calendar months are zero-based, hence +1 for display. The picker's zero-based month goes
		// to getAbsolutTime unchanged, which is what Calendar.MONTH expects.
		dateText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
		mDatePicker.init(year, monthOfYear, dayOfMonth,
				new OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int y, int m,
							int d) {
						dateText.setText(y + "-" + (m + 1) + "-" + d);
					}
				});

		final RadioButton deviceRecord = (RadioButton) findViewById(R.id.playback_device_record);
		final RadioButton centerRecord = (RadioButton) findViewById(R.id.playback_center_record);

		// Any other stored source leaves both buttons unchecked until the user picks one.
		if (mSource == 2) {
			deviceRecord.setChecked(true);
		} else if (mSource == 3) {
			centerRecord.setChecked(true);
		}

		// The two buttons are kept exclusive by hand: checking one sets mSource and unchecks the
		// other. The new source only applies to the next query.
		deviceRecord
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mSource = 2;
							centerRecord.setChecked(false);
						}
					}
				});
		centerRecord
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mSource = 3;
							deviceRecord.setChecked(false);
						}
					}
				});

	}

	private void initDeviceList() {
		mDeviceListView = (DragListView) findViewById(R.id.playback_device_list);
		mCatalogLayout = (LinearLayout) findViewById(R.id.root);

		// The local database holds favorites and user groups. userId is concatenated into the SQL,
		// while ip is bound as a parameter.
		db = openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE, null);
		db.execSQL(CREATE_FAVORITE_SQL);
		db.execSQL(CREATE_GROUPS_SQL);
		db.execSQL(CREATE_CHANNELS_SQL);
		String favoriteSql = "select deviceId,channelId,channelNum,channelName from favorite "
				+ "where userId= " + mUserId + " and ip= ?";
		Cursor cursor = db.rawQuery(favoriteSql, new String[] { String.valueOf(mIp) });
		// Favorites root "-2" is the only favorites row shown at first. "-1" (single favorites)
		// hangs under it and is reached by expanding.
		ListElement favParent = new ListElement("-2", null,
				getString(R.string.favorite), false, true, null, 0, false,
				1, -1, -1);
		ListElement singleFav = new ListElement("-1", null,
				getString(R.string.single_favorite), false, true, "-2",
				1, false,
				1, -1, -1);
		mDeportmentsList.add(favParent);
		mDevicesList.add(favParent);
		mDevicesList.add(singleFav);
		ListElement l = null;
		// A favorite channel row stores the device id as its id and "channelId,channelNum" as its
		// number; the click handler splits this on the comma.
		while (cursor.moveToNext()) {
			l = new ListElement(cursor.getString(0), cursor.getString(1) + ","
					+ cursor.getString(2), cursor.getString(3), true, false,
					"-1", 1, false,
					1, -1, -1);
			mDevicesList.add(l);
		}
		String groupSql = "select id,groupName from groups " + "where userId= "
				+ mUserId + " and ip= ?";
		Cursor groupCursor = db.rawQuery(groupSql, new String[] { String.valueOf(mIp) });
		ListElement groupElement = null;
		while (groupCursor.moveToNext()) {
			// Group folders get id "-1"+groupId under "-2", and their channels get that id as
			// parent. So every favorite channel's parent contains "-1", which the click and drop
			// handlers use to tell favorites from server-tree channels.
			groupElement = new ListElement("-1" + groupCursor.getInt(0),
					String.valueOf(groupCursor.getInt(0)), groupCursor.getString(1),
					false, true, "-2", 1,
					false, 1, -1, -1);
			mDevicesList.add(groupElement);
			groupElement = null;
			String channelSql = "select deviceId,channelId,channelNum,channelName from channels "
					+ "where userId= "
					+ mUserId
					+ " and ip= ?"
					+ " and groupId= " + groupCursor.getInt(0);
			Cursor channelCursor = db.rawQuery(channelSql, new String[] { String.valueOf(mIp) });
			ListElement channelElement = null;
			while (channelCursor.moveToNext()) {
				channelElement = new ListElement(channelCursor.getString(0),
						channelCursor.getString(1) + "," + channelCursor.getString(2),
						channelCursor.getString(3), true, false,
						"-1" + groupCursor.getInt(0),
						2, false,
						1, -1, -1);
				mDevicesList.add(channelElement);
				channelElement = null;
			}
			channelCursor.close();
		}

		groupCursor.close();
		cursor.close();
		// All cursors and the database are closed here; later code only uses the in-memory lists.
		db.close();
		db = null;
		DHCFLGetFileResponse.Department rootD = DHClientManager
				.getCMSClientSingleInstance().getMDepartments();
		// Without a server tree only the favorites rows built above are listed.
		if (rootD == null) {
			DHClientManager.instance().setDMSListeners(null);
			DHClientManager.getCMSClientSingleInstance()
					.setNetEventListener(null);
		} else {
			// The server tree is walked from the root at level 0 with no parent.
			getChannelByDepart(rootD, 0, null);
		}
		// The adapter overrides getCount and getItem to read mDeportmentsList, so changes to that
		// list show after notifyDataSetChanged.
		mTreeViewAdapter = new TreeViewAdapter(this, R.layout.changel_item,
				mDeportmentsList);
		mDeviceListView.setAdapter(mTreeViewAdapter);
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Channel rows (no children) open playback; folders and devices expand, collapse
				// or navigate.
				if (!mDeportmentsList.get(position).isMhasChild()) {
					// Each window holds one playback, so the selected window must be empty first.
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
						Toast.makeText(PlayBackActivity.this,
								R.string.playback_open_already,
								2000).show();
					} else {
						ListElement l = mDeportmentsList.get(position);
						String deviceId = l.getParent();
						int num = 0;
						// Favorites path: the stored id is the device id. The device must still be
						// in the server tree, and the playback right is taken from the server-tree
						// channel with the same channel id. Example: num "abc,3" gives channelId
						// "abc" and channel number 3.
						if (deviceId != null) {
							if (deviceId.contains("-1")) {
								deviceId = l.getId();
								String[] temp = l.getNum().split(",");
								String channelId = temp[0];
								num = Integer.parseInt(temp[1]);
								boolean isInTree = hasDevice(deviceId, l);
								if (isInTree == false) {
									Toast.makeText(PlayBackActivity.this,
											getString(R.string.device_remove),
											2000).show();
									return;
								}
								boolean hasRight = getPlaybackRight(channelId);
								if (hasRight == true) {
									l.setPlaybackRight(true);
								} else {
									l.setPlaybackRight(false);
								}
							} else {
								// Server-tree channel: the parent is the device id, and getNum
								// holds the channel number.
								num = Integer.parseInt(l.getNum());
							}
						}

						if (l.getPlaybackRight() == false) {
							Toast.makeText(PlayBackActivity.this,
									getString(R.string.no_playbcak_right),
									2000).show();
						} else {
							// Camera id is deviceId + "$" + zero-based channel index. Example:
							// device "1000", channel 3 gives "1000$2".
							String cameraid = new StringBuilder()
									.append(deviceId).append("$").append(num - 1)
									.toString();
							// The query covers the whole picked day, from 00:00:00 to 23:59:59.
							mStartTime = getAbsolutTime(
									mDatePicker.getYear(),
									mDatePicker.getMonth(),
									mDatePicker.getDayOfMonth(), true);
							mEndTime = getAbsolutTime(mDatePicker.getYear(),
									mDatePicker.getMonth(),
									mDatePicker.getDayOfMonth(), false);
							getFileList(mStartTime, mEndTime, cameraid);
						}
					}
				} else {
					// Breadcrumb mode. DeviceTypeID -1 marks folders (departments, favorites,
					// groups), since only devices are built with their type id.
					if (mTreeType != 1 && mTreeType != 2) {
						mCatalogLayout.setVisibility(View.VISIBLE);
						if (mDeportmentsList.get(position).getDeviceTypeID() == -1) {
							mDeportmentsList.get(position).setExpanded(true);

							final int level = mDeportmentsList.get(position).getLevel();
							final int nLevel = level + 1;
							final String titleString = mDeportmentsList.get(position).getOutlineTitle();
							String pId = mDeportmentsList.get(position).getId();
							mParentId = mDeportmentsList.get(position).getParent();
							mDeportmentsList.clear();
							// The backward scan inserts at index 0, which keeps the master-list
							// order. It stops before index 0, where the favorites root sits; that
							// root is never a child.
							for (int i = mDevicesList.size() - 1; i > 0; i--) {
								ListElement deviceElement = mDevicesList.get(i);
								String p = deviceElement.getParent();
								boolean hasChild = deviceElement.isMhasChild();
								// Favorites folders list all their children, channels included.
								// Department folders list only children that themselves have
								// children, namely sub-departments and devices.
								if (pId.contains("-1")) {
									if (p != null && p.equals(pId)) {
										deviceElement.setLevel(nLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(0, deviceElement);
									}
								} else {
									if (p != null && p.equals(pId) && hasChild) {
										deviceElement.setLevel(nLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(0, deviceElement);
									}
								}
							}
							mTreeViewAdapter.notifyDataSetChanged();
							// The breadcrumb returns to the level above; for a level-0 folder this
							// is -1, which BackClick treats as the root.
							final int parentLevel = level - 1;
							TextView child = new TextView(PlayBackActivity.this);
							child.setText(Html.fromHtml("<u>" + titleString
									+ "</u>"));
							child.append(">");
							child.setTextSize(20);
							child.setTextColor(getResources().getColor(R.color.listview_text_bg));
							child.setOnClickListener(new BackClick(
									parentLevel, mParentId));
							mCatalogLayout.addView(child);
						} else {
							// Non-folder rows (devices) expand in place even in breadcrumb mode.
							if (mDeportmentsList.get(position).isExpanded()) {
								mDeportmentsList.get(position).setExpanded(
										false);
								ListElement deviceElement = mDeportmentsList
										.get(position);
								ArrayList<ListElement> temp = new ArrayList<ListElement>();
								// Collapse removes the following rows until one at the same or a
								// higher level. Example: a level-1 device at 3 with level-2
								// channels at 4..6 and another device at 7 loses rows 4..6.
								for (int i = position + 1; i < mDeportmentsList
										.size(); i++) {
									if (deviceElement.getLevel() >= mDeportmentsList
											.get(i).getLevel()) {
										break;
									}
									temp.add(mDeportmentsList.get(i));
								}
								mDeportmentsList.removeAll(temp);
								mTreeViewAdapter.notifyDataSetChanged();
							} else {
								// Only online devices (status 1) expand.
								if (mDeportmentsList.get(position)
										.getIsOnline() == 1) {
									mDeportmentsList.get(position).setExpanded(
											true);

									int nextLevel = mDeportmentsList.get(
											position).getLevel() + 1;
									for (int i = mDevicesList.size() - 1; i > 0; i--) {
										ListElement deviceElement = mDevicesList
												.get(i);
										String p = deviceElement.getParent();
										String pId = mDeportmentsList.get(
												position).getId();
										boolean hasChild = deviceElement
												.isMhasChild();
										// Single favorites ("-1") gets every child; other rows get
										// only leaves, their channels.
										if ("-1".equals(pId)) {
											if (p != null && p.equals(pId)) {
												deviceElement
														.setLevel(nextLevel);
												deviceElement
														.setExpanded(false);
												// Each match is inserted right after the row while
												// the master list is scanned backwards, so the
												// children keep their master-list order.
												mDeportmentsList.add(
														position + 1,
														deviceElement);
											}
										} else {
											if (p != null && p.equals(pId)
													&& (!hasChild)) {
												deviceElement
														.setLevel(nextLevel);
												deviceElement
														.setExpanded(false);
												mDeportmentsList.add(
														position + 1,
														deviceElement);
											}
										}
									}
									mTreeViewAdapter.notifyDataSetChanged();
								}
							}
						}
					} else {
						// Tree types 1 and 2: every node expands in place, with indentation by
						// level from getView.
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList
									.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList
									.size(); i++) {
								if (deviceElement.getLevel() >= mDeportmentsList
										.get(i).getLevel()) {
									break;
								}
								temp.add(mDeportmentsList.get(i));
							}
							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position).setExpanded(true);
								int nextLevel = mDeportmentsList.get(position)
										.getLevel() + 1;
								for (int i = mDevicesList.size() - 1; i > 0; i--) {
									ListElement deviceElement = mDevicesList
											.get(i);
									String p = deviceElement.getParent();
									String pId = mDeportmentsList.get(position)
											.getId();
									if (p != null && p.equals(pId)) {
										deviceElement.setLevel(nextLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(position + 1,
												deviceElement);
									}
								}
								mTreeViewAdapter.notifyDataSetChanged();
							}
						}
					}

				}
			}
		});
		// Dragging a channel from the list onto a window: OnDraging selects the window under the
		// finger, and OnStopDrag opens the channel there with the same checks as a click.
		mListDragListener = new DragListView.DragListener() {
			int index = -1;

			@Override
			public void OnStopDrag(ListElement element) {
				// index stays -1 if the drag never passed over a window, and then the drop does
				// nothing.
				if (index != -1) {
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
						Toast.makeText(PlayBackActivity.this,
								R.string.playback_open_already,
								2000).show();
					} else {
						String deviceId = element.getParent();
						int num = 0;
						if (deviceId != null) {
							if (deviceId.contains("-1")) {
								deviceId = element.getId();
								String[] temp = element.getNum().split(",");
								String channelId = temp[0];
								num = Integer.parseInt(temp[1]);
								boolean isInTree = hasDevice(deviceId, element);
								if (isInTree == false) {
									Toast.makeText(PlayBackActivity.this,
											getString(R.string.device_remove),
											2000).show();
									return;
								}
								boolean hasRight = getPlaybackRight(channelId);
								if (hasRight == true) {
									element.setPlaybackRight(true);
								} else {
									element.setPlaybackRight(false);
								}
							} else {
								num = Integer.parseInt(element.getNum());
							}

							// Unlike the click handler, the right check here runs only when the
							// element has a parent.
							if (element.getPlaybackRight() == false) {
								Toast.makeText(PlayBackActivity.this,
										getString(R.string.no_playbcak_right),
										2000).show();
								return;
							} else {
								String cameraid = new StringBuilder()
										.append(deviceId).append("$")
										.append((num - 1)).toString();
								mStartTime = getAbsolutTime(
										mDatePicker.getYear(),
										mDatePicker.getMonth(),
										mDatePicker.getDayOfMonth(), true);
								mEndTime = getAbsolutTime(mDatePicker.getYear(),
										mDatePicker.getMonth(),
										mDatePicker.getDayOfMonth(), false);
								getFileList(mStartTime, mEndTime, cameraid);
							}
						}
						index = -1;
					}
				}
			}

			@Override
			public void OnDraging(int x, int y, int offsetX, int offsetY) {
				// Raw coordinates become wall coordinates by removing the list width; y is
				// corrected by the drag's offsetY.
				int clickX = x - LISTWIDTH;
				int clickY = y + offsetY;
				int showWindowCount = getShowWindowCount();
				for (int i = 0; i < showWindowCount; i++) {
					final WindowParam tempParam = mSurfaceWindow[i].WindowParam;
					if (tempParam != null) {
						if (tempParam.start.x < clickX && clickX < tempParam.end.x
								&& tempParam.start.y < clickY && clickY < tempParam.end.y) {
							index = i;
							mSurfaceWindow[mCurrentChoseId].unChoose();
							mSurfaceWindow[i].choose();
							mCurrentChoseId = i;
							// Sound follows the selection: other windows are muted, and the new
							// one plays sound only if the global toggle is on.
							for (int j = 0; j < WINDOWCOUNT; j++) {
								if ((j != i) && (mSurfaceWindow[j].surfacePlayer != null)) {
									mSurfaceWindow[j].surfacePlayer.stopSound();
								}
							}
							if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
								if (mSoundOn) {
									mSurfaceWindow[mCurrentChoseId].surfacePlayer
											.playSound();
								}
							}
							// 切换窗口时，要重新获取该窗口的录像列表
							if (mSurfaceWindow[mCurrentChoseId].surfacePlayer == null) {
								mPlayButton
										.setImageResource(R.drawable.playback_play);
							} else {
								// Switching to a playing window restores its day, hour, file list
								// and index into the globals and redraws the bars. Example:
								// startOfDay S, currentTime S+7500 and hour 2 give day progress
								// 7500 and hour progress 300.
								mStartTime = mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay;
								mEndTime = mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay;
								mCurrentHour = mSurfaceWindow[mCurrentChoseId].recordParam.currentHour;
								mRecordInfos.clear();
								mSeekBarRecordSource = mSurfaceWindow[mCurrentChoseId].recordSource;
								for (int j = 0; j < mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
										.size(); j++) {
									mRecordInfos
											.add(copyRecordInfo(mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
													.get(j)));
								}
								mCurrentIndex = mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex;
								float currentTime = mSurfaceWindow[mCurrentChoseId].recordParam.currentTime
										- mStartTime;
								float absoluteTime = mSurfaceWindow[mCurrentChoseId].recordParam.currentTime
										- mCurrentHour * ONEHOUR - mStartTime;
								refrashSeekBar(currentTime, absoluteTime,
										mStartTime);
								if ((mSurfaceWindow[mCurrentChoseId].playState == PlayerState.Playing)
										&& !mSurfaceWindow[mCurrentChoseId].isOneFrameMode) {
									mPlayButton
											.setImageResource(R.drawable.playback_pause);
								} else {
									mPlayButton
											.setImageResource(R.drawable.playback_play);
								}
							}
							break;
						}
					}
				}
			}
		};
		mDeviceListView.setDragLiserner(mListDragListener);
	}

	/**
	 * One breadcrumb entry: level is the level to return to, and parentId is the folder whose
	 * children are listed when the entry is tapped.
	 */
	public class BackClick implements OnClickListener {
		private int level;
		private String parentId;

		public BackClick(int level, String parentId) {
			this.level = level;
			this.parentId = parentId;
		}

		@Override
		public void onClick(View view) {
			int nextLevel = level + 1;
			// Level -1 returns to the root: every node without a parent is listed, and the
			// breadcrumb bar is hidden.
			if (level == -1) {
				mDeportmentsList.clear();
				mCatalogLayout.setVisibility(View.GONE);
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();
					if (p == null) {
						deviceElement.setLevel(nextLevel);
						deviceElement.setExpanded(false);
						mDeportmentsList.add(0, deviceElement);
					}
				}
				mTreeViewAdapter.notifyDataSetChanged();
			} else {
				boolean bIsfirst = true;
				mDeportmentsList.clear();
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();

					// Otherwise the sub-folders and devices of parentId are listed. mParentId is
					// set from the first node scanned with id parentId, so the next breadcrumb can
					// climb one more level.
					if (p != null && p.equals(parentId)) {
						if (deviceElement.isMhasChild()) {
							deviceElement.setLevel(nextLevel);
							deviceElement.setExpanded(false);
							mDeportmentsList.add(0, deviceElement);
						}
					}

					if (deviceElement.getId().equals(parentId)
							&& bIsfirst == true) {
						bIsfirst = false;
						mParentId = deviceElement.getParent();
					}

				}
				mTreeViewAdapter.notifyDataSetChanged();
			}
			// The tapped entry and every entry after it are removed; opening a folder again adds
			// its entry back.
			int len = mCatalogLayout.getChildCount();
			boolean isRemove = false;
			List<View> childs = new ArrayList<View>();
			for (int i = 0; i < len; i++) {
				if (isRemove) {
					childs.add(mCatalogLayout.getChildAt(i));
				}
				if (mCatalogLayout.getChildAt(i) == view) {
					isRemove = true;
					childs.add(view);
				}
			}
			for (int i = 0; i < childs.size(); i++) {
				mCatalogLayout.removeView(childs.get(i));
			}
		}

	}

	private void initMainBtn() {
		mMainBtnView = findViewById(R.id.main_btn);
		mMainBtn = (ImageView) mMainBtnView.findViewById(R.id.menu_btn);
		mMainBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu popup is built on first use. dismiss(true) drops it, so the next click
				// builds it again.
				if (mMainMenuWindow == null) {
					LayoutInflater inflater = (LayoutInflater) PlayBackActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View menu = inflater.inflate(R.layout.menu, null);
					initMenu(menu);
					mMainMenuWindow = new PopupWindow(menu, MENU_WIDTH,
							MENU_HEIGHT);
					mMainMenuWindow
							.setAnimationStyle(R.style.popuAnimation);
				}
				// Right-aligned, with its top at half the screen height minus MENU_WIDTH.
				mMainMenuWindow.showAtLocation(mScreenWallLayout,
						Gravity.TOP | Gravity.RIGHT, 0, mScreenHeight
								/ 2 - MENU_WIDTH);
				// The centre button appears 500 ms later, after the popup's animation.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMain.setVisibility(View.VISIBLE);
					}
				}, 500);
				mMainMenuWindow.update();
			}

		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainBtnView.setLayoutParams(params);
	}

	private void initMenu(View view) {
		Bitmap bitmap = BitmapFactory.decodeResource(PlayBackActivity.this
				.getResources(), R.drawable.main_live_n);

		int width = MENU_WIDTH;
		int height = MENU_HEIGHT;
		// Buttons are placed around the popup's right edge using squareSide = (height/4)*sqrt(2).
		// Example: 390/4 = 97 in integer math, times 1.414 gives 137.
		int squareSide = (int) ((height / 4) * Math.sqrt(2));
		int btnWidth = bitmap.getWidth();

		ImageView preView = (ImageView) view.findViewById(R.id.preview);
		preView.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - btnWidth, 20));
		preView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each navigation button calls exit before starting the next screen and finishing,
				// so players stop and listeners detach first.
				exit();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LivePreviewActivity.class);
				PlayBackActivity.this.startActivity(intent);
				finish();
			}
		});

		ImageView playBack = (ImageView) view.findViewById(R.id.playback);
		playBack.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - squareSide + 5, height / 2 - squareSide + 5));
		// Already on the playback screen, so this button does nothing.
		playBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mMain = (ImageView) view.findViewById(R.id.main_btn);
		mMain.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - btnWidth, height / 2 - btnWidth / 2));
		mMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMain.setVisibility(View.INVISIBLE);
				mMainMenuWindow.dismiss();
			}
		});

		ImageView localConfig = (ImageView) view.findViewById(R.id.localconfig);
		localConfig.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, 20, height / 2 - btnWidth / 2));
		localConfig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LocalConfigActivity.class);
				PlayBackActivity.this.startActivity(intent);
				finish();
			}
		});

		ImageView help = (ImageView) view.findViewById(R.id.help);
		help.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - btnWidth, height - btnWidth - 20));
		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				intent.putExtra("URL", "file:///android_asset/htmls/login.html");
				intent.setClass(getApplicationContext(), WebViewActivity.class);
				PlayBackActivity.this.startActivity(intent);
				finish();
			}
		});

		ImageView localFile = (ImageView) view.findViewById(R.id.localfile);
		localFile.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - squareSide + 5, height - squareSide - 5));
		localFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LocalFileTabActivity.class);
				PlayBackActivity.this.startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Draws the tree rows from mDeportmentsList with the ViewHolder pattern; indentation and icons
	 * depend on mTreeType, the row kind and its expanded and online state.
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.list_unexpand;
		private int mIconExpand = R.drawable.list_expand;

		class ViewHolder {
			ImageView Expandicon;
			ImageView deviceIcon;
			TextView textTitle;
			ImageView chooseIcon;
		}

		@SuppressWarnings("unchecked")
		public TreeViewAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDeportmentsList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDeportmentsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView
						.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.changel_icon);
				holder.textTitle = (TextView) convertView
						.findViewById(R.id.changel_item_desc);
				holder.chooseIcon = (ImageView) convertView
						.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ListElement l = mDeportmentsList.get(position);
			int level = l.getLevel();
			// Tree types 1 and 2 indent 35 px per level; type 3 does not indent. Channel rows
			// override this below.
			if (mTreeType == 1
					|| mTreeType == 2) {
				holder.Expandicon.setPadding(level * 35, holder.Expandicon
						.getPaddingTop(), 0, holder.Expandicon
						.getPaddingBottom());
			} else if (mTreeType == 3) {
				holder.Expandicon.setPadding(0, holder.Expandicon
						.getPaddingTop(), 0, holder.Expandicon
						.getPaddingBottom());
			}
			holder.textTitle.setText(l.getOutlineTitle());
			holder.Expandicon.setVisibility(View.VISIBLE);
			holder.Expandicon.setImageResource(mIconCollapse);
			holder.deviceIcon.setVisibility(View.VISIBLE);
			// Rows without a parent are folders: no device icon, and the arrow shows expanded or
			// collapsed.
			if (!l.isMhasParent()) {
				holder.deviceIcon.setVisibility(View.GONE);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
			} else {
				// Devices show an offline icon when the status is not 1; only online devices
				// change their arrow, since only they can expand.
				if (l.isMhasChild()) {
					int normalImage = R.drawable.list_device;
					int downImage = R.drawable.list_device_off;
					holder.deviceIcon.setBackgroundResource(normalImage);
					if (l.getIsOnline() != 1) {
						holder.deviceIcon
								.setBackgroundResource(downImage);
					} else {
						if (!l.isExpanded()) {
							holder.Expandicon
									.setImageResource(mIconCollapse);
						} else {
							holder.Expandicon
									.setImageResource(mIconExpand);
						}
					}
				} else {
					// Channels get a fixed 35 px in type 3, or 16 px per level otherwise. The
					// arrow is INVISIBLE rather than GONE, so the icon stays aligned.
					if (mTreeType == 3) {
						holder.Expandicon.setPadding(35, holder.Expandicon
								.getPaddingTop(), 0, holder.Expandicon
								.getPaddingBottom());
					} else {
						holder.Expandicon.setPadding(level * 16,
								holder.Expandicon.getPaddingTop(), 0,
								holder.Expandicon.getPaddingBottom());
					}
					holder.Expandicon.setVisibility(View.INVISIBLE);
					holder.deviceIcon.setBackgroundResource(
							R.drawable.list_channel);
				}
			}
			return convertView;
		}
	}

	// 按照日期picker得到日期时间（绝对时间）
	private int getAbsolutTime(int year, int month, int day, boolean isStart) {
		// Uses the default time zone. The calendar keeps the current milliseconds, but dividing by
		// 1000 drops them, so the result is whole epoch seconds.
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		if (isStart) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
		} else {
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
		}
		String currentDate = String.valueOf(c.getTime().getTime() / 1000);
		return Integer.valueOf(currentDate);
	}

	/**
	 * Depth-first walk of the server tree that appends departments, devices and channels to
	 * mDevicesList, with parent ids and levels. Only root rows also go into the visible
	 * mDeportmentsList.
	 */
	private void getChannelByDepart(DHCFLGetFileResponse.Department rootD,
			int level, String parentID) {
		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		// Tree type 1 lists a department as a level-0 root only if it directly holds a device that
		// passes hasCodeDevice, so nested departments with devices all appear as top-level rows.
		if (mTreeType == 1) {
			if ((len > 0) && hasCodeDevice(devices)) {
				level = 0;
				if (!mDepTempMap.containsKey(rootD.getId())) {
					ListElement deparment = new ListElement(rootD.getId(), null,
							rootD.getName(), false, true, null, level, false,
							1, -1, -1);
					mDeportmentsList.add(deparment);
					mDevicesList.add(deparment);
					mDepTempMap.put(rootD.getId(), 1);
				}
			}
		} else {
			// Other tree types add every department once; only level-0 ones are visible roots, and
			// deeper ones are reached through their parent id.
			if (!mDepTempMap.containsKey(rootD.getId())) {
				ListElement deparment;
				if (level == 0) {
					deparment = new ListElement(rootD.getId(), null, rootD
							.getName(), false, true, null, level, false,
							1, -1, -1);
					mDeportmentsList.add(deparment);
				} else {
					deparment = new ListElement(rootD.getId(), null, rootD
							.getName(), false, true, parentID, level, false,
							1, -1, -1);
				}
				mDevicesList.add(deparment);
				mDepTempMap.put(rootD.getId(), 1);
			}
		}
		// Sub-departments are visited before this department's devices, so mDevicesList holds the
		// department, then its subtree, then its own devices and channels.
		Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart(otherDs.get(j), level + 1, rootD.getId());
			}
		}

		for (int i = 0; i < len; i++) {
			DHCFLGetFileResponse.Device device = devices.get(i);
			Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
			int clen = channels.size();
			// Status defaults to 2 unless the shared DeviceStatus map has an entry, which is read
			// while holding the map's monitor.
			int status = 2;
			HashMap<String, Integer> devicesStatus = DeviceStatus.getInstance().devicesStatus;
			synchronized (devicesStatus) {
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (status != state) {
						status = state;
					}
				}
			}
			if (mDevTempMap.containsKey(device.getId()) == false) {
				// Devices with no channels get no row, but the loop below still adds any channels
				// the device lists.
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(),
							null, device.getTitle(), true, true, rootD.getId(),
							level + 1, false, status,
							device.getTypeid(), device.getAssistStream());
					mDevicesList.add(deviceEle);
					mDevTempMap.put(device.getId(), 1);
				}
			}
			// The right string lists 1-based channel numbers separated by commas; they are stored
			// 0-based and matched against the channel's position j. Example: "1,3" gives keys 0
			// and 2, so the first and third channels may be played.
			String playbackRight = device.getPlaybackRight();
			Map<Integer, Integer> playbackRightMap = new HashMap<Integer, Integer>();
			if (playbackRight != null) {
				String[] rights = playbackRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					playbackRightMap.put(Integer.valueOf(rights[j]) - 1, 1);
				}
			}
			for (int j = 0; j < clen; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (mCTempMap.containsKey(channel.getId()) == false) {
					ListElement channelEle = new ListElement(channel.getId(),
							channel.getNum(), channel.getTitle(), true, false,
							device.getId(), level + 2,
							false, 1,
							-1, device.getAssistStream());
					if (playbackRightMap.containsKey(j)) {
						channelEle.setPlaybackRight(true);
					} else {
						channelEle.setPlaybackRight(false);
					}
					mDevicesList.add(channelEle);
					mCTempMap.put(channel.getId(), 1);
				}
			}
		}
	}

	private boolean hasCodeDevice(Stack<DHCFLGetFileResponse.Device> devices) {
		// Servers whose version starts with "2.2" always count as having devices; others need a
		// type id in [DEVICE_BASE, DECODER_BASE).
		if (!mDssVersion.startsWith("2.2")) {
			for (DHCFLGetFileResponse.Device d : devices) {
				int type = d.getTypeid();
				if ((type >= DEVICE_BASE) && (type < DECODER_BASE)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Applies the window's slot geometry, or the whole video area if it is the selected window in
	 * full-screen mode, to both the container and its frame.
	 */
	private void resertSurfaceViewSize(int index) {
		RelativeLayout layout = mSurfaceWindow[index].SurfaceBack;
		WindowParam param = mSurfaceWindow[index].WindowParam;
		int x = param.start.x;
		int y = param.start.y;
		int width = param.end.x - param.start.x;
		int height = param.end.y - param.start.y;
		if (mIsFullScreen && (index == mCurrentChoseId)) {
			x = 0;
			y = 0;
			height = mPreviewParentHeight;
			width = mPreviewParentWidth;
		}
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
				x, y));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		mSurfaceWindow[index].SurfaceFrame.setLayoutParams(params);
	}

	private void normalMode(final int count, final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Grid side is sqrt(count), so 4 gives 2x2 with cells of half the area. Example:
				// 880x535 gives 440x267 cells, and window 3 sits at (440,267). The work runs on
				// the UI thread.
				int sqrt = (int) Math.sqrt(count);
				int nWindowHeight = mPreviewParentHeight / sqrt;
				int nWindowWidth = mPreviewParentWidth / sqrt;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (i < count) {
						int x = (i % sqrt) * nWindowWidth;
						int y = (i / sqrt) * nWindowHeight;
						Point startPoint = new Point(x, y);
						Point centrePoint = new Point(x + nWindowWidth / 2, y
								+ nWindowHeight / 2);
						Point endPoint = new Point(x + nWindowWidth, y
								+ nWindowHeight);
						WindowParam windowParam = new WindowParam(nWindowWidth,
								nWindowHeight, startPoint, centrePoint,
								endPoint);
						mSurfaceWindow[i].WindowParam = windowParam;
						if (show) {
							mSurfaceWindow[i].add();
						}
						mSurfaceWindow[i].SurfaceBack
								.setLayoutParams(new AbsoluteLayout.LayoutParams(
										nWindowWidth, nWindowHeight, x, y));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								nWindowWidth, nWindowHeight);
						mSurfaceWindow[i].SurfaceFrame.setLayoutParams(params);
					} else {
						mSurfaceWindow[i].remove();
					}
				}
			}
		});
	}

	/**
	 * Maps the layout mode to the number of windows that hit tests and full-screen toggling walk
	 * through.
	 */
	private int getShowWindowCount() {
		int showWindowCount = 0;
		switch (mWindowMode) {
		case Four:
			showWindowCount = 4;
			break;
		case Six:
			showWindowCount = 6;
			break;
		case Nine:
			showWindowCount = 9;
			break;
		case SixTeen:
			showWindowCount = 16;
			break;
		default:
			break;
		}
		return showWindowCount;
	}

	/**
	 * Returns false for a null slot; the drag code relies on this so a swap happens only when a
	 * free slot exists.
	 */
	private boolean channgeLayout(SurfaceWindow window, WindowParam param) {
		if (param == null) {
			return false;
		}
		RelativeLayout layout = window.SurfaceBack;
		int x = param.start.x;
		int y = param.start.y;
		int width = param.end.x - param.start.x;
		int height = param.end.y - param.start.y;
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
				x, y));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		window.SurfaceFrame.setLayoutParams(params);
		return true;
	}

	/**
	 * True when the given width times the ratio fits within the given height.
	 */
	private boolean getParams(int tvWallWidth, int tvWallHeight) {
		return !(tvWallWidth * mWindowScale > tvWallHeight);
	}

	/**
	 * Local time of day for epoch seconds: type 2 drops the seconds ("08:15"), any other type
	 * keeps them ("08:15:00").
	 */
	private String toDate(long time, int type) {
		Date nDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long millis = 1000 * time;
		nDate.setTime(millis);
		String[] date = dateFormat.format(nDate).split(" ");
		if (type == 2) {
			return date[1].substring(0, date[1].length() - 3);
		} else
			return date[1];
	}

	/**
	 * Formats epoch seconds for the "clock=begin-end" range that playBack passes to play(), using
	 * the default time zone and a literal Z.
	 */
	private String toClockDate(long time) {
		Date nDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		long millis = 1000 * time;
		nDate.setTime(millis);
		return dateFormat.format(nDate);
	}

	/**
	 * Every callback returns false; GestureDetector needs a listener, and only the double-tap
	 * callbacks below act.
	 */
	private class GestureListener implements OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	private class DoubleTapListener implements OnDoubleTapListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap toggles full screen for the selected window. Other windows are hidden
			// with rendering off, and they come back and render again on the next double tap.
			if (mCanMove) {
				int showCount = getShowWindowCount();
				// Drag is blocked until this tap's ACTION_UP sets mCanMove again in
				// onDoubleTapEvent.
				mCanMove = false;
				if (mIsFullScreen) {
					mIsFullScreen = false;
					for (int i = 0; i < showCount; i++) {
						if (i == mCurrentChoseId) {
							resertSurfaceViewSize(mCurrentChoseId);
						} else {
							mSurfaceWindow[i].add();
						}
						if (mSurfaceWindow[i].surfacePlayer != null) {
							mSurfaceWindow[i].surfacePlayer.enableRender(true);
						}
					}
				} else {
					mIsFullScreen = true;
					for (int i = 0; i < showCount; i++) {
						if (i != mCurrentChoseId) {
							if (mSurfaceWindow[i].surfacePlayer != null) {
								mSurfaceWindow[i].surfacePlayer.enableRender(false);
							}
							mSurfaceWindow[i].remove();
						}
					}
					resertSurfaceViewSize(mCurrentChoseId);
				}
				mCurrentMoveView = null;
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				mCanMove = true;
			}
			return false;
		}

	}

	/**
	 * Drag a window over another to swap their slots. mFreeSlot holds the free slot the dragged
	 * window will land in when released.
	 */
	private class GestureDetectorClass extends GestureDetector implements
			OnTouchListener {
		int clickX = 0, clickY = 0, currentId = 0, centerX, centerY;
		int showWindowCount = 0;

		public GestureDetectorClass(Context context,
				android.view.GestureDetector.OnGestureListener gestureListener) {
			super(context, gestureListener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			// Converts raw screen coordinates into screen-wall coordinates.
			int transX = mScreenWallLayout.getLeft() + LISTWIDTH;
			int transY = mScreenWallLayout.getTop();
			// Touches on views other than a SurfaceView only feed the gesture detector.
			if (!(v instanceof SurfaceView)) {
				mCanMove = true;
				handled = onTouchEvent(event);
			} else {
				if (mCanMove) {
					// Only one window is dragged at a time; touches on other surfaces are ignored
					// until it is released.
					if ((mCurrentMoveView == null) || (v == mCurrentMoveView)) {
						if (!mIsFullScreen) {
							showWindowCount = getShowWindowCount();
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
							// On press: find the window under the finger, select it, bring it to
							// the front, remember its slot as the free slot, and restore its
							// playback state as SimpleClick does.
							case MotionEvent.ACTION_DOWN:
								clickX = (int) event.getRawX() - transX;
								clickY = (int) event.getRawY() - transY;
								mFreeSlot = null;
								for (int i = 0; i < showWindowCount; i++) {
									final WindowParam tempParam = mSurfaceWindow[i].WindowParam;
									if ((tempParam != null)
											&& (tempParam.start.x < clickX)
											&& (clickX < tempParam.end.x)
											&& (tempParam.start.y < clickY)
											 && (clickY < tempParam.end.y)) {
										mFreeSlot = tempParam;
										currentId = i;
										mCurrentChoseId = i;
										centerX = tempParam.center.x;
										centerY = tempParam.center.y;
										mCurrentMoveView = v;
										mScreenWallLayout.bringChildToFront(mSurfaceWindow[i].SurfaceBack);
										mSurfaceWindow[i].choose();
										for (int j = 0; j < WINDOWCOUNT; j++) {
											if ((j != i) && (mSurfaceWindow[j].surfacePlayer != null)) {
												mSurfaceWindow[j].surfacePlayer.stopSound();
											}
										}
										if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
											if (mSoundOn) {
												mSurfaceWindow[mCurrentChoseId].surfacePlayer.playSound();
											}
										}

										if (mSurfaceWindow[mCurrentChoseId].surfacePlayer == null) {
											mPlayButton.setImageResource(R.drawable.playback_play);
										} else {
											mStartTime = mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay;
											mEndTime = mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay;
											mCurrentHour = mSurfaceWindow[mCurrentChoseId].recordParam.currentHour;
											mRecordInfos.clear();
											mSeekBarRecordSource = mSurfaceWindow[mCurrentChoseId].recordSource;
											for (int j = 0; j < mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
													.size(); j++) {
												mRecordInfos.add(copyRecordInfo(mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
														.get(j)));
											}
											mCurrentIndex = mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex;
											float currentTime = mSurfaceWindow[mCurrentChoseId].recordParam.currentTime
													- mStartTime;
											float absoluteTime = mSurfaceWindow[mCurrentChoseId].recordParam.currentTime
													- mCurrentHour * ONEHOUR - mStartTime;
											refrashSeekBar(currentTime,absoluteTime, mStartTime);
											if ((mSurfaceWindow[mCurrentChoseId].playState == PlayerState.Playing)
													&& !mSurfaceWindow[mCurrentChoseId].isOneFrameMode) {
												mPlayButton.setImageResource(R.drawable.playback_pause);
											} else {
												mPlayButton.setImageResource(R.drawable.playback_play);
											}
										}

									} else {
										mSurfaceWindow[i].unChoose();
									}
								}
								break;
							// On release the dragged window snaps into mFreeSlot: its own slot if
							// nothing moved, or the slot left by the last window it displaced.
							case MotionEvent.ACTION_UP:
								if (mSurfaceWindow[currentId] != null) {
									if (mFreeSlot != null) {
										channgeLayout(mSurfaceWindow[currentId],
												mFreeSlot);
										mSurfaceWindow[currentId].WindowParam = mFreeSlot;
									} else {
										channgeLayout(mSurfaceWindow[currentId],
												mSurfaceWindow[currentId].WindowParam);
									}
								}
								clickX = 0;
								clickY = 0;
								centerX = 0;
								centerY = 0;
								currentId = 0;
								mFreeSlot = null;
								mCurrentMoveView = null;
								break;
							// The dragged window follows the finger from its original slot. When
							// its centre enters another window, that window moves into the free
							// slot and its old slot becomes the free one. Example: dragging window
							// 0 over window 1 puts window 1 in slot 0 and frees slot 1 for window
							// 0.
							case MotionEvent.ACTION_MOVE:
								if ((mFreeSlot != null)
										&& (mSurfaceWindow[currentId] != null)
										&& (mSurfaceWindow[currentId].WindowParam != null)
										&& (mSurfaceWindow[currentId].SurfaceBack != null)) {
									int dx = (int) (event.getRawX() - transX - clickX);
									int dy = (int) (event.getRawY() - transY - clickY);
									int destX = mSurfaceWindow[currentId].WindowParam.start.x
											+ dx;
									int destY = mSurfaceWindow[currentId].WindowParam.start.y
											+ dy;
									int width = mSurfaceWindow[currentId].SurfaceBack.getWidth();
									int height = mSurfaceWindow[currentId].SurfaceBack.getHeight();
									mSurfaceWindow[currentId].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, destX, destY));
									centerX = mSurfaceWindow[currentId].WindowParam.center.x + dx;
									centerY = mSurfaceWindow[currentId].WindowParam.center.y + dy;
									for (int i = 0; i < showWindowCount; i++) {
										final WindowParam tempParam = mSurfaceWindow[i].WindowParam;
										if ((i != currentId)
												&& (tempParam != null)
												&& (tempParam.start.x < centerX)
												&& (centerX < tempParam.end.x)
												&& (tempParam.start.y < centerY)
												&& (centerY < tempParam.end.y)
												&& channgeLayout(
														mSurfaceWindow[i],
														mFreeSlot)) {
											WindowParam channgeParam = mFreeSlot;
											mFreeSlot = mSurfaceWindow[i].WindowParam;
											mSurfaceWindow[i].WindowParam = channgeParam;
											break;
										}
									}

								}
								break;
							default:
								break;
							}
						}
						// Multi-touch events don't go to the detector.
						if (event.getPointerCount() <= 1) {
							handled = onTouchEvent(event);
						} else {
							handled = false;
						}
					} else {
						handled = false;
					}
				} else {
					handled = onTouchEvent(event);
				}
			}
			return handled;
		}
	}

	public class SimpleClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// A tap selects that window; tapping the selected window changes nothing.
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (v == mSurfaceWindow[i].SurfaceView) {
					if (i != mCurrentChoseId) {
						mSurfaceWindow[mCurrentChoseId].unChoose();
						for (int j = 0; j < WINDOWCOUNT; j++) {
							if ((j != i)
									&& (mSurfaceWindow[j].surfacePlayer != null)) {
								mSurfaceWindow[j].surfacePlayer.stopSound();
							}
						}
						if ((mSurfaceWindow[i].surfacePlayer != null)
								&& mSoundOn) {
							mSurfaceWindow[i].surfacePlayer.playSound();
						}
						mSurfaceWindow[i].choose();
						mCurrentChoseId = i;
						// 切换窗口时，要重新获取该窗口的录像列表
						if (mSurfaceWindow[mCurrentChoseId].surfacePlayer == null) {
							mPlayButton
									.setImageResource(R.drawable.playback_play);
						} else {
							mStartTime = mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay;
							mEndTime = mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay;
							mCurrentHour = mSurfaceWindow[mCurrentChoseId].recordParam.currentHour;
							mRecordInfos.clear();
							mSeekBarRecordSource = mSurfaceWindow[mCurrentChoseId].recordSource;
							for (int j = 0; j < mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
									.size(); j++) {
								mRecordInfos
										.add(copyRecordInfo(mSurfaceWindow[mCurrentChoseId].surfaceRecordInfos
												.get(j)));
							}
							mCurrentIndex = mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex;
							float currentTime = mSurfaceWindow[mCurrentChoseId].recordParam.currentTime
									- mStartTime;
							float absoluteTime = mSurfaceWindow[mCurrentChoseId].recordParam.currentTime
									- mCurrentHour * ONEHOUR - mStartTime;
							refrashSeekBar(currentTime,absoluteTime, mStartTime);
							if ((mSurfaceWindow[mCurrentChoseId].playState == PlayerState.Playing)
									&& !mSurfaceWindow[mCurrentChoseId].isOneFrameMode) {
								mPlayButton
										.setImageResource(R.drawable.playback_pause);
							} else {
								mPlayButton
										.setImageResource(R.drawable.playback_play);
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * One playback window: its views, its player and its own copy of the record list and position.
	 * The activity keeps four in mSurfaceWindow, and exit sets them to null.
	 */
	private class SurfaceWindow {
		public SurfaceView SurfaceView;
		public RelativeLayout SurfaceBack;
		public RelativeLayout SurfaceFrame;
		public ImageView SurfaceIcon;
		public TextView SurfaceText;
		public ImageView SurfaceRecordView;
		public List<RecordInfo> surfaceRecordInfos;
		public WindowParam WindowParam;
		public PlayBackPlayer surfacePlayer;
		public PlayerState playState;
		public RecordParam recordParam = new RecordParam();
		public boolean isOneFrameMode = false;
		/**
		 * False while playBack's worker opens or moves the player; the seek bars ignore touches
		 * for this window until it is true again.
		 */
		public boolean canSeek = true;
		public int recordSource;
		/**
		 * Speed kept across reopening: playBack reapplies it after a seek opens a new player.
		 */
		public Speed speed = Speed.Normal;
		public String cameraid;
		/**
		 * Becomes true on the first onResolutionChange; snapshots and recording need it.
		 */
		public boolean canSnapshot = false;
		public boolean isRecording = false;
		public TimerTask cameraTimerTask;
		public Timer cameraTimer;
		/**
		 * Counts record-icon blinks; its parity picks the frame.
		 */
		public int recordIndex;

		public void Init(int i) {
			SurfaceBack = (RelativeLayout) findViewById(mSurfaceWidowRes[i]);
			SurfaceView = (SurfaceView) SurfaceBack
					.findViewById(R.id.preview);
			((IPlayView) SurfaceView).init(PlayBackActivity.this);
			GestureListener listener = new GestureListener();
			GestureDetectorClass detector = new GestureDetectorClass(
					PlayBackActivity.this, listener);
			DoubleTapListener doubleTapListener = new DoubleTapListener();
			detector.setOnDoubleTapListener(doubleTapListener);
			SurfaceView.setOnTouchListener(detector);
			SurfaceView.setOnClickListener(new SimpleClick());
			SurfaceFrame = (RelativeLayout) SurfaceBack
					.findViewById(R.id.frame);
			SurfaceRecordView = (ImageView) SurfaceBack
					.findViewById(R.id.camera);
			SurfaceIcon = (ImageView) SurfaceBack.findViewById(R.id.icon);
			SurfaceText = (TextView) SurfaceBack.findViewById(R.id.preview_text);
			surfaceRecordInfos = new ArrayList<RecordInfo>();
			playState = PlayerState.Stop;
			unChoose();
		}

		/**
		 * The frame colour marks the selection; the surface colour is only set while no video
		 * covers it.
		 */
		public void choose() {
			if (surfacePlayer == null) {
				SurfaceView.setBackgroundDrawable(mSurface_bg_pressed);
			}
			SurfaceFrame.setBackgroundResource(mSurfaceBackHighlight);
		}

		public void unChoose() {
			if (surfacePlayer == null) {
				SurfaceView.setBackgroundDrawable(mSurface_bg_normal);
			}
			SurfaceFrame.setBackgroundResource(mSurfaceBackNormal);
		}

		/**
		 * Hiding a window also stops rendering, and add restores both.
		 */
		public void remove() {
			SurfaceBack.setVisibility(View.GONE);
			SurfaceView.setVisibility(View.GONE);
			if (surfacePlayer != null) {
				surfacePlayer.enableRender(false);
			}
		}

		public void add() {
			SurfaceBack.setVisibility(View.VISIBLE);
			SurfaceView.setVisibility(View.VISIBLE);
			if (surfacePlayer != null) {
				surfacePlayer.enableRender(true);
			}
		}

	}

	private class HideControlThread extends Thread {
		public void run() {
			// A thread that stopThread dropped ends, also when a new one started meanwhile.
			while (mIsShow && mHideThread == this) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The button hides at exactly five idle seconds. Its fade-out then ends the thread
				// through stopThread, so the hide runs once per idle period.
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mMainBtnView.setVisibility(View.GONE);
							mMainBtnView.startAnimation(mHideAnimation);
							dismiss(false);
						}
					});
				}
			}
		}
	}

	/**
	 * Order matters: both listeners are detached (the next screen registers itself in its onCreate,
	 * before this one's onDestroy), dialogs and the menu close, then players stop, then the views
	 * are released. Afterwards every mSurfaceWindow entry is null.
	 */
	private void exit() {
		DHClientManager.instance().setDMSListeners(null);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
		dismiss(true);
		closeAll();
		mMusicCapture.clear();
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null) {
				mSurfaceWindow[i].WindowParam = null;
				((IPlayView) mSurfaceWindow[i].SurfaceView).uninit();
				mSurfaceWindow[i] = null;
			}
		}
	}

	/**
	 * true also drops the popup, so it is rebuilt next time. Nothing happens when the popup is not
	 * showing.
	 */
	private void dismiss(boolean flag) {
		if (mMainMenuWindow != null) {
			if (mMainMenuWindow.isShowing()) {
				mMainMenuWindow.dismiss();
				if (flag) {
					mMainMenuWindow = null;
				}
			}
		}
	}

	class Point {
		int x, y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * A window slot in screen-wall coordinates. center is what the drag code tests against other
	 * slots to decide a swap.
	 */
	class WindowParam {
		int width, height;
		Point start, center, end;

		public WindowParam(int width, int height, Point start, Point center,
				Point end) {
			super();
			this.width = width;
			this.height = height;
			this.start = start;
			this.center = center;
			this.end = end;
		}
	}

	private enum WindowMode {
		Four,
		Six,
		Nine,
		SixTeen,
	}

	/**
	 * Per-window position: day bounds and currentTime in epoch seconds, the hour of the day, and
	 * currentIndex into the window's surfaceRecordInfos.
	 */
	class RecordParam {
		int startOfDay, endOfDay, currentHour, currentIndex, currentTime;
	}

	/**
	 * New opens a file from its start (source 2 by time), SeekInOneFile moves the open player, and
	 * SeekInSeveralFile reopens with a clock range.
	 */
	private enum PlayType {
		New, SeekInOneFile, SeekInSeveralFile
	}

	private enum Speed {
		Normal, Fast_tow, Fast_four, Slow_tow, Slow_four
	}

	/**
	 * A favorite is still valid when a server-tree node other than itself, and not under a
	 * favorites folder, has the same device id.
	 */
	private boolean hasDevice(String deviceId, ListElement l) {
		for (int i = 0; i < mDevicesList.size(); i++) {
			String parentId = mDevicesList.get(i).getParent();

			if ((parentId != null) && !(parentId.contains("-1"))
					&& (mDevicesList.get(i) != l)
					&& deviceId.equals(mDevicesList.get(i).getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the playback right of the first node with this channel id, or false if none exists.
	 */
	private boolean getPlaybackRight(String channelId) {
		for (int i = 0; i < mDevicesList.size(); i++) {
			if ((mDevicesList.get(i).getId() != null)
					&& mDevicesList.get(i).getId().equals(channelId)) {
				return mDevicesList.get(i).getPlaybackRight();
			}
		}
		return false;
	}

	/**
	 * Returns a window's state to empty but leaves surfacePlayer to the caller. Cancelling both
	 * timers stops the record-icon blinking.
	 */
	private void resetWindow(int index) {
		mSurfaceWindow[index].cameraid = null;
		mSurfaceWindow[index].recordParam.currentHour = 0;
		mSurfaceWindow[index].recordParam.currentIndex = 0;
		mSurfaceWindow[index].recordParam.currentTime = 0;
		mSurfaceWindow[index].recordParam.endOfDay = 0;
		mSurfaceWindow[index].recordParam.startOfDay = 0;
		mSurfaceWindow[index].isRecording = false;
		mSurfaceWindow[index].recordIndex = 0;
		mSurfaceWindow[index].playState = PlayerState.Stop;
		mSurfaceWindow[index].surfaceRecordInfos.clear();
		mSurfaceWindow[index].isOneFrameMode = false;
		mSurfaceWindow[index].canSeek = true;
		if (mSurfaceWindow[index].cameraTimerTask != null) {
			mSurfaceWindow[index].cameraTimerTask.cancel();
			mSurfaceWindow[index].cameraTimerTask = null;
		}
		if (mSurfaceWindow[index].cameraTimer != null) {
			mSurfaceWindow[index].cameraTimer.cancel();
			mSurfaceWindow[index].cameraTimer = null;
		}
	}

	private void setOneFrameMode(boolean frame) {
		mSurfaceWindow[mCurrentChoseId].isOneFrameMode = frame;
		mSurfaceWindow[mCurrentChoseId].surfacePlayer
				.setPlayOneFrameMode(frame);
		// Resuming from pause sets playState back to Playing, so the next press pauses.
		if (mSurfaceWindow[mCurrentChoseId].playState == PlayerState.Pause) {
			mSurfaceWindow[mCurrentChoseId].surfacePlayer
					.pausePlayback(false, false);
			mSurfaceWindow[mCurrentChoseId].surfacePlayer.enableRender(true);
			mSurfaceWindow[mCurrentChoseId].playState = PlayerState.Playing;
		}
		if (frame) {
			mPlayButton.setImageResource(R.drawable.playback_play);
		} else {
			mPlayButton.setImageResource(R.drawable.playback_pause);
		}
		// getSpeedStr also stores the matching Speed in the window, which lets playBack reapply it
		// after a reopen.
		int speed = mSurfaceWindow[mCurrentChoseId].surfacePlayer
				.getPlaySpeed();
		final String str = getSpeedStr(speed, mCurrentChoseId);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSurfaceWindow[mCurrentChoseId].SurfaceText.setText(str);
			}
		});
	}

	/**
	 * Maps the player speed -4, -2, 0, 2 and 4 to a label and a Speed; any other value returns ""
	 * and keeps the stored Speed.
	 */
	private String getSpeedStr(int speed, int index) {
		String str = "";
		switch (speed) {
		case -4:
			str = " - 1/4x";
			mSurfaceWindow[index].speed = Speed.Slow_four;
			break;
		case -2:
			str = " - 1/2x";
			mSurfaceWindow[index].speed = Speed.Slow_tow;
			break;
		case 0:
			mSurfaceWindow[index].speed = Speed.Normal;
			break;
		case 2:
			str = " - 2x";
			mSurfaceWindow[index].speed = Speed.Fast_tow;
			break;
		case 4:
			str = " - 4x";
			mSurfaceWindow[index].speed = Speed.Fast_four;
			break;
		}
		return str;
	}

	private void close(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			// Recording stops before the player does, so the recording is ended through a live
			// player.
			if (mSurfaceWindow[index].isRecording) {
				stopRecord(index);
			}
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
			mSurfaceWindow[index].canSnapshot = false;
			mSurfaceWindow[index].speed = Speed.Normal;
			// Closing the selected window also clears the global list and hour; other windows only
			// lose their highlight.
			if (index == mCurrentChoseId) {
				mRecordInfos.clear();
				mCurrentHour = 0;
				mCurrentIndex = 0;
				mSurfaceWindow[index].choose();
				mPlayButton.setImageResource(R.drawable.playback_play);
			} else {
				mSurfaceWindow[index].unChoose();
			}
			mSurfaceWindow[index].SurfaceIcon.setVisibility(View.VISIBLE);
			mSurfaceWindow[index].SurfaceText.setText("");
			resetWindow(index);
			// Both bars are cleared on any close, including an unselected window.
			mOneHourSeekBar.clear();
			mOneDaySeekBar.clear();
		}
	}

	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i);
		}
		mRecordInfos.clear();
		mCurrentHour = 0;
		mCurrentIndex = 0;
	}

	private void snapShot() {
		if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
			// Silently does nothing until onResolutionChange has marked the window ready. The
			// shutter sound plays before the capture.
			if (mSurfaceWindow[mCurrentChoseId].canSnapshot) {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					Date now = new Date();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String strFileName = PICTUREPATH + df.format(now) + ".jpg";
					mMusicCapture.playSound(0, 0);
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer
							.snapPicture(strFileName, IMAGEQUALITY)) {
						Toast.makeText(PlayBackActivity.this,
								R.string.snapshot_success, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.snapshot_failed, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.snapshot_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Quiet variant used by startRecord for the cover image; returns false whenever any check or
	 * the capture fails.
	 */
	private boolean snapShot(String fileName) {
		if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
			if (mSurfaceWindow[mCurrentChoseId].canSnapshot) {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer
							.snapPicture(fileName, IMAGEQUALITY)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void record(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			boolean record = mSurfaceWindow[index].isRecording;
			if (record) {
				stopRecord(index);
			} else {
				startRecord(index);
			}
		}
	}

	private void startRecord(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			// Recording needs a playing or paused window, mounted storage, more than 30 MB free
			// and a successful cover snapshot. The video (.dav) and image (.jpg) share one
			// timestamp base name.
			if (mSurfaceWindow[mCurrentChoseId].canSnapshot) {
				if ((mSurfaceWindow[index].playState == PlayerState.Playing)
						|| (mSurfaceWindow[index].playState == PlayerState.Pause)) {
					String state = Environment.getExternalStorageState();
					if (!state.equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(PlayBackActivity.this, R.string.no_sdcard,
								2000).show();
					} else {
						boolean hasSpace = checkSDCard();
						if (!hasSpace) {
							Toast.makeText(PlayBackActivity.this,
									R.string.sdcard_full, 2000)
									.show();
						} else {
							Date now = new Date();
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							String strFilePath = "/sdcard/snapshot/video/" + df.format(now);
							String videoName = strFilePath + ".dav";
							String imageName = strFilePath + ".jpg";
							boolean snapShotSuc = snapShot(imageName);

							if (snapShotSuc == true) {
								mSurfaceWindow[index].cameraTimer = new Timer();
								mSurfaceWindow[index].cameraTimerTask = new FreshTimerTask(
										RECORDREFRESH, index);
								// The blink timer fires immediately and then every second.
								mSurfaceWindow[index].cameraTimer.scheduleAtFixedRate(
										mSurfaceWindow[index].cameraTimerTask, 0,
										1000);
								mSurfaceWindow[index].SurfaceRecordView.setVisibility(View.VISIBLE);
								mSurfaceWindow[index].surfacePlayer.startRecord(videoName);
								mSurfaceWindow[index].isRecording = true;
								// Seek bars are locked while recording; stopRecord unlocks them.
								mOneHourSeekBar.setCanTouch(false);
								mOneDaySeekBar.setCanTouch(false);
							}
						}
					}
				}
			}
		}
	}

	private void stopRecord(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			// Unlocks the bars, stops blinking and resets the icon to its first frame before the
			// player ends the recording.
			mOneHourSeekBar.setCanTouch(true);
			mOneDaySeekBar.setCanTouch(true);
			if (mSurfaceWindow[index].cameraTimerTask != null) {
				mSurfaceWindow[index].cameraTimerTask.cancel();
				mSurfaceWindow[index].cameraTimerTask = null;
			}
			if (mSurfaceWindow[index].cameraTimer != null) {
				mSurfaceWindow[index].cameraTimer.cancel();
				mSurfaceWindow[index].cameraTimer = null;
			}
			mSurfaceWindow[index].SurfaceRecordView.setImageResource(mRecordIcon[0]);
			mSurfaceWindow[index].surfacePlayer.stopRecord();
			mSurfaceWindow[index].isRecording = false;
			mSurfaceWindow[index].recordIndex = 0;
		}
	}

	/**
	 * A global toggle, applied only to the selected window; selection changes move the sound to
	 * the new window.
	 */
	private void sound(ImageView view) {
		if (mSoundOn) {
			if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChoseId].surfacePlayer.stopSound();
			}
			view.setImageResource(R.drawable.playback_sound_off_select);
			mSoundOn = false;
		} else {
			view.setImageResource(R.drawable.playback_sound_on_select);
			mSoundOn = true;
			if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
				mSurfaceWindow[mCurrentChoseId].surfacePlayer.playSound();
			}
		}
	}

	private boolean checkSDCard() {
		File path = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(path.getPath());

		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		// Free bytes = available blocks * block size, compared with 30 MiB. Example: 10000 blocks
		// of 4096 bytes is 40,960,000, above 31,457,280, so recording may start.
		long available = availableBlocks * blockSize;
		long mb = (long) 30 * 1024 * 1024;
		if (available > mb) {
			return true;
		} else {
			return false;
		}
	}

	private void refrashSeekBar(float currentTime, float absoluteTime,
			int startTime) {
		// Hour bar progress is seconds into the current hour, and day bar progress is seconds
		// since mStartTime. Day clips are every file's span as offsets from mStartTime.
		mOneHourSeekBar.setProgress(absoluteTime);
		mOneHourSeekBar.setClipRects(getOneHourRecord(startTime));
		mOneHourSeekBar.invalidate();

		mOneDaySeekBar.setProgress(currentTime);
		int start;
		int end;
		ArrayList<ClipRect> dayClipRects = new ArrayList<ClipRect>();
		for (int i = 0; i < mRecordInfos.size(); i++) {
			start = mRecordInfos.get(i).getmStartTime() - mStartTime;
			end = mRecordInfos.get(i).getmEndTime() - mStartTime;
			ClipRect clipRect = new ClipRect(start, end);
			dayClipRects.add(clipRect);
		}

		mOneDaySeekBar.setClipRects(dayClipRects);
		mOneDaySeekBar.invalidate();
	}

	/**
	 * Copies every field through the constructor, so each window's list is independent of
	 * mRecordInfos.
	 */
	private RecordInfo copyRecordInfo(RecordInfo recordInfo) {
		RecordInfo retRecordInfo = new RecordInfo(recordInfo.getmSource(),
				recordInfo.getmRecordType(), recordInfo.getmReserved(),
				recordInfo.getmStartTime(), recordInfo.getmEndTime(),
				recordInfo.getmFileName(), recordInfo.getmLength(),
				recordInfo.getmPlanId(), recordInfo.getmSsId(),
				recordInfo.getmDiskId(), recordInfo.getmFileHandle(),
				recordInfo.getmDevId(), recordInfo.getmChannelNo(),
				recordInfo.getmReservedl(), recordInfo.getmLocalFileName(),
				recordInfo.getmCamerId());
		return retRecordInfo;
	}

	private void getFileList(final int startTime, final int endTime,
			final String camerId) {
		mProgressDialog = ProgressDialog.show(PlayBackActivity.this,
				getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		// The query runs off the UI thread behind a non-cancelable progress dialog.
		new Thread() {
			public void run() {
				int nRet;
				// Cleared first because mRecordInfos is passed to getQueryRecord as the list to
				// fill.
				if (mRecordInfos.size() != 0) {
					mRecordInfos.clear();
				}
				nRet = DHClientManager.getCMSClientSingleInstance().getQueryRecord(
						startTime, endTime, camerId, mSource, 1, "",
						mRecordInfos);
				// Known server codes map to specific messages; any other non-zero code shows the
				// generic timeout text.
				switch (nRet) {
				case 0:
					break;
				case 432:
					mErrorCode = R.string.url_NO_DEVICE;
					break;
				case 431:
					mErrorCode = R.string.url_INVALID_CAMERA_ID;
					break;
				case 1002:
					mErrorCode = R.string.url_NET_WAIT_TIMEOUT;
					break;
				case 1101:
					mErrorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
					break;
				case 433:
					mErrorCode = R.string.url_SESSION_EXIST;
					break;
				default:
					mErrorCode = R.string.login_WAIT_TIMEOUT;
					break;
				}
				if (0 != nRet) {
					if (!isFinishing()) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(
										PlayBackActivity.this).setMessage(
										mErrorCode).setPositiveButton(
										R.string.confirm, null).show();
							}
						});
					}
				} else {
					if (mRecordInfos.size() != 0) {
						int start;
						int end;
						final ArrayList<ClipRect> dayClipRects = new ArrayList<ClipRect>();
						for (int i = 0; i < mRecordInfos.size(); i++) {
							start = mRecordInfos.get(i).getmStartTime()	- mStartTime;
							end = mRecordInfos.get(i).getmEndTime()	- mStartTime;
							ClipRect clipRect = new ClipRect(start, end);
							dayClipRects.add(clipRect);
						}
						mOneDaySeekBar.setClipRects(dayClipRects);
						// The hour of the first file becomes the current hour. Example: a file at
						// 08:15:00 is offset 29700, hour 8, and the hour bar then starts at 900.
						int firstClipStart = dayClipRects.get(0).start;
						mCurrentHour = firstClipStart / ONEHOUR;
						mCurrentIndex = 0;
						mCurrentCarmerId = camerId;
						mSeekBarRecordSource = mSource;
						final ArrayList<ClipRect> hourClipRects = getOneHourRecord(mStartTime);
						mOneHourSeekBar.setClipRects(hourClipRects);
						// Progress and redraw are posted to the UI thread through mHandler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mOneHourSeekBar.setProgress(hourClipRects.get(0).start);
								mOneDaySeekBar.setProgress(dayClipRects.get(0).start);
								mOneDaySeekBar.invalidate();
								mOneHourSeekBar.invalidate();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mOneDaySeekBar.clear();
								mOneHourSeekBar.clear();
								new AlertDialog.Builder(PlayBackActivity.this)
										.setMessage(R.string.no_record)
										.setPositiveButton(
												getString(R.string.confirm),
												null).show();
							}
						});
					}
				}
				mProgressDialog.dismiss();
			}
		}.start();
	}

	private void playBack(final int source, final RecordInfo recordInfo,
			final int index, final PlayType type, final int endTime,
			final long beginTime, final String carmerId) {
		// Locks the seek bars for this window until the open or move finishes.
		mSurfaceWindow[index].canSeek = false;
		final StringBuffer urlTmp = new StringBuffer();
		new Thread() {
			@Override
			public void run() {
				final int[] urlSessionID = new int[1];
				// Source 2 asks for a URL by camera and time range; source 3 asks for one by the
				// file's server, disk and handle. Both return the URL and a session id used to
				// stop the request if play fails.
				if (source == 2) {
					int nRet = DHClientManager.getCMSClientSingleInstance()
							.getPlayBackurlByTime(source, carmerId, endTime,
									(int) beginTime, urlTmp, urlSessionID);
					switch (nRet) {
					case 0:
						break;
					case 432:
						mErrorCode = R.string.url_NO_DEVICE;
						break;
					case 431:
						mErrorCode = R.string.url_INVALID_CAMERA_ID;
						break;
					case 1002:
						mErrorCode = R.string.url_NET_WAIT_TIMEOUT;
						break;
					case 1101:
						mErrorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
						break;
					case 535:
						mErrorCode =  R.string.playback_carmerid_opened;
						break;
					case 427:
						mErrorCode =  R.string.playback_carmerid_opened;
						break;
					case 433:
						mErrorCode = R.string.url_SESSION_EXIST;
						break;
					default:
						mErrorCode = R.string.login_WAIT_TIMEOUT;
						break;
					}
					if (0 != nRet) {
						if (!isFinishing()) {
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}
							resetWindow(index);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (mCurrentChoseId == index) {
										mSurfaceWindow[index].choose();
									} else {
										mSurfaceWindow[index].unChoose();
									}
									new AlertDialog.Builder(
											PlayBackActivity.this).setMessage(
											mErrorCode).setPositiveButton(
											R.string.confirm, null).show();
								}
							});
						}
					} else {
						// The player renders into the window's SurfaceView. The index given to
						// setPalyerListener comes back as flg in every callback, so it must be the
						// window index.
						mSurfaceWindow[index].surfacePlayer = DHClientManager
								.getCMSClientSingleInstance()
								.createPlayBackPlayer(urlTmp.toString(),
										mSurfaceWindow[index].SurfaceView,
										urlSessionID[0], false,
										recordInfo.getmLength());
						mSurfaceWindow[index].surfacePlayer.setPalyerListener(index, PlayBackActivity.this);

						int playFlag = -1;
						// New plays from the URL's start; SeekInSeveralFile passes a clock range
						// from beginTime to the end of the day.
						if (type == PlayType.New) {
							playFlag = mSurfaceWindow[index].surfacePlayer
									.play(null);
						} else if (type == PlayType.SeekInSeveralFile) {
							String clock = "clock="
									+ toClockDate(beginTime) + "-"
									+ toClockDate(endTime);
							playFlag = mSurfaceWindow[index].surfacePlayer
									.play(clock);
						}
						// A failed play ends the server session and drops the player, then resets
						// the window and shows an error.
						if (playFlag < 0) {
							DHClientManager.getCMSClientSingleInstance()
									.stopPlaybackRequest(urlSessionID[0]);
							mSurfaceWindow[index].surfacePlayer = null;
							if (!isFinishing()) {
								if (mProgressDialog != null) {
									if (mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
								}
								resetWindow(index);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (mCurrentChoseId == index) {
											mSurfaceWindow[index].choose();
										} else {
											mSurfaceWindow[index].unChoose();
										}
										new AlertDialog.Builder(PlayBackActivity.this)
												.setMessage(
														getString(R.string.openChannelFailed))
												.setPositiveButton(
														R.string.confirm, null)
												.show();
									}
								});
								resetWindow(index);
								return;
							}
						}
						// Each setPlaySpeed call moves one step, so the 4x speeds need two calls.
						switch (mSurfaceWindow[index].speed) {
						case Fast_tow:
							mSurfaceWindow[index].surfacePlayer.setPlaySpeed(1);
							break;
						case Fast_four:
							mSurfaceWindow[index].surfacePlayer.setPlaySpeed(1);
							mSurfaceWindow[index].surfacePlayer.setPlaySpeed(1);
							break;
						case Slow_tow:
							mSurfaceWindow[index].surfacePlayer
									.setPlaySpeed(-1);
							break;
						case Slow_four:
							mSurfaceWindow[index].surfacePlayer
									.setPlaySpeed(-1);
							mSurfaceWindow[index].surfacePlayer
									.setPlaySpeed(-1);
							break;
						default:
							break;
						}
						if (mSoundOn) {
							mSurfaceWindow[index].surfacePlayer.playSound();
						}
						// View changes are posted because this runs on the worker thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mSurfaceWindow[index].surfacePlayer
										.enableRender(true);
								mSurfaceWindow[index].SurfaceView
										.setBackgroundResource(0);
								mSurfaceWindow[index].SurfaceIcon
										.setVisibility(View.GONE);
								mPlayButton.setImageResource(R.drawable.playback_pause);
							}
						});
						// Playing state, camera and source are stored for later seeks; canSeek
						// unlocks the bars.
						mSurfaceWindow[index].playState = PlayerState.Playing;
						mSurfaceWindow[index].surfacePlayer.setPalyerListener(
								index, PlayBackActivity.this);
						mSurfaceWindow[index].cameraid = carmerId;
						mSurfaceWindow[index].recordSource = source;
						mSurfaceWindow[index].canSeek = true;

						if (mProgressDialog != null) {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}

					}

				} else if (source == 3) {
					if (type != PlayType.SeekInOneFile) {
						int nRet = DHClientManager.getCMSClientSingleInstance()
								.getPlayBackurl(source,
										recordInfo.getmSsId(),
										recordInfo.getmFileHandle(),
										recordInfo.getmDiskId(),
										carmerId, recordInfo.getmFileName(),
										urlTmp, urlSessionID);
						switch (nRet) {
						case 0:
							break;
						case 432:
							mErrorCode = R.string.url_NO_DEVICE;
							break;
						case 431:
							mErrorCode = R.string.url_INVALID_CAMERA_ID;
							break;
						case 1002:
							mErrorCode = R.string.url_NET_WAIT_TIMEOUT;
							break;
						case 1101:
							mErrorCode = R.string.url_LOGIC_USER_NOT_LOGIN;
							break;
						case 433:
							mErrorCode = R.string.url_SESSION_EXIST;
							break;
						default:
							mErrorCode = R.string.login_WAIT_TIMEOUT;
							break;
						}
						if (0 != nRet) {
							if (!isFinishing()) {
								if (mProgressDialog != null) {
									if (mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
								}
								resetWindow(index);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												PlayBackActivity.this)
												.setMessage(mErrorCode)
												.setPositiveButton(
														R.string.confirm, null)
												.show();
									}
								});
							}
							resetWindow(index);
						} else {
							mSurfaceWindow[index].surfacePlayer = DHClientManager
									.getCMSClientSingleInstance()
									.createPlayBackPlayer(
											urlTmp.toString(),
											mSurfaceWindow[index].SurfaceView,
											urlSessionID[0], false,
											recordInfo.getmLength());
							mSurfaceWindow[index].surfacePlayer.setPalyerListener(index, PlayBackActivity.this);

							int playFlag = -1;
							if (type == PlayType.New) {
								playFlag = mSurfaceWindow[index].surfacePlayer
										.play(null);
							} else if (type == PlayType.SeekInSeveralFile) {
								String clock = "clock="
										+ toClockDate(beginTime) + "-"
										+ toClockDate(endTime);
								playFlag = mSurfaceWindow[index].surfacePlayer
										.play(clock);
							}
							if (playFlag < 0) {
								DHClientManager
										.getCMSClientSingleInstance()
										.stopPlaybackRequest(urlSessionID[0]);
								mSurfaceWindow[index].surfacePlayer = null;
								if (!isFinishing()) {
									if (mProgressDialog != null) {
										if (mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
										}
									}
									resetWindow(index);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(
													PlayBackActivity.this)
													.setMessage(
															getString(R.string.openChannelFailed))
													.setPositiveButton(
															R.string.confirm,
															null).show();
										}
									});
									resetWindow(index);
									return;
								}
							}
							switch (mSurfaceWindow[index].speed) {
							case Fast_tow:
								mSurfaceWindow[index].surfacePlayer
										.setPlaySpeed(1);
								break;
							case Fast_four:
								mSurfaceWindow[index].surfacePlayer
										.setPlaySpeed(1);
								mSurfaceWindow[index].surfacePlayer
										.setPlaySpeed(1);
								break;
							case Slow_tow:
								mSurfaceWindow[index].surfacePlayer
										.setPlaySpeed(-1);
								break;
							case Slow_four:
								mSurfaceWindow[index].surfacePlayer
										.setPlaySpeed(-1);
								mSurfaceWindow[index].surfacePlayer
										.setPlaySpeed(-1);
								break;
							default:
								break;
							}
							if (mSoundOn) {
								mSurfaceWindow[index].surfacePlayer.playSound();
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mSurfaceWindow[index].surfacePlayer
											.enableRender(true);
									mSurfaceWindow[index].SurfaceView
											.setBackgroundResource(0);
									mSurfaceWindow[index].SurfaceIcon
											.setVisibility(View.GONE);
									mPlayButton
											.setImageResource(R.drawable.playback_pause);
								}
							});
							mSurfaceWindow[index].playState = PlayerState.Playing;
							mSurfaceWindow[index].surfacePlayer
									.setPalyerListener(index,
											PlayBackActivity.this);
							mSurfaceWindow[index].cameraid = carmerId;
							mSurfaceWindow[index].recordSource = source;
							mSurfaceWindow[index].canSeek = true;
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}
						}
					} else {
						// Seek inside the open file: the time is turned into a proportional
						// position in the file and the player moves there without reopening.
						int rangBegin = getRangeBegin(recordInfo, (int) beginTime);
						int ret = mSurfaceWindow[index].surfacePlayer.move(rangBegin);
						if (ret < 0) {
							mSurfaceWindow[index].surfacePlayer.stop();
							mSurfaceWindow[index].surfacePlayer = null;
							if (!isFinishing()) {
								resetWindow(index);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(PlayBackActivity.this)
												.setMessage(getString(R.string.openChannelFailed))
												.setPositiveButton(R.string.confirm,null).show();
									}
								});
								return;
							}
						}
						mSurfaceWindow[index].canSeek = true;
					}
				}
			}
		}.start();
	}

	/**
	 * Finds the file containing seekTime; in a gap between files it picks the next one, before the
	 * first it picks 0, and after the last it returns -1. Example with files 100-200 and 300-400:
	 * 250 gives 1, 50 gives 0, 450 gives -1.
	 */
	private int seek(long seekTime, boolean isPlay) {
		List<RecordInfo> recordInfos = mRecordInfos;
		int seekIndex = -1;
		for (int i = 0; i < recordInfos.size(); i++) {
			if (recordInfos.get(i).getmStartTime() <= seekTime
					&& recordInfos.get(i).getmEndTime() >= seekTime) {
				seekIndex = i;
				break;
			}
		}
		if (seekIndex == -1) {
			if (seekTime < recordInfos.get(0).getmStartTime()) {
				seekIndex = 0;
			} else if (seekTime <= recordInfos.get(recordInfos.size() - 1)
					.getmEndTime()) {
				for (int j = 1; j < recordInfos.size(); j++) {
					if (recordInfos.get(j).getmStartTime() > seekTime) {
						seekIndex = j;
						break;
					}
				}
			} else {
				seekIndex = -1;
			}
		}

		// With isPlay, source 3 moves within the open file when the index is unchanged, and
		// otherwise reopens at the new file with a clock range; source 2 always reopens by time.
		if (seekIndex != -1) {
			if (isPlay) {
				RecordInfo recordInfo = recordInfos.get(seekIndex);
				int source = mSurfaceWindow[mCurrentChoseId].recordSource;
				if (source == 3) {
					if (seekIndex == mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex) {
						playBack(source, recordInfo, mCurrentChoseId,
								PlayType.SeekInOneFile,
								mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay,
								seekTime, mSurfaceWindow[mCurrentChoseId].cameraid);
					} else {
						mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex = seekIndex;
						stopPlayBack(mCurrentChoseId);
						playBack(source, recordInfo, mCurrentChoseId,
								PlayType.SeekInSeveralFile,
								mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay,
								seekTime, mSurfaceWindow[mCurrentChoseId].cameraid);
					}
				} else if (source == 2) {
					mSurfaceWindow[mCurrentChoseId].recordParam.currentIndex = seekIndex;
					stopPlayBack(mCurrentChoseId);
					playBack(source, recordInfo,
							mCurrentChoseId, PlayType.SeekInSeveralFile,
							mSurfaceWindow[mCurrentChoseId].recordParam.endOfDay,
							seekTime, mSurfaceWindow[mCurrentChoseId].cameraid);
				}
			}
		}
		return seekIndex;
	}

	/**
	 * Stops only the player and keeps the window's record state, because playBack is called right
	 * after.
	 */
	private void stopPlayBack(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
		}
	}

	/**
	 * Position = (time - file start) * length / (file end - file start), computed in long so large
	 * lengths don't overflow. Example: length 1000, file 100-200, time 150 gives 500.
	 */
	private int getRangeBegin(RecordInfo recordInfo, int currentTime) {
		int fileLen = recordInfo.getmLength();
		int fileStartTime = recordInfo.getmStartTime();
		int fileEndTime = recordInfo.getmEndTime();
		int rangeBegin = (int) ((long) (currentTime - fileStartTime) * fileLen / (fileEndTime - fileStartTime));
		return rangeBegin;
	}

	private void logOut() {
		mProgressDialog = ProgressDialog.show(PlayBackActivity.this,
				getString(R.string.wait), getString(R.string.disConnect));
		mProgressDialog.setCancelable(false);
		// Cached device states are dropped before logging out; the logout call runs on a worker
		// thread, which then finishes the activity.
		DeviceStatus.clear();
		new Thread() {
			@Override
			public void run() {
				DHClientManager.getCMSClientSingleInstance().logout();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				finish();
			}
		}.start();
	}

	/**
	 * Builds the hour bar clips for every file overlapping [hourStart, hourEnd]; the first is
	 * clipped at the hour's start and the last at its end, while middle files lie wholly inside.
	 * Offsets are relative to hourStart. Example: hour 8 with a file from 07:50 to 08:10 gives
	 * 0..600.
	 */
	private ArrayList<ClipRect> getOneHourRecord(int startTime) {
		ArrayList<ClipRect> clipRects = new ArrayList<ClipRect>();
		List<Integer> recordInHour = new ArrayList<Integer>();
		int hourStart = mCurrentHour * ONEHOUR + startTime;
		int hourEnd = (mCurrentHour + 1) * ONEHOUR + startTime - 1;
		for (int i = 0; i < mRecordInfos.size(); i++) {
			if (mRecordInfos.get(i).getmStartTime() < hourEnd
					&& mRecordInfos.get(i).getmEndTime() > hourStart) {
				recordInHour.add(i);
			}
		}
		if (recordInHour.size() == 1) {
			int index = recordInHour.get(0);
			int start;
			if (mRecordInfos.get(index).getmStartTime() - hourStart >= 0) {
				start = mRecordInfos.get(index).getmStartTime();
			} else {
				start = hourStart;
			}
			int end;
			if (mRecordInfos.get(index).getmEndTime() - hourEnd <= 0) {
				end = mRecordInfos.get(index).getmEndTime();
			} else {
				end = hourEnd;
			}
			ClipRect clipRect = new ClipRect(start - hourStart, end - hourStart);
			clipRects.add(clipRect);
		} else if (recordInHour.size() > 1) {
			for (int i = 0; i < recordInHour.size(); i++) {
				int index = recordInHour.get(i);
				if (i == 0) {
					// the first record may begin before this hour
					int start = mRecordInfos.get(index).getmStartTime() - hourStart >= 0
							? mRecordInfos.get(index).getmStartTime() : hourStart;
					ClipRect clipRect = new ClipRect(start - hourStart,
							mRecordInfos.get(index).getmEndTime() - hourStart);
					clipRects.add(clipRect);
				} else if (i == recordInHour.size() - 1) {
					// the last record may end after this hour
					int end = mRecordInfos.get(index).getmEndTime() - hourEnd <= 0
							? mRecordInfos.get(index).getmEndTime() : hourEnd;
					ClipRect clipRect = new ClipRect(mRecordInfos.get(index)
							.getmStartTime() - hourStart, end - hourStart);
					clipRects.add(clipRect);
				} else {
					ClipRect clipRect = new ClipRect(mRecordInfos.get(index)
							.getmStartTime() - hourStart, mRecordInfos.get(index)
							.getmEndTime() - hourStart);
					clipRects.add(clipRect);
				}
			}
		}
		return clipRects;
	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView view, int nParam) {
	}

	@Override
	public void playStateChange(int flg, PlayerState playerState,
			int detailReason) {
	}

	@Override
	public void onResolutionChange(int flg, int nWidth, int nHeight) {
		// The first reported size marks the window ready for snapshots. Sizes above 704x576 close
		// the window on the UI thread with a toast.
		mSurfaceWindow[flg].canSnapshot = true;
		if ((nWidth > 704) || (nHeight > 576)) {
			final int index = flg;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						Toast.makeText(PlayBackActivity.this,
								getString(R.string.resolutionNotSupport),
								2000).show();
						close(index);
					}
				}
			});
		}
	}

	@Override
	public int onPlayPos(int flg, PlayPosInfo playPosInfo) {
		final int windowIndex = flg;
		// The player position becomes epoch seconds; the hour is counted from the window's own
		// start of day.
		final long currentTime = ProtocolDefine.getSeconds(playPosInfo.currentTime);
		final int currentHour = (int) ((currentTime - mSurfaceWindow[windowIndex].recordParam.startOfDay) / ONEHOUR);
		final float absoluteTime = currentTime - currentHour * ONEHOUR - mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay;
		// Only the selected window redraws the bars, and not while the user drags one.
		if (!mIsTrackSeekbar) {
			if (windowIndex == mCurrentChoseId) {
				mCurrentHour = currentHour;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if ((mSurfaceWindow[mCurrentChoseId] != null)
								&& (mSurfaceWindow[mCurrentChoseId].recordParam != null)) {
							refrashSeekBar(currentTime
									- mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay,
									absoluteTime,
									mSurfaceWindow[mCurrentChoseId].recordParam.startOfDay);
						}
					}
				});
			}
		}
		// Every window's position is stored on each report, so switching to it later can redraw
		// the bars from here.
		mSurfaceWindow[windowIndex].recordParam.currentHour = currentHour;
		mSurfaceWindow[windowIndex].recordParam.currentTime = (int) currentTime;
		return 0;
	}

	@Override
	public void onPlaybackFinish(int flg) {
		final int flag = flg;
		if (mSurfaceWindow[flg].surfacePlayer != null) {
			// After the last file the window closes on the UI thread; otherwise the next file
			// starts from its beginning.
			if (mSurfaceWindow[flg].recordParam.currentIndex >= mSurfaceWindow[flg].surfaceRecordInfos
					.size() - 1) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						close(flag);
						if (flag == mCurrentChoseId) {
							mRecordInfos.clear();
							mCurrentHour = 0;
							mCurrentIndex = 0;
						}
					}
				});
			} else {
				mSurfaceWindow[flg].surfacePlayer.stop();
				// The pre-increment advances currentIndex before the next argument reads it, since
				// Java evaluates arguments left to right, so both refer to the same next file.
				playBack(mSurfaceWindow[flg].recordSource,
						mSurfaceWindow[flg].surfaceRecordInfos
								.get(++mSurfaceWindow[flg].recordParam.currentIndex),
						flg, PlayType.New, mSurfaceWindow[flg].recordParam.endOfDay,
						mSurfaceWindow[flg].surfaceRecordInfos.get(mSurfaceWindow[flg].recordParam.currentIndex).getmStartTime(),
						mSurfaceWindow[flg].cameraid);
				if (flg == mCurrentChoseId) {
					mCurrentIndex = mSurfaceWindow[flg].recordParam.currentIndex;
				}
			}
		}
	}

	@Override
	public void onPlayEvent(final int flg, PlayEvent event) {
		// A full card stops that window's recording on the UI thread.
		if (event.SDCardFull) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopRecord(flg);
					Toast.makeText(PlayBackActivity.this, R.string.sdcard_full,
							2000).show();
				}
			});
		}
	}

	@Override
	public int disconnect() {
		// On a server disconnect all windows close, and a non-cancelable dialog leads to exit and
		// finish.
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					closeAll();
					new AlertDialog.Builder(PlayBackActivity.this)
							.setMessage(R.string.breakout)
							.setTitle(R.string.dahua)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											DHClientManager.instance().setDMSListeners(null);
											DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
											exit();
											finish();
										}
									}).show();
				}
			});
		}
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}

	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {
		boolean refersh = false;
		int index = 0;
		// Updates the status on the visible row and on the master node. The visible row has its
		// children collapsed so it redraws in its new state.
		for (int i = 0, len = mDeportmentsList.size(); i < len; i++) {
			if (mDeportmentsList.get(i).getId().equals(deviceID)
					&& deviceStatus != mDeportmentsList.get(i).getIsOnline()) {
				mDeportmentsList.get(i).setIsOnline(deviceStatus);
				index = i;
				refersh = true;
				break;
			}
		}
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId().equals(deviceID)
					&& deviceStatus != mDevicesList.get(i).getIsOnline()) {
				mDevicesList.get(i).setIsOnline(deviceStatus);
				break;
			}
		}
		if (refersh) {
			final int position = index;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList
									.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList
									.size(); i++) {
								if (deviceElement.getLevel() >= mDeportmentsList
										.get(i).getLevel()) {
									break;
								}
								temp.add(mDeportmentsList.get(i));
							}
							mDeportmentsList.removeAll(temp);
						}
						mTreeViewAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void deviceGPS(String deviceID, long longitude, long latitude) {

	}

	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer data) {

	}

	@Override
	public void funMessage(int subFunID, String msg1, String msg2,
			String msg3, String msg4) {

	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {

	}

	/**
	 * Runs on the timer thread and only sends the window index to mHandler, which changes the icon
	 * on the main thread.
	 */
	public class FreshTimerTask extends TimerTask {
		private int mWhat, mIndex;
		public FreshTimerTask(int what, int index) {
			this.mWhat = what;
			this.mIndex = index;
		}
		@Override
		public void run() {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = this.mWhat;
			b.putInt("index", this.mIndex);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}


	/**
	 * Created with the activity on the main thread, so every posted runnable and message here runs
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECORDREFRESH: {
				Bundle b = msg.getData();
				int index = b.getInt("index");
				int refreshIndex = 0;
				if (mSurfaceWindow[index].surfacePlayer != null) {
					refreshIndex = mSurfaceWindow[index].recordIndex;
					mSurfaceWindow[index].recordIndex++;
				}
				// Even counts show camera_1 and odd counts camera_2. For a window without a player
				// the count stays 0, so the first frame stays.
				mSurfaceWindow[index].SurfaceRecordView
						.setImageResource(mRecordIcon[refreshIndex % 2]);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
}
