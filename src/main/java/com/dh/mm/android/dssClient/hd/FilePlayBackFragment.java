/*
 * Plays one recorded file into a GL surface and gives it playback controls: a seek bar with a time
 * popup, play/pause, speed change, single-frame stepping, a sound toggle, snapshots and a
 * double-tap full-screen mode whose control panel hides itself after a few seconds. onCreateView
 * reads the path argument, sets up fields and views, and openRecord then creates and starts the
 * player on a worker thread. Player callbacks reach the views through mHandler messages or
 * runOnUiThread, since they may arrive off the UI thread. mSurfacePlayer, mStartTime, mIsPlaying
 * and the hide-countdown fields are shared between the UI thread, worker threads and the countdown
 * thread. Teardown runs from onDestroyView through exit, clear and close.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.FilePlayer;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.ProtocolDefine;
import com.dh.mm.android.client.Time;
import com.dh.mm.android.dssClient.hd.ui.ClipRect;
import com.dh.mm.android.dssClient.hd.ui.DVRSeekBar;
import com.dh.mm.android.dssClient.hd.ui.DVRSeekBar.OnDVRSeekBarChangeListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets surface messages as IViewListener once InitUI calls mSurfaceView.init(this), and playback
 * callbacks as PlayerListener once openRecord calls setPalyerListener on the new player.
 */
public class FilePlayBackFragment extends Fragment implements
        IViewListener, PlayerListener {

    /**
     * Snapshots are written here as <yyyyMMddHHmmss>.jpg. The path is fixed; snapShot only checks
     * that external storage is mounted.
     */
    private static final String PICTUREPATH = "/sdcard/snapshot/";

    /**
     * Message codes for mHandler are offsets from this base: HIDECONTROLBAR is 101,
     * REFRESHPALYVIEW 102, EXCEPZTIONCLOSE 104, PLAYBACKFAILED 105 and PLAYBACKSUCCESS 106.
     */
    private static final int BASECOUNT = 100;

    private static final int HIDECONTROLBAR = BASECOUNT + 1;

    private static final int REFRESHPALYVIEW = BASECOUNT + 2;

    private static final int EXCEPZTIONCLOSE = BASECOUNT + 4;

    private static final int PLAYBACKFAILED = BASECOUNT + 5;

    private static final int PLAYBACKSUCCESS = BASECOUNT + 6;

    /**
     * Quality argument passed to snapPicture for every snapshot.
     */
    private static final int IMAGEQUALITY = 100;

    /**
     * Background shown on the surface when no player exists or opening failed. getSurfaceLayout
     * removes it while a player exists.
     */
    private final ColorDrawable mSurface_bg_normal = new ColorDrawable(
            Color.rgb(91, 106, 135));

    private String mFilePath;

    private Timer mCaptureTimer;
    private TimerTask mCaptureTimerTask;
    /**
     * Plays the sound registered in slot 0 (R.raw.capture) at each snapshot.
     */
    private MusicTool mMusicCapture;

    private View mView;
    
    private Activity mActivity;

    private RelativeLayout mRootView;
    private RelativeLayout mSurfaceBack;
    private BasicGLSurfaceView mSurfaceView;

    /**
     * Assigned on the openRecord worker thread and set to null by close. Each UI handler checks it
     * for null before use.
     */
    private FilePlayer mSurfacePlayer;

    private RelativeLayout mSeekBarPanel;
    private TextView mEndTimeView;
    private TextView mStartTimeView;
    private TextView mSurfaceText;
    /**
     * Start of the file's time range, latched by the first onPlayPos. Seek bar progress is counted
     * in seconds from this time.
     */
    private Time mStartTime;

    private LinearLayout mNullLayout;

    private ImageView mMenuSound;
    private ImageView mMenuCamera;

    private PopupWindow mPopupWindow;

    private TextView mPopTimeText;

    private ProgressDialog mProgressDialog = null;

    /**
     * Container size measured by getSurfaceSize, used to restore the windowed layout after full
     * screen.
     */
    private int mOrgWidth;
    private int mOrgHeight;

    /**
     * Size applied by getSurfaceLayout. onDoubleTap switches it between mOrg* and mScreen*.
     */
    private int mSurfaceBackWidth;
    private int mSurfaceBackHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mSeekPanelHeight;
    /**
     * Seconds counted by HideControlBarThread since the last reset. The panel hides when it
     * reaches 5.
     */
    private int mShowSecond = 0;

    private ImageView mPlayPauseView;
    private ImageView mPlayFast;
    private ImageView mPlaySlow;
    private ImageView mPlayFrame;

    private boolean mIsFull = false;
    private boolean mIsPlaying = false;
    /**
     * True while the user drags the seek bar and until the seek thread finishes. While it is set,
     * onPlayPos does not move the progress.
     */
    private boolean mIsTouchSeekBar = false;
    /**
     * True while the hide countdown should run. HideControlBarThread loops only while it is set.
     */
    private boolean mIsHideBar = false;
    private boolean mIsSoundOn = false;
    /**
     * Set while the player steps one frame per press. The play button then leaves this mode
     * instead of toggling pause.
     */
    private boolean mIsOneFrameMode = false;

    /**
     * The countdown thread in charge. Setting it to null, or to a newer thread, makes the running
     * loop exit.
     */
    private HideControlBarThread mHideThread;
    private Animation mAnimation;

    private DVRSeekBar mSeekBar;

    private FullScreenListener mFullScreenListener;
    private SnapShotListener mSnapShotListener;
    private InitSuccessListener mInitSuccessListener;

    /**
     * The path travels in the arguments Bundle so a recreated fragment still has it. onCreateView
     * reads it back under the same "filePath" key.
     */
    public static FilePlayBackFragment newInstance(String filePath) {
        FilePlayBackFragment f = new FilePlayBackFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        f.setArguments(args);
        return f;
    }

    /**
     * Turns the player's speed into a label suffix. For example, -2 gives " - 1/2x" and 4 gives "
     * - 4x". Any value not listed, such as 1, gives "", so the label shows only the date.
     */
    private String getSpeedStr(int speed) {
        String str = "";
        switch (speed) {
            case -4:
                str = " - 1/4x";
                break;
            case -2:
                str = " - 1/2x";
                break;
            case 2:
                str = " - 2x";
                break;
            case 4:
                str = " - 4x";
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * The host activity must implement all three listener interfaces; otherwise these casts throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSnapShotListener = (SnapShotListener) activity;
        mFullScreenListener = (FullScreenListener) activity;
        mInitSuccessListener = (InitSuccessListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // InitData and InitUI must run before openRecord. openRecord needs mActivity for its
        // dialog, and its close call dismisses mPopupWindow and posts work that uses mSeekBar.
        mView = inflater.inflate(R.layout.file_playback, container, false);
        
        mFilePath = getArguments().getString("filePath");

        InitData();
        InitUI();
        openRecord(mFilePath);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // exit stops the player and tears down the surface. It also posts a clearSeekBar runnable
        // that reads mSeekBar, so removeCallbacksAndMessages must come after mSeekBar is nulled to
        // drop that runnable and any other pending message before the views go away.
        exit();
        mSeekBar = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Caches the activity and loads the capture sound and the slide animation. The animation's end
     * listener does the actual hiding of the control panel.
     */
    private void InitData() {
        mActivity = getActivity();
        mMusicCapture = new MusicTool(getActivity());
        mMusicCapture.SetRes(0, R.raw.capture);
        mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_bottom);
        mAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is hidden only if the view is still in full screen. stopHide then ends
                // the countdown until a tap starts it again.
                if (mIsFull) {
                    mSeekBarPanel.setVisibility(View.GONE);
                    stopHide();
                }
            }
        });
    }

    private void InitUI() {

        mRootView = (RelativeLayout) mView.findViewById(R.id.file_playBackRoot);
        mSurfaceBack = (RelativeLayout) mView
                .findViewById(R.id.file_playBack_SurfaceBack);
        mSurfaceView = (BasicGLSurfaceView) mView.findViewById(R.id.file_playBack_Surface);
        // Registers this fragment as the surface's IViewListener, so onViewMessage receives its
        // messages.
        mSurfaceView.init(this);
        // A tap with no countdown running shows the panel and starts the countdown through
        // resetHide. A tap during the countdown restarts its five seconds through startHide.
        // Neither does anything outside full screen.
        mSurfaceView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsHideBar) {
                    resetHide();
                } else {
                    startHide();
                }
            }
        });
        
        // The detector is used only for double taps. When it reports an event as not handled, the
        // touch listener returns false, so the view's click listener still gets taps.
        final GestureDetector gestureDetector = new GestureDetector(
                new GestureListener());
        
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent ev) {  
                return gestureDetector.onTouchEvent(ev);  
            }  
        };
        mSurfaceView.setOnTouchListener(onTouchListener );

        mSurfaceText = (TextView) mView.findViewById(R.id.surface_text);

        mMenuSound = (ImageView) mView.findViewById(R.id.file_hor_menusound);
        mMenuSound.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                channgeSound(v);
            }
        });

        mMenuCamera = (ImageView) mView
                .findViewById(R.id.file_playback_snapshort);
        mMenuCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                snapShot();
            }
        });

        mNullLayout = (LinearLayout) mView.findViewById(R.id.null_layout);

        mSeekBarPanel = (RelativeLayout) mView
                .findViewById(R.id.file_playBack_seekbarPanel);

        // The popup label is built in code and shows the time under the thumb while the user
        // drags.
        mPopTimeText = new TextView(getActivity());
        mPopTimeText.setBackgroundResource(R.drawable.seekbar_current_bg);
        mPopTimeText.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        mPopTimeText.setPadding(0, 0, 0, 20);
        mPopTimeText.setText("00:00:00");
        mPopTimeText.setTextColor(getResources().getColor(R.color.text_color));

        mPopupWindow = new PopupWindow(mPopTimeText,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);

        mStartTimeView = (TextView) mView
                .findViewById(R.id.file_playBack_startTime);
        mEndTimeView = (TextView) mView.findViewById(R.id.file_playBack_endTime);

        mSeekBar = (DVRSeekBar) mView.findViewById(R.id.file_playBack_seekbar);
        mSeekBar.setOnSeekBarChangeListener(new OnDVRSeekBarChangeListener() {
            // State shared between the seek callbacks. location and y are filled in
            // onStartTrackingTouch and reused by every onProgressChanged. halfPopWidth starts at 40
            // until the drawables are measured.
            int y = 0;
            int thumbWidth = 0;
            int halfPopWidth = 40;
            int[] location = new int[2];

            // Seeks to the released position. The target is getSeconds(mStartTime) plus the
            // progress: if the start is S and the progress is 90, seekPlay gets S + 90. seekPlay
            // runs on its own thread. mIsTouchSeekBar is cleared only after seekPlay returns,
            // whatever its result, so onPlayPos does not pull the thumb back while the seek is
            // pending.
            @Override
            public void onStopTrackingTouch(final DVRSeekBar seekBar) {
                if (mSurfacePlayer != null) {
                    final long nPassTime = (long) seekBar.getProgress();
                    final long nStartTime = ProtocolDefine
                            .getSeconds(mStartTime);
                    final long nCurTime = nStartTime + nPassTime;

                    new Thread() {
                        public void run() {
                            int ret = mSurfacePlayer.seekPlay((int) nCurTime);
                            if (ret == 0) {
                                mIsPlaying = true;
                                mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                            }
                            mIsTouchSeekBar = false;
                        };
                    }.start();
                    // A seek leaves frame mode, and rendering is switched back on because pausing
                    // had turned it off.
                    if (mIsOneFrameMode == true) {
                        setOneFrameMode(false);
                    }
                    mSurfaceView.enableRender(true);
                    startHide();
                    mPopupWindow.dismiss();
                }
            }

            // Shows the time popup above the thumb and stops the hide countdown, so the panel
            // stays up while the user drags.
            @Override
            public void onStartTrackingTouch(DVRSeekBar seekBar,
                    float xPosition, float yPosition) {
                if (mSurfacePlayer != null) {
                    mIsTouchSeekBar = true;
                    // The drawable sizes are read once, on the first touch. thumbWidth stays
                    // non-zero afterwards.
                    if (thumbWidth == 0) {
                        Drawable d = mActivity.getResources()
                                .getDrawable(R.drawable.seekbar_current_bg);
                        halfPopWidth = d.getIntrinsicWidth() / 2;
                        Drawable d2 = mActivity.getResources().getDrawable(
                                R.drawable.thumb);
                        thumbWidth = d2.getIntrinsicWidth();
                    }
                    stopHide();

                    // The bar's screen position is kept in location and reused by every
                    // onProgressChanged during this drag.
                    seekBar.getLocationOnScreen(location);
                    // Screen x of the touch, shifted left by halfPopWidth. The popup is drawn
                    // thumbWidth / 2 to the right of this and 26 + thumbWidth px above the top of the
                    // bar.
                    int x = (int) xPosition + location[0] - halfPopWidth;
                    y = location[1] - 26 - thumbWidth;
                    mPopupWindow.showAtLocation(mRootView, Gravity.LEFT
                            | Gravity.TOP, thumbWidth / 2 + x, y);
                }
            }

            // Only x follows the finger. y keeps the value set at touch start, and width and
            // height of -1 keep the popup's size.
            @Override
            public void onProgressChanged(DVRSeekBar seekBar, float xPosition,
                    float yPosition) {
                if (mSurfacePlayer != null) {
                    int x = (int) xPosition + location[0] - halfPopWidth;
                    long nPassTime = (long) seekBar.getProgress();
                    long nStartTime = ProtocolDefine.getSeconds(mStartTime);
                    long nCurTime = nStartTime + nPassTime;

                    // The popup text is start plus progress as HH:MM:SS, so it shows the time the
                    // seek would go to on release.
                    Time curTime = ProtocolDefine.getAV_Time(nCurTime);
                    String msg = String.format("%02d:%02d:%02d",
                            curTime.nHour, curTime.nMinute, curTime.nSecond);
                    mPopTimeText.setText(msg);
                    mPopupWindow.update(thumbWidth / 2 + x, y, -1, -1);
                }
            }
        });

        mPlayPauseView = (ImageView) mView
                .findViewById(R.id.file_playback_play);
        mPlayPauseView.setOnClickListener(new OnClickListener() {

            // Outside frame mode, pausePlayback(mIsPlaying) pauses while playing and resumes while
            // paused, and rendering follows the new state. In frame mode the press only leaves
            // frame mode; setOneFrameMode(false) also resumes paused playback.
            @Override
            public void onClick(View v) {
                if (mSurfacePlayer != null) {
                    if (mIsOneFrameMode == true) {
                        setOneFrameMode(false);
                    } else {
                        boolean bPause = mIsPlaying;
                        mSurfacePlayer.pausePlayback(bPause);
                        mIsPlaying = !mIsPlaying;
                        mSurfaceView.enableRender(mIsPlaying);
                        mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    }
                }
            }
        });

        mPlayFast = (ImageView) mView.findViewById(R.id.file_playback_fast);
        mPlayFast.setOnClickListener(new OnClickListener() {

            // Fast and slow need mStartTime, so they work only after the first onPlayPos. The
            // value passed is 1 here and -1 for slow. setOneFrameMode reads the resulting speed
            // back for the label.
            @Override
            public void onClick(View v) {
                if (mSurfacePlayer != null && mStartTime != null) {
                    mSurfacePlayer.setPlaySpeed(1);
                    setOneFrameMode(false);
                }
            }
        });

        mPlaySlow = (ImageView) mView.findViewById(R.id.file_playback_slow);
        mPlaySlow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSurfacePlayer != null && mStartTime != null) {
                    mSurfacePlayer.setPlaySpeed(-1);
                    setOneFrameMode(false);
                }
            }
        });

        mPlayFrame = (ImageView) mView
                .findViewById(R.id.file_playback_oneframe);
        mPlayFrame.setOnClickListener(new OnClickListener() {

            // Shows one frame, then enters frame mode. setOneFrameMode(true) sets the play icon
            // and resumes the player if it was paused.
            @Override
            public void onClick(View v) {
                if (mSurfacePlayer != null && mStartTime != null) {
                    mSurfacePlayer.playOneFrame();
                    setOneFrameMode(true);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled. Dismissing it, whether here on failure, in onPlayPos, in
     * onPlayEvent or in EXCEPZTIONCLOSE, calls onInitSuccess.
     */
    private void openRecord(final String filePath) {

        mProgressDialog = ProgressDialog.show(mActivity,
                mActivity.getString(R.string.wait), mActivity.getString(R.string.open_file));
        mProgressDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mInitSuccessListener != null) {
                    mInitSuccessListener.onInitSuccess();
                }
            }
        });
        mProgressDialog.setCancelable(false);
        // Stops any earlier player and resets the seek bar before the new one is made.
        close();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        // getSurfaceSize reads mSurfaceBack's measured size, which is zero until
                        // layout has run. Here it runs after a 50 ms delay and off the UI thread.
                        getSurfaceSize();

                        mSurfacePlayer = DHClientManager
                                .getCMSClientSingleInstance().creatFilePlayer(
                                        mSurfaceView, true, filePath);
                        mSurfacePlayer.setPalyerListener(0,
                                FilePlayBackFragment.this);

                        // A negative return from play() counts as failure. The dialog is dismissed
                        // here too, so onInitSuccess still fires on failure.
                        int playFlag = mSurfacePlayer.play();
                        if (playFlag < 0) {
                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKFAILED;
                            b.putInt("resId", R.string.openFileFailed);
                            m.setData(b);
                            mHandler.sendMessage(m);
                            mProgressDialog.dismiss();
                        } else {
                            // Takes the name between the last "/" and the last "." and formats its
                            // first eight characters as a date. For example,
                            // "/x/20140521093000.dav" gives "2014-05-21". The path must have a "."
                            // after its last "/", or substring throws on this thread.
                            String text = filePath.substring(
                                    filePath.lastIndexOf("/") + 1,
                                    filePath.lastIndexOf("."));
                            text = getTimeByString(text, "yyyyMMdd");

                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKSUCCESS;
                            b.putString("text", text);
                            m.setData(b);
                            mHandler.sendMessage(m);
                        }
                    }
                }.start();
            }
        }, 50);
    }

    /**
     * Returns null if there are not eight characters or they do not parse. The ParseException
     * leaves date null, and Calendar.setTime(null) then throws inside the outer try.
     */
    private String getTimeByString(String strDateTime, String strFormat) {
        String strDate = null;
        try {
            String s = strDateTime.substring(0, 8);
            SimpleDateFormat format = new SimpleDateFormat(strFormat);
            Date date = null;
            try {
                date = format.parse(s);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1. "%4d" pads a short year with spaces, not
            // zeros.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            strDate = String.format("%4d-%02d-%02d", year, month, day);
        } catch (Exception e) {
        }
        return strDate;
    }

    /**
     * mSurfacePlayer must be non-null; every caller checks it first. Switching modes always leaves
     * the player running: a paused player is resumed and rendering is turned back on. The icon
     * shows play in frame mode and pause otherwise.
     */
    private void setOneFrameMode(boolean frame) {
        mIsOneFrameMode = frame;
        mSurfacePlayer.setPlayOneFrameMode(frame);
        if (!mIsPlaying) {
            mSurfacePlayer.pausePlayback(false);
            mIsPlaying = !mIsPlaying;
            mSurfaceView.enableRender(mIsPlaying);
        }

        if (frame == true) {
            mPlayPauseView.setImageResource(R.drawable.playback_play);
        } else {
            mPlayPauseView.setImageResource(R.drawable.playback_pause);
        }

        int speed = mSurfacePlayer.getPlaySpeed();
        // The tag holds the plain date text set on PLAYBACKSUCCESS, null for a name that is no
        // date. Building from the tag keeps speed suffixes from piling up on top of each other.
        final String text = (mSurfaceText.getTag() != null ? mSurfaceText.getTag() : "") + getSpeedStr(speed);

        // The label is set through mHandler, so it lands after any message already queued, such as
        // PLAYBACKSUCCESS.
        mHandler.post(new Runnable() {
            public void run() {
                mSurfaceText.setText(text);
            }
        });
    }

    /**
     * Runs on the openRecord worker thread. The panel height is the screen height minus the
     * container height minus 70. For example, an 800 px screen and a 600 px container give 130.
     */
    private void getSurfaceSize() {
        Display display = getActivity().getWindowManager()
                .getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        mOrgWidth = mSurfaceBack.getWidth();
        mOrgHeight = mSurfaceBack.getHeight();
        mSurfaceBackWidth = mOrgWidth;
        mSurfaceBackHeight = mOrgHeight;
        mSeekPanelHeight = mScreenHeight - mOrgHeight - 70;
    }

    /**
     * Applies mSurfaceBack* to the container. In the windowed layout it gets 50, 40, 50, 0 margins
     * and the mNullLayout spacer is shown; in full screen the spacer is hidden. The seek panel is
     * pinned to the bottom with mSeekPanelHeight and a 20 px bottom margin and made visible, so
     * each layout change shows it again. Nothing happens while the activity is finishing.
     */
    private void getSurfaceLayout() {
        if (!mActivity.isFinishing()) {
            LayoutParams params = new LayoutParams(mSurfaceBackWidth,
                    mSurfaceBackHeight);

            if (!mIsFull) {
                params.setMargins(50, 40, 50, 0);
                mNullLayout.setVisibility(View.VISIBLE);
            } else {
                mNullLayout.setVisibility(View.GONE);
            }
            mSurfaceBack.setLayoutParams(params);

            if (mSurfacePlayer != null) {
                mSurfaceView.setBackgroundResource(0);
            } else {
                mSurfaceView.setBackgroundDrawable(mSurface_bg_normal);
            }

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, mSeekPanelHeight);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params2.setMargins(0, 0, 0, 20);
            mSeekBarPanel.setLayoutParams(params2);
            mSeekBarPanel.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, mSeekPanelHeight);
            mNullLayout.setLayoutParams(params3);
        }
    }

    /**
     * Called after each double tap with the new full-screen state.
     */
    public interface FullScreenListener {

        public void onFullScreen(boolean isFull);
    }

    /**
     * Receives the path of each snapshot that was saved.
     */
    public interface SnapShotListener {

        public void onSnapt(String fileName);
    }

    /**
     * Fires when the opening progress dialog is dismissed, whether playback started or failed.
     */
    public interface InitSuccessListener {

        public void onInitSuccess();
    }

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * fragment. Player threads route view updates through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The slide runs only in full screen. The animation's end listener then sets the
                // panel to GONE.
                case HIDECONTROLBAR:
                    if (mIsFull) {
                        mSeekBarPanel.startAnimation(mAnimation);
                    }
                    break;
                case REFRESHPALYVIEW:
                    if (mIsPlaying) {
                        mPlayPauseView
                                .setImageResource(R.drawable.playback_pause);
                    } else {
                        mPlayPauseView
                                .setImageResource(R.drawable.playback_play);
                    }
                    break;
                // getSurfaceLayout runs while the player still exists and so clears the
                // background. The next line puts the idle background back before close drops the
                // player.
                case PLAYBACKFAILED: {
                    mIsPlaying = false;
                    getSurfaceLayout();
                    mSurfaceView.setBackgroundDrawable(mSurface_bg_normal);
                    int resId = msg.getData().getInt("resId");
                    Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
                    close();
                    mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    Log.d("aa", "close");
                    break;
                }
                // The tag keeps the plain date text, which may be null, so setOneFrameMode can add
                // a speed suffix without stacking earlier ones.
                case PLAYBACKSUCCESS: {
                    getSurfaceLayout();
                    mSurfaceView.enableRender(true);
                    mSurfaceText.setTag(msg.getData().getString("text"));
                    mSurfaceText.setText(msg.getData().getString("text"));
                    mIsPlaying = true;
                    mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    Log.d("aa", "success");
                    break;
                }
                // Unlike PLAYBACKFAILED, the string id comes in arg1 from sendExceptionMessage.
                // The dialog is dismissed and released here in case the error came before the
                // first position report.
                case EXCEPZTIONCLOSE: {
                    mIsPlaying = false;
                    int resId = msg.arg1;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    getSurfaceLayout();
                    mSurfaceView.setBackgroundDrawable(mSurface_bg_normal);
                    Toast.makeText(getActivity(),
                            getString(resId), 2000).show();
                    close();
                    mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    Log.d("aa", "close");
                    break;
                }
            }
            super.handleMessage(msg);
        };
    };

    /**
     * Counts seconds while mIsHideBar is set and sends HIDECONTROLBAR once, when the count reaches
     * 5. Resetting mShowSecond restarts the five seconds. The loop exits within about a second of
     * stopHide clearing the flag or dropping this thread for a new one.
     */
    private class HideControlBarThread extends Thread {
        @Override
        public void run() {
            while (mIsHideBar && mHideThread == this) {
                mShowSecond++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // mShowSecond is raised before each one-second sleep, so the fifth pass sends the
                // message about five seconds after a reset. The count then goes on to 6, 7 and
                // higher, and the == test sends nothing more until something sets it back to 0.
                if (mShowSecond == 5) {
                    mHandler.sendEmptyMessage(HIDECONTROLBAR);
                }
            }
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Leaving full screen calls stopHide while mIsFull is still true, because stopHide does
         * nothing otherwise. Entering sets mIsFull first for the same reason, since startHide
         * checks it. The container size is swapped before getSurfaceLayout applies it.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsFull) {
                stopHide();
                mIsFull = false;
                mSurfaceBackWidth = mOrgWidth;
                mSurfaceBackHeight = mOrgHeight;
                getSurfaceLayout();
            } else {
                mIsFull = true;
                mIsHideBar = true;
                startHide();
                mSurfaceBackHeight = mScreenHeight;
                mSurfaceBackWidth = mScreenWidth;
                getSurfaceLayout();
            }
            mFullScreenListener.onFullScreen(mIsFull);
            return false;
        }
    }

    /**
     * The flag and icon toggle even with no player. The player's sound calls happen only while one
     * exists.
     */
    private void channgeSound(View v) {
        if (mIsSoundOn) {
            ((ImageView) v).setImageResource(R.drawable.playback_sound_off_select);
            mIsSoundOn = false;
            if (mSurfacePlayer != null) {
                mSurfacePlayer.stopSound();
            }
        } else {
            ((ImageView) v).setImageResource(R.drawable.playback_sound_on_select);
            mIsSoundOn = true;
            if (mSurfacePlayer != null) {
                mSurfacePlayer.playSound();
            }
        }
    }

    /**
     * Needs a player and mounted external storage. The name has one-second resolution, so two
     * snapshots in the same second get the same path. The shutter sound plays before capture,
     * whatever the result.
     */
    private void snapShot() {
        if (mSurfacePlayer != null) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Date now = new Date();

                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String strFileName = PICTUREPATH + df.format(now) + ".jpg";

                mMusicCapture.playSound(0, 0);

                if (mSurfacePlayer.snapPicture(strFileName,
                        IMAGEQUALITY)) {
                    Toast.makeText(getActivity(),
                            R.string.snapshot_success, Toast.LENGTH_SHORT)
                            .show();
                    if (mSnapShotListener != null) {
                        mSnapShotListener.onSnapt(strFileName);
                    }
                } else {
                    Toast.makeText(getActivity(),
                            R.string.snapshot_failed, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.no_sdcard,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only in full screen. Nulling mHideThread ends the countdown loop within about a second, and
     * clearAnimation stops a slide in progress.
     */
    private void stopHide() {
        if (mIsFull) {
            mIsHideBar = false;
            mShowSecond = 0;
            mSeekBarPanel.clearAnimation();
            mHideThread = null;
        }
    }

    /**
     * Shows the panel again, rewinds the slide and starts the countdown from zero.
     */
    private void resetHide() {
        if (mIsFull) {
            if (mSeekBarPanel.getVisibility() == View.GONE) {
                mSeekBarPanel.setVisibility(View.VISIBLE);
            }
            mIsHideBar = true;
            mAnimation.reset();
            mShowSecond = 0;
            startHide();
        }
    }

    /**
     * Zeroing the count restarts the five seconds of a running thread. A new thread starts only
     * when none is assigned.
     */
    private void startHide() {
        if (mIsFull) {
            mShowSecond = 0;
            if (mHideThread == null) {
                mHideThread = new HideControlBarThread();
                mHideThread.start();
            }
        }
    }

    /**
     * The seek bar reset is posted to mHandler, so it runs after this returns. The player's sound
     * is stopped before the player itself, and then the reference is dropped.
     */
    private void close() {
        clearSeekBar();
        mPopupWindow.dismiss();
        if (mSurfacePlayer != null) {
            mSurfacePlayer.stopSound();
            mSurfacePlayer.stop();
            mSurfacePlayer = null;
        }
    }

    private void exit() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        clear();
    }

    /**
     * close runs before uninit, so the player is stopped while its surface is still set up.
     */
    private void clear() {
        // the countdown ends with the view, also in full screen
        mIsHideBar = false;
        if (mHideThread != null) {
            mHideThread = null;
        }

        if (mCaptureTimerTask != null) {
            mCaptureTimerTask.cancel();
            mCaptureTimerTask = null;
        }
        if (mCaptureTimer != null) {
            mCaptureTimer.cancel();
            mCaptureTimer = null;
        }

        close();

        if (mSurfaceView != null) {
            mSurfaceView.uninit();
            mSurfaceView = null;
        }

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * The string id travels in arg1; EXCEPZTIONCLOSE shows it and closes the player. Used by
     * player callbacks.
     */
    private void sendExceptionMessage(int resId) {
        Message msg = new Message();
        msg.what = EXCEPZTIONCLOSE;
        msg.arg1 = resId;
        mHandler.sendMessage(msg);
    }
    
    /**
     * The seek bar's maximum is end minus start in seconds, at least 1. If the two differ by 1800,
     * the bar spans 1800 steps; if they are equal, the maximum is 1. setMax runs on the calling
     * thread and the rest on the UI thread.
     */
    private void updateSeek(Time startTime, Time endTime) {
        long startSeconds = ProtocolDefine.getSeconds(startTime);
        long endSeconds = ProtocolDefine.getSeconds(endTime);
        long maxPro = endSeconds - startSeconds;
        final String sTime = String.format("%02d:%02d:%02d",
                startTime.nHour, startTime.nMinute, startTime.nSecond);
        final String eTime = String.format("%02d:%02d:%02d",
                endTime.nHour, endTime.nMinute, endTime.nSecond);

        if (maxPro == 0) {
            maxPro = 1;
        }
        mSeekBar.setMax(maxPro);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSeekBar.setDVR(false);
                mSeekBar.setProgress(0);
                mStartTimeView.setText(sTime);
                mEndTimeView.setText(eTime);
                mSeekBar.invalidate();
            }
        });
    }

    private void clearSeekBar() {
        mHandler.post(new Runnable() {
            public void run() {
                mSeekBar.clear();
                mStartTimeView.setText("00:00:00");
                mEndTimeView.setText("00:00:00");
                mSeekBar.invalidate();
            }
        });
    }

    /**
     * State changes are ignored. Failures reach this class through onPlayEvent, onResolutionChange
     * and onViewMessage.
     */
    @Override
    public void playStateChange(int flg, PlayerState playerState,
            int detailReason) {
    }

    /**
     * Anything larger than 704 by 576 in either dimension closes playback. For example, 1280 by
     * 720 is rejected, while 704 by 576 plays.
     */
    @Override
    public void onResolutionChange(int flg, int nWidth, int nHeight) {
        if (nWidth > 704 || nHeight > 576) {
            sendExceptionMessage(R.string.resolutionNotSupport);
        }
    }

    /**
     * The first report dismisses the dialog and latches mStartTime and the seek range. After that,
     * progress is current minus start in seconds. A file whose start equals its end is pinned to
     * 1, matching the maximum of 1 from updateSeek. One clip from 0 to the progress marks the part
     * already played.
     */
    @Override
    public int onPlayPos(int flg, PlayPosInfo playPosInfo) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mStartTime == null) {
            mStartTime = playPosInfo.startTime;
            updateSeek(mStartTime, playPosInfo.endTime);
        }

        if (!mIsTouchSeekBar) {

            final Time time = playPosInfo.currentTime;
            final Time endTime = playPosInfo.endTime;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        long nCurTime = ProtocolDefine.getSeconds(time);
                        long nStartTime = ProtocolDefine.getSeconds(mStartTime);
                        int progress = (int) (nCurTime - nStartTime);
                        if (nStartTime == ProtocolDefine.getSeconds(endTime)) {
                            progress = 1;
                        }
                        ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
                        ClipRect clip = new ClipRect(0, progress);
                        clips.add(clip);
                        mSeekBar.setClipRects(clips);
                        mSeekBar.setProgress(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return 0;
    }

    /**
     * One second after the end, the player goes back to the start, is reset and paused, and
     * rendering stops. mIsPlaying is flipped rather than set, so playback that was running ends
     * with the play icon and progress 0.
     */
    @Override
    public void onPlaybackFinish(int flg) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mSurfacePlayer != null) {
                    long nStartTime = ProtocolDefine.getSeconds(mStartTime);
                    mSurfacePlayer.seekPlay((int) nStartTime);
                    mSurfacePlayer.resetPlayer();
                    mSurfacePlayer.pausePlayback(true);
                    mSurfaceView.enableRender(false);
                    mIsPlaying = !mIsPlaying;
                    mHandler.sendEmptyMessage(REFRESHPALYVIEW);
                    mSeekBar.setProgress(0);
                }
            }
        }, 1000);
    }

    @Override
    public void onViewMessage(int nMsgType, SurfaceView view, int nParam) {
        // message type 1: the renderer ran out of memory
        if (nMsgType == 1) {
            sendExceptionMessage(R.string.outofmemory);
        }
    }

    /**
     * A file whose event reports no I-frames fails to open. The dialog is dismissed and released
     * at once, and the failure message follows 500 ms later.
     */
    @Override
    public void onPlayEvent(int flg, PlayEvent event) {
        if (event.IFrameListSize <= 0) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = PLAYBACKFAILED;
            b.putInt("resId", R.string.local_file_play_no_i_frame);
            m.setData(b);
            mHandler.sendMessageDelayed(m, 500);
        }
    }
}
