/*
 * Shows a scaled layout of one TV wall's screens beside a collapsible tree of favourites,
 * departments, devices and channels, and sends matrix control requests to the CMS client when a
 * channel is tapped or dragged onto a screen. Every node of the tree sits flattened in
 * mDevicesList, and mDeportmentsList holds only the rows now visible, in display order.
 * mScreenViews runs parallel to the current wall's screens, and mCurrentChosedId with
 * mCurrentScreen marks the screen that taps and drops target. Network callbacks arrive through
 * NetEventListener, and view changes from them go through mHandler. onCreate must load the walls
 * and tasks before any view setup runs.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DecoderStatues;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;
import dh.android.protocol.dssprotocol.DHCFLLoadDataResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Registered as the client's NetEventListener in onCreate. disconnect, funMessage and
 * deviceStatusChange hand their view updates to mHandler instead of changing widgets directly,
 * though deviceStatusChange edits the row lists before it posts.
 */
public class ControlMatrix extends Activity implements NetEventListener
{

    /**
     * What codes for mHandler messages. The target screen's position in mScreenViews travels in
     * the message Bundle under the key "index".
     */
    private final static int CONTROLMATRIXSUCCESS = 100;
    private final static int CONTROLMATRIXERROR = 101;

    /**
     * Runs on every start. IF NOT EXISTS keeps rows saved earlier, and the favourites query below
     * filters those rows by the current ip and user id.
     */
    private final static String CREATE_FAVORITE_SQL = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";

    private String mIp;

    private long mUserId;

    private ProgressDialog mDialog;

    private ListView mDeviceListView;

    private final static int FLING_MIN_DISTANCE = 50;

    /**
     * chosed() gives the selected screen this colour and unChosed() gives every other screen
     * mSurface_bg_pressed, so the "normal" colour marks the active screen.
     */
    private final ColorDrawable mSurface_bg_normal = new ColorDrawable(Color.rgb(91, 106, 135));

    private final ColorDrawable mSurface_bg_pressed = new ColorDrawable(Color.rgb(124, 148, 195));

    /**
     * Rebuilt by updataTvWall on each wall switch. Index i describes screen i of mCurrentTvwall,
     * and the tap, drop and close handlers all rely on that match.
     */
    private List<ScreenView> mScreenViews = new ArrayList<ControlMatrix.ScreenView>();

    private AbsoluteLayout mTvWall;

    private int mTvWallWidth;

    private int mTvWallHeight;

    private int mScreenWidth;

    private int mScreenHeight;

    private LinearLayout mMenuLayout;

    private ImageView mLocalfileBtn;

    private ImageView mpreviewBtn;

    private ImageView mFavoriteBtn;

    private ImageView mLocalConfigBtn;

    private ImageView mHelpBtn;

    private float mScaleY;

    private float mScaleX;

    private ImageView mTvWallBtn;

    /**
     * The wall list read from the CMS client in onCreate. The wall popup and getTvWallByTask both
     * index into it.
     */
    private List<DHCFLGetFileResponse.Tvwall> mTvwalls;

    private PopupWindow mTvWallWindow;

    /**
     * Rows now shown by the tree adapter, in display order. Expanding a row inserts rows taken
     * from mDevicesList and collapsing removes them, so an entry here is the same object as its
     * entry in mDevicesList.
     */
    private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();

    /**
     * Every favourite, department, device and channel row, flattened. Each child carries its
     * parent's id, and expansion finds children by scanning this list for that id.
     */
    private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();

    /**
     * Used as a set: the value is always 1. It stops the same key from being added twice.
     * Departments, devices and channels are keyed by id, the favourites root by "-1", and
     * favourite rows by outline title.
     */
    private HashMap<String, Integer> mTempMap = new HashMap<String, Integer>();

    private TreeViewAdapter mTreeViewAdapter = null;

    private SQLiteDatabase db;

    private PopupWindow mPopupWindow;

    /**
     * Height in pixels kept free above the wall. It is taken off the wall's height and added to
     * each screen's hit rectangle, so the rectangles line up with raw touch Y values.
     */
    private int mTvWallTop = 45;

    private ImageView mTaskBtn;

    private PopupWindow mTaskWindow;

    /**
     * Tasks from the CMS client, offered in the task popup and matched to a wall through
     * getTvWallByTask.
     */
    private Stack<DHCFLLoadDataResponse.Task> mTasks;

    /**
     * Index into mScreenViews of the screen that tapped channels go to. Wall rebuilds reset it to
     * 0, and screen taps or accepted drops change it.
     */
    private int mCurrentChosedId;

    private DHCFLGetFileResponse.Screen mCurrentScreen;

    private DHCFLGetFileResponse.Tvwall mCurrentTvwall;

    private DHCFLLoadDataResponse.Task mCurrentTask;

    /**
     * Switches the start button between stopping every window of mCurrentTask (true) and starting
     * the task (false).
     */
    private boolean mIsTasking = false;

    private ListElement mCurrentElement;

    /**
     * Set by a long click on a leaf row. While it is true, the list's touch listener drags the
     * popup and treats finger-up as a drop instead of a swipe.
     */
    private boolean mLongTouch = false;

    private ImageView mStartTaskBtn;

    /**
     * Raw X at finger-down, shared by the header and list swipe detectors. Each ACTION_UP resets
     * it to 0.
     */
    private int mDownX = 0;

    /**
     * True while the right panel is at its normal place. Each swipe direction acts only when this
     * flag allows, so repeated swipes the same way do nothing.
     */
    private boolean mIsRight = true;

    private RelativeLayout mRootView;

    private LinearLayout mRightView;

    private Animation mRightAnimation;

    private Animation mLeftAnimation;

    /**
     * Runs on the thread that created the activity, so screen texts can be set here after requests
     * made in controlSingleMatrix.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case CONTROLMATRIXSUCCESS:
                    // The count comes from the channels of the screen at mCurrentChosedId, and the
                    // text is written to the screen at "index". With 3 channels the screen shows
                    // three_resource, with 7 more_resource, and with 0 the text is left as it was.
                    int len = mScreenViews.get(mCurrentChosedId).channels.size();
                    int index = msg.getData().getInt("index");
                    switch (len)
                    {
                        case 1:
                            mScreenViews.get(index).screenText.setText(getString(R.string.one_resource));
                            break;
                        case 2:
                            mScreenViews.get(index).screenText.setText(getString(R.string.two_resource));
                            break;
                        case 3:
                            mScreenViews.get(index).screenText.setText(getString(R.string.three_resource));
                            break;
                        case 4:
                            mScreenViews.get(index).screenText.setText(getString(R.string.four_resource));
                            break;
                        case 5:
                            mScreenViews.get(index).screenText.setText(getString(R.string.five_resource));
                            break;
                        default:
                            if (len > 5)
                            {
                                mScreenViews.get(index).screenText.setText(getString(R.string.more_resource));
                            }
                            break;
                    }
                    break;
                // Shows control_error. controlSingleMatrix posts a second task that puts
                // no_resource back 1000 ms later.
                case CONTROLMATRIXERROR:
                    int index1 = msg.getData().getInt("index");
                    mScreenViews.get(index1).screenText.setText(getString(R.string.control_error));
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The activity registers as listener with both the DMS side and the CMS client before
        // reading state. initViewElement needs mTvwalls and mTasks, which are set just before it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controlmatrix);
        DHClientManager.instance().setDMSListeners(this);
        // 设置回调
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
        mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
        mIp = DHClientManager.getCMSClientSingleInstance().getIp();
        mTasks = DHClientManager.getCMSClientSingleInstance().getTasks();
        mTvwalls = DHClientManager.getCMSClientSingleInstance().getTvWalls();
        initViewElement();

    }

    // 获取布局
    @SuppressWarnings("deprecation")
    private void initViewElement()
    {
        // Display size is read once. It sets the wall area's size and the right panel's width, so
        // a later rotation or resize is not reflected.
        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        mRootView = (RelativeLayout) findViewById(R.id.control_matrix_root);
        mRightView = (LinearLayout) findViewById(R.id.right);
        // Both animations move the panel 88 px. That is the same distance as the right margin set
        // once the panel has slid left, so the slide ends where the margin holds the panel.
        mRightAnimation = new TranslateAnimation(-88f, 0f, 0f, 0f);
        mRightAnimation.setDuration(500);
        mLeftAnimation = new TranslateAnimation(0f, -88f, 0f, 0f);
        mLeftAnimation.setDuration(500);

        // initTvWall uses mScreenWidth and mRightView, both set above, and initDeviceList's swipe
        // code uses the animations. The remaining calls only wire buttons.
        initMenu();
        initTvWall();
        initDeviceList();
        initTvWallSelect();
        initTaskSelect();
        initStartTaskButton();
    }

    // 初始化菜单
    private void initMenu()
    {
        mMenuLayout = (LinearLayout) findViewById(R.id.controlmatrix_menu);
        mpreviewBtn = (ImageView) mMenuLayout.findViewById(R.id.preview);
        mpreviewBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // Opens the live preview and finishes this activity, so Back from the preview does
                // not come back to this screen.
                intent.setClass(getApplicationContext(), LivePreviewActivity.class);
                startActivity(intent);
                finish();
            }
        });
        mFavoriteBtn = (ImageView) mMenuLayout.findViewById(R.id.main_btn);
        mFavoriteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        mLocalConfigBtn = (ImageView) mMenuLayout.findViewById(R.id.localconfig);
        mLocalConfigBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        mHelpBtn = (ImageView) mMenuLayout.findViewById(R.id.help);
        mHelpBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
        mLocalfileBtn = (ImageView) mMenuLayout.findViewById(R.id.localfile);
        mLocalfileBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
    }

    // 初始化电视墙
    private void initTvWall()
    {
        mTvWall = (AbsoluteLayout) findViewById(R.id.tvwall);
        // The wall area takes three quarters of the width and six sevenths of the height below
        // mTvWallTop. On a 1280x800 display that is 960 x (755*6/7) = 960 x 647.
        mTvWallWidth = mScreenWidth * 3 / 4;
        mTvWallHeight = (mScreenHeight - mTvWallTop) * 6 / 7;
        // With at least one wall, the first one is drawn. With none, the area gets the same size
        // but holds no screens, and mCurrentTvwall stays null.
        if (mTvwalls.size() > 0)
        {
            DHCFLGetFileResponse.Tvwall tvwall = mTvwalls.get(0);
            mTvWall.setLayoutParams(new LinearLayout.LayoutParams(mTvWallWidth, mTvWallHeight));
            updataTvWall(tvwall);
        }
        else
        {
            mTvWall.setLayoutParams(new LinearLayout.LayoutParams(mTvWallWidth, mTvWallHeight));
        }
        // The right panel gets the remaining quarter of the width, for example 320 px on a 1280 px
        // display. It is pinned to the right edge at full height.
        int nRightWidth = mScreenWidth/4;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nRightWidth,ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRightView.setLayoutParams(params);
        
    }
    

    // 初始化任务切换按钮
    private void initTaskSelect()
    {
        mTaskBtn = (ImageView) findViewById(R.id.task_btn);
        mTaskBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Type 2 opens the task list. showPopuwindow treats any value other than 1 as the
                // task list.
                showPopuwindow(view, 2);
            }
        });
    }

    // 初始化电视墙选择框
    private void initTvWallSelect()
    {
        mTvWallBtn = (ImageView) findViewById(R.id.tvwall_btn);
        mTvWallBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Type 1 opens the wall list.
                showPopuwindow(view, 1);
            }
        });
    }

    // 初始化启动任务按钮
    private void initStartTaskButton()
    {
        mStartTaskBtn = (ImageView) findViewById(R.id.start_btn);
        mStartTaskBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Does nothing until a task has been picked from the task popup.
                if (mCurrentTask != null)
                {
                    if (mIsTasking)
                    {
                        // Stopping sends code 2 for each window of the task, with that window's
                        // decoder id, tv index and split number. Return values are ignored, and
                        // the flag is cleared afterwards in every case.
                        Stack<DHCFLLoadDataResponse.Window> windows = mCurrentTask.getWindow();
                        for (int i = 0; i < windows.size(); i++)
                        {
                            DHCFLLoadDataResponse.Window window = windows.get(i);
                            DHClientManager.getCMSClientSingleInstance().controlMatrix(window.getDecodeId(), 2,
                                    window.getTvIdx(), 0, window.getSplitNum(), null);
                        }
                        mIsTasking = false;
                    }
                    else
                    {
                        // Starting sends the whole task in one call, addressed to the first
                        // window's decoder. get(0) on an empty window stack throws, so the task
                        // must have at least one window.
                        int nRet = DHClientManager
                                .getCMSClientSingleInstance()
                                .controlMatrix(mCurrentTask.getWindow().get(0).getDecodeId(), 0, 0, 0, 0,
                                        mCurrentTask);
                        // A return of 0 counts as success. Only then does the button switch to
                        // stop mode.
                        if (nRet != 0)
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.task_error), 2000).show();
                        }
                        else
                        {
                            mIsTasking = true;
                            Toast.makeText(getApplicationContext(), getString(R.string.task_success), 2000).show();
                        }
                    }
                }
            }
        });
    }

    // 显示菜单
    private void showPopuwindow(View view, int type)
    {
        // Each popup is built on first use and then reused. Its list is filled only when it is
        // built, so changes to mTvwalls or mTasks after that do not show up.
        if (type == 1)
        {
            if (mTvWallWindow != null)
            {
                // The popup's left edge is placed 10 px short of the button's right edge. Shifting
                // up by the button's height lines the popup's top up with the button's top instead
                // of its bottom.
                mTvWallWindow.showAsDropDown(view, view.getWidth() - 10, -view.getHeight());
            }
            else
            {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popuwindowView = layoutInflater.inflate(R.layout.popuwindow_list, null);
                initFunctionList(popuwindowView, type);
                // A fixed 220x150 px window. A non-null background together with focus lets an
                // outside tap or the Back key dismiss it.
                mTvWallWindow = new PopupWindow(popuwindowView, 220, 150);
                mTvWallWindow.setBackgroundDrawable(new BitmapDrawable());
                mTvWallWindow.setFocusable(true);
                mTvWallWindow.update();
                mTvWallWindow.showAsDropDown(view, view.getWidth() - 10, -view.getHeight());
            }

        }
        else
        {
            if (mTaskWindow != null)
            {
                mTaskWindow.showAsDropDown(view, view.getWidth() - 10, -view.getHeight());
            }
            else
            {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popuwindowView = layoutInflater.inflate(R.layout.popuwindow_list, null);
                initFunctionList(popuwindowView, type);
                mTaskWindow = new PopupWindow(popuwindowView, 220, 150);
                mTaskWindow.setBackgroundDrawable(new BitmapDrawable());
                mTaskWindow.setFocusable(true);
                mTaskWindow.update();
                mTaskWindow.showAsDropDown(view, view.getWidth() - 10, -view.getHeight());
            }
        }

    }

    // 初始化列表
    private void initFunctionList(View view, int type)
    {
        ListView funList = (ListView) view.findViewById(R.id.fun_list);
        // Any type other than 1 builds the task list. With an empty source list no adapter is set,
        // and the popup shows an empty list.
        if (type == 1)
        {
            int nLen = mTvwalls.size();
            if (nLen > 0)
            {
                String[] tvWallNames = new String[nLen];
                for (int i = 0; i < nLen; i++)
                {
                    tvWallNames[i] = mTvwalls.get(i).getName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_text, tvWallNames);
                funList.setAdapter(adapter);
                funList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The names were filled in mTvwalls order, so the tapped position indexes
                        // the wall directly.
                        DHCFLGetFileResponse.Tvwall tvwall = mTvwalls.get(position);
                        updataTvWall(tvwall);
                        if (mTvWallWindow != null && mTvWallWindow.isShowing())
                        {
                            mTvWallWindow.dismiss();
                        }
                    }
                });
            }
        }
        else
        {
            int nlen = mTasks.size();
            if (nlen > 0)
            {
                String[] taskNames = new String[nlen];
                for (int i = 0; i < nlen; i++)
                {
                    taskNames[i] = mTasks.get(i).getName();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_text, taskNames);
                funList.setAdapter(adapter);
                funList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // A task whose wall cannot be found is ignored and the popup stays open.
                        // Otherwise the wall is redrawn first and then the task becomes current.
                        DHCFLLoadDataResponse.Task task = mTasks.get(position);
                        DHCFLGetFileResponse.Tvwall tvwall = getTvWallByTask(task);
                        if (tvwall != null)
                        {
                            updataTvWall(tvwall);
                            mCurrentTask = task;
                            if (mTaskWindow != null && mTaskWindow.isShowing())
                            {
                                mTaskWindow.dismiss();
                            }
                        }
                    }
                });
            }
        }
    }

    // 通过任务获取电视墙
    private DHCFLGetFileResponse.Tvwall getTvWallByTask(DHCFLLoadDataResponse.Task task)
    {
        // Linear search that returns the first wall whose id equals the task's cfg id, or null if
        // none matches. equals is called on the task's cfg id, so that value must be non-null.
        DHCFLGetFileResponse.Tvwall tvwall = null;
        for (int i = 0; i < mTvwalls.size(); i++)
        {
            if (task.getCfgId().equals(mTvwalls.get(i).getId()))
            {
                tvwall = mTvwalls.get(i);
                break;
            }
        }
        return tvwall;
    }

    // 更新电视墙
    private void updataTvWall(DHCFLGetFileResponse.Tvwall tvwall)
    {
        // Views and the list are rebuilt together, so mScreenViews index i always matches
        // tvwall.getScreen() index i. The screen click handler relies on this. The scale fits
        // this wall into the wall area.
        mScaleX = (float) mTvWallWidth / tvwall.getWidth();
        mScaleY = (float) mTvWallHeight / tvwall.getHeight();
        // Old screen views and their records are dropped together. With a wall that has no
        // screens, nothing is drawn, and mCurrentScreen and mCurrentChosedId keep their previous
        // values.
        mTvWall.removeAllViews();
        mScreenViews.clear();
        Stack<DHCFLGetFileResponse.Screen> screens = tvwall.getScreen();
        for (int i = 0; i < screens.size(); i++)
        {
            DHCFLGetFileResponse.Screen screen = screens.get(i);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View screenView = layoutInflater.inflate(R.layout.screen_window, null);
            ScreenView screenViewElement = new ScreenView();
            screenViewElement.Init(screenView);
            // The first screen always starts out selected, so taps on a leaf row go there until
            // another screen is chosen.
            if (i == 0)
            {
                screenViewElement.chosed();
                mCurrentScreen = screen;
                mCurrentChosedId = 0;
            }
            else
            {
                screenViewElement.unChosed();
            }
            // Each screen is placed by scaling its wall coordinates and rounding. With both scales
            // at 0.5, a screen at left 960, top 540, size 960x540 becomes a 480x270 view at (480,
            // 270).
            screenViewElement.screenBack.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.round(screen.getWidth() * mScaleX), Math
                    .round(screen.getHeight() * mScaleY), Math.round(screen.getLeft() * mScaleX), Math.round(screen
                    .getTop()
                    * mScaleY)));
            // The hit rectangle uses raw screen coordinates, and only Y is shifted by mTvWallTop.
            // For the example above, with a 45 px top, start is (480, 315) and end is (960, 585).
            Point startPoint = new Point(Math.round(screen.getLeft() * mScaleX), Math.round(screen.getTop() * mScaleY)
                    + mTvWallTop);
            Point endPoint = new Point(Math.round(screen.getLeft() * mScaleX)
                    + Math.round(screen.getWidth() * mScaleX), Math.round(screen.getTop() * mScaleY)
                    + Math.round(screen.getHeight() * mScaleY + mTvWallTop));
            WindowParam windowParam = new WindowParam(startPoint, endPoint);
            screenViewElement.windowParam = windowParam;
            String decoderId = screen.getDecoder();
            // Locks the shared status map while reading it. A decoder unknown to the client gives
            // status 0 with no_decoder text. A known decoder with status 1 gives 1 with
            // no_resource. Any other status, or a missing entry, gives 2 with down_decoder.
            synchronized (DecoderStatues.getInstance().decoderStatus)
            {
                if (DHClientManager.getCMSClientSingleInstance().getDecoders().containsKey(decoderId))
                {
                    Map<String, Integer> decoderStatus = DecoderStatues.getInstance().decoderStatus;
                    if (decoderStatus.containsKey(decoderId))
                    {
                        if (decoderStatus.get(decoderId) == 1)
                        {
                            screenViewElement.decoderStatue = 1;
                            screenViewElement.screenText.setText(R.string.no_resource);
                        }
                        else
                        {
                            screenViewElement.decoderStatue = 2;
                            screenViewElement.screenText.setText(R.string.down_decoder);
                        }
                    }
                    else
                    {
                        screenViewElement.decoderStatue = 2;
                        screenViewElement.screenText.setText(R.string.down_decoder);
                    }
                }
                else
                {
                    screenViewElement.decoderStatue = 0;
                    screenViewElement.screenText.setText(R.string.no_decoder);
                }
            }
            // Stores the decoder id, which funMessage uses to find screens on a decoder and the
            // close button uses to address its stop request.
            screenViewElement.matrixId = decoderId;
            mScreenViews.add(screenViewElement);
            mTvWall.addView(screenViewElement.screenBack);
        }
        // Set after all screens exist. The tap, drop and close handlers read screens from this
        // wall by index.
        mCurrentTvwall = tvwall;
    }

    // 初始化设备列表
    private void initDeviceList()
    {
        mDeviceListView = (ListView) findViewById(R.id.device_list);
        TextView listHead = (TextView)findViewById(R.id.device_list_head);
        listHead.setOnTouchListener(new View.OnTouchListener()
        {   
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Raw coordinates are used, so a drag is measured on the screen and not
                        // relative to the header.
                        mDownX = (int)event.getRawX();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // A swipe counts only past 50 px. A leftward swipe (positive distanceX) slides
                        // the panel 88 px left: the animation runs for 500 ms, then an identity
                        // animation replaces it and a right margin of 88 holds the panel in place.
                        // A rightward swipe clears the margin first, then animates from -88 back
                        // to 0.
                        int distanceX = (int)(mDownX - event.getRawX());
                        if(distanceX > 0 && distanceX > FLING_MIN_DISTANCE)
                        {
                            if(mIsRight)
                            {
                                mIsRight = false;
                                mRightView.startAnimation(mLeftAnimation);
                                mHandler.postDelayed(new Runnable()
                                {  
                                    @Override
                                    public void run()
                                    {
                                        Animation animation = new TranslateAnimation(0f,0f,0f,0f);
                                        mRightView.startAnimation(animation);
                                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mRightView.getLayoutParams();
                                        marginParams.setMargins(0, marginParams.topMargin, 88, marginParams.bottomMargin);
                                        mRightView.requestLayout();
                                    }    
                                }, 500);
                            }
                        }
                        else if(distanceX < 0 && Math.abs(distanceX) > FLING_MIN_DISTANCE)
                        {
                            if(!mIsRight)
                            {
                                mIsRight = true;
                                mRightView.startAnimation(mRightAnimation);
                                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mRightView.getLayoutParams();
                                marginParams.setMargins(0, marginParams.topMargin, 0, marginParams.bottomMargin);
                                mRightView.requestLayout();
                            }
                        }
                        mDownX = 0;
                        break;
                    }
                }
                // Consuming the event keeps later events of the gesture coming to the header,
                // including the ACTION_UP that ends the swipe.
                return true;
            }
        });
        // The database is open only long enough to read favourites. It is closed and released
        // right after the cursor is read.
        db = this.openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE, null); // 打开或创建favorite.db数据库
        db.execSQL(CREATE_FAVORITE_SQL); // 执行一个sql语句，创建favorite表

        // 批量查询，并返回一个记录Cursor
        Cursor cursor = db.rawQuery("select deviceId,channelId,channelNum,channelName from favorite where userId= "
                + mUserId + " and ip= ?", new String[] { String.valueOf(mIp) });
        // The favourites root uses id "-1". It is added first to both lists, so it is row 0 of
        // each, and favourite rows point to it as their parent.
        ListElement favParent = new ListElement("-1", null, getString(R.string.favorite), false, true, null, 0, false,
                1, -1, -1);
        if (!mTempMap.containsKey(favParent.getId()))
        {
            mDeportmentsList.add(favParent);
            mDevicesList.add(favParent);
            mTempMap.put(favParent.getId(), 1);
        }

        while (cursor.moveToNext())
        {
            // A favourite row carries the device id as its id and "channelId,channelNum" as its
            // number, the form controlSingleMatrix splits. Rows are deduplicated by outline title,
            // so a second favourite with the same title is dropped.
            ListElement l = new ListElement(cursor.getString(0), cursor.getString(1) + "," + cursor.getString(2),
                    cursor.getString(3), true, false, "-1", 1, false, 1, -1, -1);
            if (!mTempMap.containsKey(l.getOutlineTitle()))
            {
                mDevicesList.add(l);
                mTempMap.put(l.getOutlineTitle(), 1);
            }

        }
        cursor.close(); // 关闭Cursor
        db.close(); // 关闭数据库连接
        db = null;
        // Without a department tree, both listeners are detached again, and the tree shows only
        // the favourites root and its rows.
        DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
        if (rootD == null)
        {
            DHClientManager.instance().setDMSListeners(null);
            DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
        }
        else
        {
            getChannelByDepart(rootD, 0, null);           
        }
        // The adapter is handed mDeportmentsList, which at this point holds only the top-level
        // rows: the favourites root and the root department.
        mTreeViewAdapter = new TreeViewAdapter(this, R.layout.changel_item, mDeportmentsList);
        mDeviceListView.setAdapter(mTreeViewAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows without children are channels. A tap appends the channel to the selected
                // screen and resends, but only when that screen's decoderStatue is 1 or 3.
                if (!mDeportmentsList.get(position).isMhasChild())
                {
                    if (mScreenViews.size() > 0)
                    {
                        if (mScreenViews.get(mCurrentChosedId).decoderStatue == 1
                                || mScreenViews.get(mCurrentChosedId).decoderStatue == 3)
                        {
                            mScreenViews.get(mCurrentChosedId).channels.add(mDeportmentsList.get(position));
                            controlSingleMatrix(mScreenViews.get(mCurrentChosedId).channels, mCurrentChosedId);
                        }
                    }
                    return;
                }
                // Collapsing removes the rows after this one until a row at the same or a
                // shallower level. An expanded device at level 1 loses its level-2 channels, and
                // removal stops at the next level-1 row.
                if (mDeportmentsList.get(position).isExpanded())
                {
                    mDeportmentsList.get(position).setExpanded(false);
                    ListElement deviceElement = mDeportmentsList.get(position);
                    ArrayList<ListElement> temp = new ArrayList<ListElement>();
                    for (int i = position + 1; i < mDeportmentsList.size(); i++)
                    {
                        if (deviceElement.getLevel() >= mDeportmentsList.get(i).getLevel())
                            break;
                        temp.add(mDeportmentsList.get(i));
                    }
                    mDeportmentsList.removeAll(temp);
                    mTreeViewAdapter.notifyDataSetChanged();
                }
                else
                {
                    // Only rows whose online value is 1 can open. Departments and the favourites
                    // root are created with 1, so in practice this blocks device rows whose status
                    // is not 1.
                    if (mDeportmentsList.get(position).getIsOnline() != 1)
                    {
                        return;
                    }
                    mDeportmentsList.get(position).setExpanded(true);
                    int level = mDeportmentsList.get(position).getLevel();
                    int nextLevel = level + 1;
                    // 倒序遍历并始终插入到父节点之后，子节点保持原有顺序
                    for (int i = mDevicesList.size() - 1, j = 1; i > 0; i--)
                    {
                        ListElement deviceElement = mDevicesList.get(i);
                        String p = deviceElement.getParent();
                        String pId = mDeportmentsList.get(position).getId();
                        if ((p == null) || !p.equals(pId))
                        {
                            continue;
                        }
                        // Level is reassigned on each expand to the parent's level plus one, and
                        // every child starts out collapsed.
                        deviceElement.setLevel(nextLevel);
                        deviceElement.setExpanded(false);
                        mDeportmentsList.add(position + j, deviceElement);
                    }
                    mTreeViewAdapter.notifyDataSetChanged();
                }

            }
        });
        mDeviceListView.setOnTouchListener(new View.OnTouchListener()
        {
            int index = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The drag branch runs only after a long click on a leaf row has set mLongTouch
                // and created mPopupWindow.
                if (mLongTouch)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_MOVE:
                            int rawX = (int) event.getRawX();
                            int rawY = (int) event.getRawY();
                            // Keeps the drag image 150 px left of and 18 px above the finger. The
                            // -1 sizes leave the popup's size unchanged.
                            mPopupWindow.update(rawX - 150, rawY - 18, -1, -1);
                            break;
                        case MotionEvent.ACTION_UP:
                            mLongTouch = false;
                            mPopupWindow.dismiss();
                            // Redrawing the list makes the dragged row visible again, because
                            // getView resets every row view it binds to VISIBLE.
                            mTreeViewAdapter.notifyDataSetChanged();
                            int clickX = (int) event.getRawX();
                            int clickY = (int) event.getRawY();
                            int showWindowCount = mScreenViews.size();
                            // Strict comparisons, so a drop exactly on an edge misses. If
                            // rectangles overlap, the first screen in the list wins. A screen
                            // whose decoderStatue is not 1 or 3 rejects the drop and stays
                            // unselected.
                            for (int i = 0; i < showWindowCount; i++)
                            {
                                WindowParam tempParam = mScreenViews.get(i).windowParam;
                                if (tempParam != null && tempParam.start.x < clickX && clickX < tempParam.end.x
                                        && tempParam.start.y < clickY && clickY < tempParam.end.y)
                                {
                                    index = i;
                                    if (mScreenViews.get(i).decoderStatue == 1 || mScreenViews.get(i).decoderStatue == 3)
                                    {
                                        mScreenViews.get(mCurrentChosedId).unChosed();
                                        mScreenViews.get(i).chosed();
                                        mCurrentChosedId = i;
                                        mCurrentScreen = mCurrentTvwall.getScreen().get(i);
                                    }
                                    else
                                    {
                                        index = -1;
                                    }
                                    break;
                                }
                            }
                            if (index != -1)
                            {
                                // The target screen has just become the selected one, so
                                // mCurrentScreen, which controlSingleMatrix reads, already refers
                                // to it.
                                mScreenViews.get(index).channels.add(mCurrentElement);
                                controlSingleMatrix(mScreenViews.get(index).channels, index);
                                index = -1;
                            }
                            break;
                    }
                }
                else
                {
                    // Without a drag in progress, the list uses the same swipe rules as the header
                    // to slide the right panel.
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            mDownX = (int)event.getRawX();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            int distanceX = (int)(mDownX - event.getRawX());
                            if(distanceX > 0 && distanceX > FLING_MIN_DISTANCE)
                            {
                                if(mIsRight)
                                {
                                    mIsRight = false;
                                    mRightView.startAnimation(mLeftAnimation);
                                    mHandler.postDelayed(new Runnable()
                                    {  
                                        @Override
                                        public void run()
                                        {
                                            Animation animation = new TranslateAnimation(0f,0f,0f,0f);
                                            mRightView.startAnimation(animation);
                                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mRightView.getLayoutParams();
                                            marginParams.setMargins(0, marginParams.topMargin, 88, marginParams.bottomMargin);
                                            mRightView.requestLayout();
                                        }    
                                    }, 500);
                                }
                            }
                            else if(distanceX < 0 && Math.abs(distanceX) > FLING_MIN_DISTANCE)
                            {
                                if(!mIsRight)
                                {
                                    mIsRight = true;
                                    mRightView.startAnimation(mRightAnimation);
                                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mRightView.getLayoutParams();
                                    marginParams.setMargins(0, marginParams.topMargin, 0, marginParams.bottomMargin);
                                    mRightView.requestLayout();
                                }
                            }
                            mDownX = 0;
                            break;
                        }
                    }
                }
                // Returning false leaves scrolling, taps and long clicks to the list itself.
                return false;
            }
        });
        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only leaf rows start a drag. Any older drag popup is dismissed first, so there
                // is at most one.
                mCurrentElement = mDeportmentsList.get(position);
                if (!mCurrentElement.isMhasChild())
                {
                    ImageView slideView = new ImageView(ControlMatrix.this);
                    slideView.setAdjustViewBounds(true);
                    slideView.setScaleType(ImageView.ScaleType.CENTER);
                    if (mPopupWindow != null)
                    {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                    mPopupWindow = new PopupWindow(slideView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    // The drag image opens at the pressed row's on-screen top-left corner, and the
                    // row itself is hidden while the drag lasts.
                    mPopupWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.TOP, rect.left, rect.top);
                    mLongTouch = true;
                    view.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
    }

    // 单个通道组合
    private void controlSingleMatrix(List<ListElement> channels, final int index)
    {
        // Builds a task with a single window for the selected screen and sends it with code 1. The
        // window and its settings come from mCurrentScreen and mCurrentChosedId, while index
        // chooses only which screen view shows the result.
        DHCFLLoadDataResponse.Task task = new DHCFLLoadDataResponse().new Task();
        DHCFLLoadDataResponse.Window window = (new DHCFLLoadDataResponse()).new Window();
        DHCFLLoadDataResponse.SubTv subTv = new DHCFLLoadDataResponse().new SubTv();
        Map<String, String> subTvMap = subTv.getMap();
        subTvMap.put("id", "0");
        // The window number counts from 1 and the tv index from 0. The first screen of a wall with
        // channel number 1 gives wndNO "1" and tvIdx "0". visitorMode is null when the decoder is
        // not in the client's map.
        window.getMap().put("wndNO", String.valueOf(mCurrentChosedId + 1));
        window.getMap().put("decodeId", mCurrentScreen.getDecoder());
        window.getMap().put("tvIdx", String.valueOf(mCurrentScreen.getChannelNum() - 1));
        window.getMap().put("splitNum", "1");
        window.getMap().put("visitorMode", getDecodeModeById(mCurrentScreen.getDecoder()));
        window.getSubTv().push(subTv);
        Map<String, String> taskMap = task.getMap();
        taskMap.put("id", "1");
        taskMap.put("name", "");
        // The window count is the number of screens on the current wall, even though only one
        // window is filled in.
        taskMap.put("windows", String.valueOf(mCurrentTvwall.getScreen().size()));
        taskMap.put("tvWallCfgId", mCurrentTvwall.getId());
        taskMap.put("tasks_idCreator", "1");
        task.getWindow().push(window);
        // The whole channel list is resent on every call. It is pushed last to first, so the most
        // recently added channel sits at index 0 of the stack.
        for (int i = channels.size() - 1; i >= 0; i--)
        {
            ListElement listElement = channels.get(i);
            DHCFLLoadDataResponse.Channel channel = new DHCFLLoadDataResponse().new Channel();
            String deviceId = listElement.getParent();
            String channelId = listElement.getId();
            int num = 0;
            int devTypeId = listElement.getDeviceTypeID();
            // A row with no parent keeps num 0, which is sent as "no" = "-1". A normal channel
            // with number "3" is sent as "2". Integer.parseInt throws on a non-numeric number.
            if (deviceId != null)
            {
                // 收藏夹中的通道：num 保存为 "通道ID,通道号"
                if (deviceId.equals("-1"))
                {
                    // For a favourite row with number "c7,5", the device id is the row id, the
                    // channel id is "c7", and "no" becomes "4".
                    deviceId = listElement.getId();
                    String[] temp = listElement.getNum().split(",");
                    channelId = temp[0];
                    num = Integer.parseInt(temp[1]);
                }
                else
                {
                    num = Integer.parseInt(listElement.getNum());
                }
            }
            Map<String, String> map = channel.getMap();
            map.put("id", channelId);
            map.put("subStream", "1");
            map.put("timeSpan", "10");
            map.put("presetPos", "-1");
            map.put("deviceId", deviceId);
            map.put("no", String.valueOf(num - 1));
            map.put("devType", String.valueOf(devTypeId));
            map.put("alarmType", "0");
            subTv.getChannel().push(channel);
        }
        if (DHClientManager.getCMSClientSingleInstance().controlMatrix(mCurrentScreen.getDecoder(), 1, 0, 0, 0, task) != 0)
        {
            // Both outcomes set screenStatues to 1, and that value is what enables the close
            // button on this screen. The channel just added was not taken, so it leaves the list.
            channels.remove(channels.size() - 1);
            mScreenViews.get(index).screenStatues = 1;
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = CONTROLMATRIXERROR;
            b.putInt("index", index);
            m.setData(b);
            mHandler.sendMessage(m);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Puts the idle text back on the screen after the error text has shown for a
                    // second.
                    mScreenViews.get(index).screenText.setText(getString(R.string.no_resource));
                }
            }, 1000);
        }
        else
        {
            mScreenViews.get(index).screenStatues = 1;
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = CONTROLMATRIXSUCCESS;
            b.putInt("index", index);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }

    // 通过ID获取来源模式
    private String getDecodeModeById(String id)
    {
        // Returns the decoder's mode text, or null when the client has no decoder with that id.
        Map<String, DHCFLGetFileResponse.Decoder> decoders = DHClientManager.getCMSClientSingleInstance().getDecoders();
        if (decoders.containsKey(id))
        {
            return decoders.get(id).getDocoderMode();
        }
        return null;
    }

    // 获取频道通过部门
    private void getChannelByDepart(DHCFLGetFileResponse.Department rootD, int level, String parentID)
    {
        // Walks a department depth first. Sub-departments are handled before this department's own
        // devices, so in mDevicesList their rows come first. Only the level-0 department goes
        // straight into the visible list, and deeper rows appear through expansion.
        int len;
        Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
        len = devices.size();
        if (!mTempMap.containsKey(rootD.getId()))
        {
            ListElement deparment;
            if (level == 0)
            {
                deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null, level, false, 1,
                        -1, -1);
                mDeportmentsList.add(deparment);
            }
            else
            {
                deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, parentID, level, false,
                        1, -1, -1);
            }
            mDevicesList.add(deparment);
            mTempMap.put(rootD.getId(), 1);
        }
        Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
        if (otherDs.size() > 0)
        {
            int oLen = otherDs.size();
            for (int j = 0; j < oLen; j++)
            {
                getChannelByDepart(otherDs.get(j), level + 1, rootD.getId());
            }
        }

        for (int i = 0; i < len; i++)
        {
            DHCFLGetFileResponse.Device device = devices.get(i);
            Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
            int clen = channels.size();
            boolean hasChannel = false;
            if (clen > 0)
            {
                hasChannel = true;
            }
            // A device not in the shared status map keeps status 2. Reading happens under the
            // map's lock, because other code updates that map.
            int status = 2;
            synchronized (DeviceStatus.getInstance().devicesStatus)
            {
                HashMap<String, Integer> devicesStatus = DeviceStatus.getInstance().devicesStatus;
                if (devicesStatus.containsKey(device.getId()))
                {
                    int state = devicesStatus.get(device.getId());
                    if (status != state)
                    {
                        status = state;
                    }
                }
            }
            if (!mTempMap.containsKey(device.getId()))
            {
                // A device reporting a channel count of 0 gets no row. Its channels are still
                // added with level plus two and the device id as parent.
                if (device.getChannelCount() != 0)
                {
                    ListElement deviceEle = new ListElement(device.getId(), null, device.getTitle(), true, hasChannel,
                            rootD.getId(), level + 1, false, status, device.getTypeid(), device.getAssistStream());
                    mDevicesList.add(deviceEle);
                    mTempMap.put(device.getId(), 1);
                }

            }
            for (int j = 0; j < clen; j++)
            {
                DHCFLGetFileResponse.Channel channel = channels.get(j);
                if (!mTempMap.containsKey(channel.getId()))
                {
                    // Channel rows always start with online value 1 and inherit the device's type
                    // id and assist stream value, which controlSingleMatrix sends as devType.
                    ListElement channelEle = new ListElement(channel.getId(), channel.getNum(), channel.getTitle(),
                            true, false, device.getId(), level + 2, false, 1, device.getTypeid(),
                            device.getAssistStream());
                    mDevicesList.add(channelEle);
                    mTempMap.put(channel.getId(), 1);
                }
            }
        }
    }

    private void logOut()
    {
    	// The dialog cannot be cancelled. Both listeners are detached; logout runs on a new thread,
    	// which also dismisses the dialog and finishes the activity.
    	mDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.disConnect));
    	mDialog.setCancelable(false);
    	DHClientManager.instance().setDMSListeners(null);
    	DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
    	// Shared device status is cleared before logout begins.
    	DeviceStatus.clear();
        new Thread()
        {
            @Override
            public void run()
            {
            	 DHClientManager.getCMSClientSingleInstance().logout();
                 if (mDialog != null && mDialog.isShowing())
                 {
                     mDialog.dismiss();
                 }
                 finish();

            }
        }.start();
    }

    private void exit()
    {
        logOut();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // RESULT_OK is set before logout starts. The key is still passed to super, which for
            // Back normally finishes the activity as well.
            setResult(RESULT_OK, null);
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 点位
    class Point
    {
        /**
         * Pixel coordinates in raw screen space, used for the screens' hit rectangles.
         */
        int x;

        int y;

        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

    }

    // 画面
    class ScreenView
    {
        private RelativeLayout screenBack;

        private TextView screenText;

        private ImageView screenView;

        private ImageView screenImage;

        /**
         * Channels now sent to this screen. controlSingleMatrix appends to it and resends it in
         * full, and the close button empties it.
         */
        private List<ListElement> channels;

        /**
         * 0 means no known decoder, 1 shows no_resource, and 2 shows down_decoder. Taps and drops
         * add channels only when it is 1 or 3.
         */
        private int decoderStatue = 0;

        /**
         * Set to 1 after any send attempt. The close button acts only at 1 and puts it back to 0.
         */
        private int screenStatues = 0;

        private WindowParam windowParam;

        private String matrixId;

        /**
         * Must run before chosed, unChosed or any text update, because it fills in the widget
         * fields. The channel list is created here as well.
         */
        public void Init(View v)
        {
            screenBack = (RelativeLayout) v;
            screenText = (TextView) v.findViewById(R.id.screen_text);
            screenView = (ImageView) v.findViewById(R.id.screen);
            screenText.setText(R.string.no_resource);
            screenView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tapped screen gets the selected colour and becomes current. Every other
                    // screen has its background removed, not given the unChosed colour.
                    for (int i = 0; i < mScreenViews.size(); i++)
                    {
                        ScreenView screen = mScreenViews.get(i);
                        if (view == screen.screenView)
                        {
                            screen.screenView.setBackgroundDrawable(mSurface_bg_normal);
                            mCurrentChosedId  = i;
                            mCurrentScreen = mCurrentTvwall.getScreen().get(i);
                        }
                        else
                        {
                            screen.screenView.setBackgroundResource(0);
                        }
                    }
                }
            });
            screenImage = (ImageView) v.findViewById(R.id.screen_close);
            // Keeps the close icon drawn above the screen image, so it receives taps.
            screenImage.bringToFront();
            screenImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (screenStatues == 1)
                    {
                        // The tv index comes from this screen's own position in mScreenViews, so
                        // closing works on any screen, not only the selected one. Code 2 is sent
                        // with split number 1, and the result is ignored.
                        DHClientManager.getCMSClientSingleInstance().controlMatrix(matrixId, 2,
                                mCurrentTvwall.getScreen().get(mScreenViews.indexOf(ScreenView.this)).getChannelNum() - 1, 0, 1,
                                null);
                        channels.clear();
                        screenStatues = 0;
                        screenText.setText(R.string.no_resource);
                    }
                }
            });
            channels = new ArrayList<ListElement>();
        }

        public void chosed()
        {
            screenView.setBackgroundDrawable(mSurface_bg_normal);
        }

        public void unChosed()
        {
            screenView.setBackgroundDrawable(mSurface_bg_pressed);
        }

    }

    // 点位
    class WindowParam
    {
        /**
         * Opposite corners of a screen's rectangle. The drop handler tests a point strictly
         * between start and end.
         */
        Point start;

        Point end;

        public WindowParam(Point start, Point end)
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Reads mDeportmentsList directly for count and rows. getItem and getItemId both return the
     * position, not the row.
     */
    public class TreeViewAdapter extends ArrayAdapter<Object>
    {
        private LayoutInflater mInflater;

        private int mIconExpand = R.drawable.list_expand;

        private int mIconCollapse = R.drawable.list_unexpand;

        public TreeViewAdapter(Context context, int textViewResourceId, List objects)
        {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mDeportmentsList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.changel_item, null);
                holder = new ViewHolder();
                holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
                holder.textTitle = (TextView) convertView.findViewById(R.id.changel_item_desc);
                holder.chooseIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            int bottomPading, toppadding;
            bottomPading = holder.Expandicon.getPaddingBottom();
            toppadding = holder.Expandicon.getPaddingTop();
            convertView.setVisibility(View.VISIBLE);
            int level = mDeportmentsList.get(position).getLevel();
            // Indents 35 px per level, for example 70 px at level 2. Leaf rows later switch to 28
            // px per level and hide the expand icon.
            holder.Expandicon.setPadding(level * 35, toppadding, 0, bottomPading);
            holder.textTitle.setText(mDeportmentsList.get(position).getOutlineTitle());
            ListElement l = mDeportmentsList.get(position);

            holder.Expandicon.setVisibility(View.VISIBLE);
            holder.Expandicon.setImageResource(mIconCollapse);
            holder.deviceIcon.setVisibility(View.VISIBLE);

            // Rows without a parent, such as the root department and the favourites root, show no
            // device icon, only the expand state.
            if (!l.isMhasParent())
            {
                holder.deviceIcon.setVisibility(View.GONE);
                if (!l.isExpanded())
                {
                    holder.Expandicon.setImageResource(mIconCollapse);
                }
                else
                {
                    holder.Expandicon.setImageResource(mIconExpand);
                }
            }
            else if (l.isMhasChild())
            {
                int normalImage = R.drawable.list_device;
                int downImage = R.drawable.list_device_off;
                holder.deviceIcon.setBackgroundResource(normalImage);
                // An offline device shows the off icon and always the collapsed marker, matching
                // the rule that it cannot be expanded.
                if (l.getIsOnline() != 1)
                {
                    holder.deviceIcon.setBackgroundResource(downImage);
                }
                else if (!l.isExpanded())
                {
                    holder.Expandicon.setImageResource(mIconCollapse);
                }
                else
                {
                    holder.Expandicon.setImageResource(mIconExpand);
                }
            }
            else
            {
                holder.Expandicon.setPadding(level * 28, toppadding, 0, bottomPading);
                holder.Expandicon.setVisibility(View.INVISIBLE);
                holder.deviceIcon.setBackgroundResource(R.drawable.list_channel);
            }
            return convertView;
        }

        class ViewHolder
        {
            ImageView Expandicon;

            ImageView deviceIcon;

            ImageView chooseIcon;

            TextView textTitle;
        }
    }

    @Override
    public int disconnect()
    {
        // Nothing is shown once the activity is finishing. The dialog is built on mHandler's
        // thread and cannot be cancelled. Confirming detaches both listeners and closes the
        // activity. The return value is always 0.
        if (!this.isFinishing())
        {
            mHandler.post(new Runnable() {
                public void run() {

                    new AlertDialog.Builder(ControlMatrix.this)
                    .setMessage(R.string.breakout)
                    .setTitle(R.string.dahua)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                	DHClientManager.instance().setDMSListeners(null);
                                	DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
                                	finish();
                                }
                            }).show();
                }
            });
        }
        return 0;
    }

    @Override
    public int reconnect()
    {
        // Returns 0 and takes no action.
        return 0;
    }
    
    @Override
    public void funMessage(int subFunID, String msg1, String msg2, String msg3, String msg4)
    {
        // Only sub-function 76 is handled, with msg2 as the status number and msg3 as the decoder
        // id. A non-numeric msg2 makes Integer.valueOf throw. Every screen on that decoder is
        // updated, and the view change is posted to mHandler.
        if (subFunID == 76)
        {
            final String decoderId = msg3;
            final int decoderStatus = Integer.valueOf(msg2).intValue();
            Log.d("fun", "dId = " + decoderId + "  statue = " + decoderStatus);
            for (int i = 0; i < mScreenViews.size(); i++)
            {
                // Screens already at the reported status are skipped. The posted task writes the
                // status exactly as received, so any status other than 1 shows down_decoder text,
                // and a status of 3 also re-enables drops.
                if (mScreenViews.get(i).matrixId.equals(decoderId) && mScreenViews.get(i).decoderStatue != decoderStatus)
                {
                    final int index = i;
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            switch (decoderStatus)
                            {
                                case 1:
                                    mScreenViews.get(index).decoderStatue = decoderStatus;
                                    mScreenViews.get(index).screenText.setText(R.string.no_resource);
                                    break;
                                case 2:
                                    mScreenViews.get(index).decoderStatue = decoderStatus;
                                    mScreenViews.get(index).screenText.setText(R.string.down_decoder);
                                    break;
                                default:
                                    mScreenViews.get(index).decoderStatue = decoderStatus;
                                    mScreenViews.get(index).screenText.setText(R.string.down_decoder);
                                    break;
                            }

                        }
                    });
                }
            }
        }
    }

    @Override
    public void deviceStatusChange(String deviceID, int deviceStatus)
    {
        int i = 0;
        int len = 0;
        int index = 0;
        boolean refersh = false;
        Log.d("aa", "deviceid: " + deviceID + "satau: " + deviceStatus);

        // Updates the first matching device row in each list; favourite rows (parent "-1") share
        // the device id and are skipped. The list is redrawn only when a visible row changed.
        for (i = 0, len = mDeportmentsList.size(); i < len; i++)
        {
            if (mDeportmentsList.get(i).getId().equals(deviceID) && !"-1".equals(mDeportmentsList.get(i).getParent()))
            {
                // Only a real change counts. A repeated status leaves the list untouched and
                // triggers no redraw.
                if (deviceStatus != mDeportmentsList.get(i).getIsOnline())
                {
                    mDeportmentsList.get(i).setIsOnline(deviceStatus);
                    index = i;
                    refersh = true;
                    break;
                }
            }
        }
        for (i = 0; i < mDevicesList.size(); i++)
        {
            if (mDevicesList.get(i).getId().equals(deviceID) && !"-1".equals(mDevicesList.get(i).getParent()))
            {
                if (deviceStatus != mDevicesList.get(i).getIsOnline())
                {
                    mDevicesList.get(i).setIsOnline(deviceStatus);
                    break;
                }
            }
        }
        // The redraw collapses the changed row if it was open, so its children are rebuilt from
        // mDevicesList on the next expand. An offline device then stays closed.
        if (refersh)
        {
            final int position = index;
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    // Skips the update once the activity is finishing, because the list and
                    // adapter are no longer in use.
                    if (!isFinishing())
                    {
                        if (mDeportmentsList.get(position).isExpanded())
                        {
                            mDeportmentsList.get(position).setExpanded(false);

                            ListElement deviceElement = mDeportmentsList.get(position);
                            ArrayList<ListElement> temp = new ArrayList<ListElement>();

                            for (int i = position + 1; i < mDeportmentsList.size(); i++)
                            {
                                if (deviceElement.getLevel() >= mDeportmentsList.get(i).getLevel())
                                    break;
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
    public void deviceGPS(String deviceID, long longitude, long latitude)
    {

    }

    @Override
    public void pictureData(String deviceId, int channel, ByteBuffer data)
    {

    }

    @Override
    public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos)
    {

    }

}
