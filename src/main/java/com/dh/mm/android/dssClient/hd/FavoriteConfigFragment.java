/*
 * Shows two side-by-side trees. On the left are departments, devices and channels taken from the
 * client manager's department tree. On the right is a favorites tree stored in a local SQLite
 * database and scoped by user id and server ip. Each tree keeps a full flat list of its nodes and
 * a shown list that its adapter renders: expanding a node copies its direct children from the full
 * list into the shown list, and collapsing removes the deeper rows after it. Dragging a channel
 * over a favorites group shows a floating snapshot of that group's row, and the drop writes a
 * database row and inserts an element into both favorites lists. The drag handlers, the add-group
 * panel and the row delete handlers all share db, the favorites lists and mCurrentPosition, so
 * onCreateView must have built them before any listener fires.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.dssClient.hd.ui.DataAdapter;
import com.dh.mm.android.dssClient.hd.ui.DragListView;
import com.dh.mm.android.dssClient.hd.ui.TouchListView;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment created through newInstance. All state is built when its view is created and released
 * in onDestroy.
 */
public class FavoriteConfigFragment extends Fragment {
    
    /**
     * Shown list for the left tree and the list that mListAdapter renders. It starts with only the
     * level-0 root department and grows or shrinks as nodes are expanded or collapsed.
     */
    private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();
    /**
     * Full flat list of every department, device and channel, in the order getChannelByDepart
     * visits them. Expanding a left-tree node copies its children from here.
     */
    private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();
    /**
     * Seen-sets keyed by department, device and channel id. The stored value is always 1 and only
     * key presence is checked, so a node reached twice is added to mDevicesList only once.
     */
    private HashMap<String, Integer> mDepTempMap = new HashMap<String, Integer>();
    private HashMap<String, Integer> mDevTempMap = new HashMap<String, Integer>();
    private HashMap<String, Integer> mCTempMap = new HashMap<String, Integer>();
    private DataAdapter mListAdapter = null;
    
    /**
     * Rows the favorites adapter renders; positions reported by the favorites ListView index into
     * this list. It starts with only the level-0 favorites root, so the tree opens collapsed.
     */
    private ArrayList<ListElement> mFavoriteShowList = new ArrayList<ListElement>();
    /**
     * Every favorites node. These are the root "-2", the single-favorites node "-1", groups at
     * level 1 with parent "-2", and channels at level 2 whose parent is a group id or "-1".
     */
    private ArrayList<ListElement> mFavoriteList = new ArrayList<ListElement>();
    private TreeViewAdapter mFavoriteAdapter = null;
    
    private long mUserId;
    private String mIp;
    /**
     * Horizontal offset in pixels of the favorites list from the left edge of the drag list. -1
     * means not measured yet; it is computed on the first drag event and then reused.
     */
    private int mFavLeft = -1;
    
    /**
     * Offsets subtracted from drag coordinates before hit-testing the favorites list, and added
     * when placing the floating snapshot.
     */
    private static final int PADDINGTOP = 0;
    private static final int PADDINGRIGHT = 5;
    private DragListView.DragListener mListDragListener;
    private WindowManager.LayoutParams mWindowParams;
    private WindowManager mWindowManager;
    private ImageView mImageView;
    private TouchListView mFavoriteListView;
    private TextView mFavTitleLayout;
    private DragListView mListView;
    private int mScreenWidth;
    /**
     * Shown-list position of the group under the dragged channel, or -1 when there is no drop
     * target. OnDraging writes it; OnStopDrag and updataFavoriteList read it.
     */
    private int mCurrentPosition = -1;
    /**
     * Adapter refreshes are posted here. onDestroy removes anything still pending.
     */
    private Handler mHandler = new Handler();
    
    private InputMethodManager mInputMethodManager;
    private View mAddView;
    private TextView mAddText;
    private ImageView mAddGroupBtn;
    private boolean mIsInit = false;
    /**
     * Opened in initFavoriteList and closed in onDestroy. Every insert, query and delete in this
     * class goes through it.
     */
    private SQLiteDatabase db;
    /**
     * favorite holds single, ungrouped favorites; groups holds user-made groups; channels holds
     * grouped favorites linked by groupId. Every row carries ip and userId, and all reads filter
     * on both.
     */
    private static final String CREATE_FAVORITE_SQL = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";
    private static final String CREATE_GROUPS_SQL = "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,groupName VARCHAR)";
    private static final String CREATE_CHANNELS_SQL = "CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR,groupId INTEGER)";

    /**
     * Stores userId and ip in the argument bundle under the keys onCreateView reads back. The
     * fragment should be created here rather than with the bare constructor.
     */
    public static FavoriteConfigFragment newInstance(long userId, String ip) {
        FavoriteConfigFragment f = new FavoriteConfigFragment();
 
        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putString("ip", ip);
        
        f.setArguments(args);
 
        return f;
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Depends on the arguments set by newInstance; without them getArguments() returns null
        // and this line throws.
        mUserId = getArguments().getLong("userId");
        mIp = getArguments().getString("ip");
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        View view = inflater.inflate(R.layout.favorite_config, container, false);
        
        // Builds both trees and the add-group panel. The database is opened during this call,
        // which the listeners depend on.
        initViewElement(view);

        return view;
    }
    
    @Override
    public void onDestroy() {
        // The database is closed first. After that the lists and maps are cleared and dropped.
        if (db != null && db.isOpen()) {
            db.close();
        }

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
        mFavoriteListView = null;
        mListView = null;
        // Drops pending refresh runnables so none call notifyDataSetChanged after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        
        super.onDestroy();
    }

    private void initViewElement(View view) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        ImageView arrow = (ImageView) view.findViewById(R.id.fav_arrow);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // The arrow sits at 9/20 of the screen width minus 7 px. For example, a 1280 px wide
        // display gives 1280*9/20-7 = 569.
        params.setMargins(mScreenWidth * 9 / 20 - 7, 0, 0, 0);
        arrow.setLayoutParams(params);
        // The device list is built before the favorites list, but its drag listener only touches
        // mFavoriteListView once a drag starts, and by then initFavoriteList has set it.
        initDeviceList(view);
        initFavoriteList(view);
        initAddBtn(view);
    }

    private void initDeviceList(View view) {
        // When the client manager has no department tree, this whole block is skipped. mListView
        // then stays null and no drag listener is installed.
        DHCFLGetFileResponse.Department rootD = DHClientManager
                .getCMSClientSingleInstance().getMDepartments();
        if (rootD != null) {

            // Flattens the whole tree into mDevicesList and puts the root into mDeportmentsList
            // before the adapter is created.
            getChannelByDepart(rootD, 0, null);

            mListView = (DragListView) view.findViewById(R.id.all_list);
            mListDragListener = new DragListView.DragListener() {

                @Override
                public void OnDraging(int x, int y, int offsetx, int offsety) {
                    // Measured lazily on the first drag event, when both lists have been laid out
                    // and have real on-screen rectangles.
                    if (mFavLeft == -1) {
                        Rect favRect = new Rect();
                        mFavoriteListView.getGlobalVisibleRect(favRect);
                        Rect listRect = new Rect();
                        mListView.getGlobalVisibleRect(listRect);
                        mFavLeft = favRect.left - listRect.left;
                    }
                    // Only a pointer inside the favorites list's horizontal span can pick a
                    // target; anything else falls to the else branch, which clears the target.
                    if (x >= mFavLeft
                            && x <= (mFavLeft + mFavoriteListView.getWidth())) {
                        // Converts drag-list coordinates into favorites-list coordinates. With a
                        // 500 px wide drag list and x = 620, the hit test runs at 620 - 500 - 5 =
                        // 115.
                        int position = mFavoriteListView.pointToPosition(x
                                - mListView.getWidth() - PADDINGRIGHT, y
                                - PADDINGTOP);
                        if (position == DragListView.INVALID_POSITION) {
                            return;
                        }
                        // Level 0 is the favorites root, which is not a drop target. The snapshot
                        // is removed and the target cleared.
                        int level = mFavoriteShowList.get(position).getLevel();
                        
                        if (level == 0) {
                            if (mImageView != null) {
                                mWindowManager.removeView(mImageView);
                                mImageView = null;
                            }
                            mCurrentPosition = -1;
                            return;
                        }
                        int groupPosition = -1;
                        // Level-1 rows are groups, including the single-favorites node "-1". For a
                        // channel row, the target is the nearest level-1 row above it.
                        if (level == 1) {
                            groupPosition = position;
                        } else {
                            groupPosition = getGroupPosition(position);
                            if (groupPosition == -1) {
                                if (mImageView != null) {
                                    mWindowManager.removeView(mImageView);
                                    mImageView = null;
                                }
                                mCurrentPosition = -1;
                                return;
                            }
                        }
                        
                        // Still over the same group as the last event: the existing snapshot is
                        // kept instead of being rebuilt on every move.
                        if (mCurrentPosition == groupPosition) {
                            return;
                        }
                        mCurrentPosition = groupPosition;
                        if (mImageView != null) {
                            mWindowManager.removeView(mImageView);
                            mImageView = null;
                        }
                        // get drawingcache and create bitmap
                        if (groupPosition >= mFavoriteListView.getFirstVisiblePosition()) {
                            // getChildAt takes an index relative to the first visible row. A group
                            // at position 7 with row 4 first visible is child 3. If the group row
                            // is above the visible range, no snapshot is made, but
                            // mCurrentPosition is already set, so a drop still targets that group.
                            ViewGroup itemView = (ViewGroup) mFavoriteListView.getChildAt(groupPosition
                                    - mFavoriteListView.getFirstVisiblePosition());
                            itemView.setDrawingCacheEnabled(true);
                            // The highlight color is applied only while the cached bitmap is
                            // copied, and is set back to transparent right after the copy.
                            itemView.setDrawingCacheBackgroundColor(0xFF76A3FA);
                            Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
                            // set layout params
                            mWindowParams = new WindowManager.LayoutParams();
                            mWindowParams.gravity = Gravity.RIGHT | Gravity.TOP;
                            mWindowParams.x = 15; // draging distance from left
                            mWindowParams.y = itemView.getTop()
                                    + mFavTitleLayout.getHeight() + PADDINGTOP;// draging distance from top
                            mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                            mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            // The overlay is neither touchable nor focusable, so it does not take
                            // the touch events of the ongoing drag.
                            mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                            mWindowParams.format = PixelFormat.TRANSLUCENT;
                            mWindowParams.windowAnimations = 0; // window animations
                            // show drawingcache
                            mImageView = new ImageView(getActivity());
                            mImageView.setImageBitmap(bm);
                            itemView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                            // mWindowManager is assigned only here. The earlier removeView calls
                            // run only when mImageView is non-null, which means this line has
                            // already run.
                            mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                            mWindowManager.addView(mImageView, mWindowParams);
                        }
                    } else {
                        // Pointer left the favorites area: the snapshot goes away and the drop
                        // target is cleared, so releasing here adds nothing.
                        if (mImageView != null) {
                            mWindowManager.removeView(mImageView);
                            mImageView = null;
                        }
                        mCurrentPosition = -1;
                    }
                }

                @Override
                public void OnStopDrag(ListElement element) {
                    
                    // No target group under the pointer: the drop is ignored.
                    if (mCurrentPosition == -1 || mCurrentPosition == -2) {
                        return;
                    }
                    // "-1" selects the single-favorites table; any other value is the id of a row
                    // in groups.
                    String groupId = mFavoriteShowList.get(mCurrentPosition).getId();
                    String deviceName = null;
                    // Finds the dragged channel's device by matching the channel's parent id, to
                    // build the "device-channel" display name. If nothing matches, deviceName
                    // stays null.
                    for (int i = 0; i < mDevicesList.size(); i++) {
                        
                        ListElement listElement = mDevicesList.get(i);
                        if (listElement.getId() != null && listElement.getId().equals(element.getParent())) {
                            deviceName = listElement.getOutlineTitle();
                            break;
                        }
                    }
                    // checkChannel returns false when the channel is already in the target list.
                    // The drop then only shows a toast and resets the drag state.
                    if (!checkChannel(element.getId(), groupId)) {
                        if (mImageView != null) {
                            mWindowManager.removeView(mImageView);
                            mImageView = null;
                        }
                        Toast.makeText(getActivity(), getString(R.string.channel_exist), 2000).show();
                        mCurrentPosition = -1;
                        return;
                    }
                    Cursor cursor;
                    // Single favorites go to the favorite table. Grouped ones go to channels
                    // together with the target groupId.
                    if ("-1".equals(groupId)) {//insert into single list
                        db.execSQL("insert into favorite(ip,userId,deviceId,channelId,channelNum,channelName) values(?,?,?,?,?,?)", new Object[]{mIp,mUserId,element.getParent(),element.getId(),element.getNum(),deviceName + "-" + element.getOutlineTitle()});
                        // LAST_INSERT_ROWID gives the id generated by the insert just run on this
                        // connection. That id becomes the element id, so a later delete can find
                        // the row.
                        cursor = db.rawQuery("select LAST_INSERT_ROWID()", null);  
                        cursor.moveToFirst(); 
                    } else {//insert into group
                        db.execSQL("insert into channels(ip,userId,deviceId,channelId,channelNum,channelName,groupId) values(?,?,?,?,?,?,?)", new Object[]{mIp,mUserId,element.getParent(),element.getId(),element.getNum(),deviceName + "-" + element.getOutlineTitle(),groupId});
                        cursor = db.rawQuery("select LAST_INSERT_ROWID()", null);  
                        cursor.moveToFirst(); 
                    }
                    String channelId = String.valueOf(cursor.getInt(0));
                    cursor.close();
                    ListElement channelElement = new ListElement(channelId, channelId, deviceName + "-" + element.getOutlineTitle(), true, false, null, 2, true, 1, -1, -1);
                    // updataFavoriteList takes only the id and title from this element and reads
                    // the target group from mCurrentPosition, so it must run before
                    // mCurrentPosition is reset below.
                    updataFavoriteList(channelElement);
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            mFavoriteAdapter.notifyDataSetChanged();
                        }
                    });

                    if (mImageView != null) {
                        mWindowManager.removeView(mImageView);
                        mImageView = null;
                    }
                    mCurrentPosition = -1;
                }

            };
            mListView.setDragLiserner(mListDragListener);
            // The adapter renders mDeportmentsList itself, so every change to that list is
            // followed by notifyDataSetChanged.
            mListAdapter = new DataAdapter(getActivity(),
                    R.layout.fav_channel_item, mDeportmentsList);
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Collapsing removes the consecutive rows after the node that are deeper than
                    // it. For a level-0 node followed by levels 1, 2, 2, 1, 0, four rows are
                    // removed and the scan stops at the second 0.
                    if (mDeportmentsList.get(position).isMhasChild()) {
                        if (mDeportmentsList.get(position).isExpanded()) {
                            mDeportmentsList.get(position).setExpanded(false);
                            ListElement deviceElement = mDeportmentsList
                                    .get(position);
                            ArrayList<ListElement> temp = new ArrayList<ListElement>();
                            for (int i = position + 1; i < mDeportmentsList.size(); i++) {
                                if (deviceElement.getLevel() >= mDeportmentsList
                                        .get(i).getLevel()) {
                                    break;
                                }
                                temp.add(mDeportmentsList.get(i));
                            }
                            mDeportmentsList.removeAll(temp);
                            mListAdapter.notifyDataSetChanged();
                        } else {
                            // Expanding walks mDevicesList backwards and inserts each direct child
                            // at position+1, so the children end up just below the node in their
                            // original order. The walk stops before index 0.
                            mDeportmentsList.get(position).setExpanded(true);
                            int level = mDeportmentsList.get(position)
                                    .getLevel();
                            level += 1;
                            for (int i = mDevicesList.size() - 1; i > 0; i--) {
                                ListElement deviceElement = mDevicesList.get(i);
                                String p = deviceElement.getParent();
                                String pId = mDeportmentsList.get(position)
                                        .getId();

                                if (p != null && p.equals(pId)) {
                                    // Children are inserted at node level + 1 and collapsed, so
                                    // grandchildren stay hidden until their own parent is
                                    // expanded.
                                    deviceElement.setLevel(level);
                                    deviceElement.setExpanded(false);
                                    mDeportmentsList.add(position + 1,
                                            deviceElement);
                                }
                            }
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    private void initFavoriteList(View view) {
        // Creates favorite.db when absent. The CREATE TABLE IF NOT EXISTS statements make a reopen
        // leave existing rows intact.
        db = getActivity().openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE, null);
        db.execSQL(CREATE_FAVORITE_SQL);
        db.execSQL(CREATE_GROUPS_SQL);
        db.execSQL(CREATE_CHANNELS_SQL);
        // The root "-2" is the only node added to the shown list. The single-favorites node "-1"
        // joins the full list only, as a level-1 child of the root.
        ListElement favParent = new ListElement("-2", null, getString(R.string.favorite), false, true, null, 0, false, 1, -1, -1);
        mFavoriteList.add(favParent);
        mFavoriteShowList.add(favParent);
        ListElement singleParent = new ListElement("-1", null, getString(R.string.single_favorite), false, true, "-2", 1, false, 1, -1, -1);
        mFavoriteList.add(singleParent);
        // The database id string is used both as element id and as the second constructor value,
        // so the delete handlers can match rows by it.
        Cursor cursor = db.rawQuery("select id,channelName from favorite where userId= ? and ip= ?", new String[]{String.valueOf(mUserId), String.valueOf(mIp)});
        while (cursor.moveToNext()) {
            ListElement l = new ListElement(cursor.getString(0), cursor.getString(0), cursor.getString(1), true, false, "-1", 2, false, 1, -1, -1);
            mFavoriteList.add(l);
        }
        cursor.close();
        
        // Each group's channels are loaded right after the group. This keeps mFavoriteList ordered
        // as group then its channels, which is the order updataFavoriteList relies on to find
        // where a new channel goes.
        Cursor groupCursor = db.rawQuery("select id,groupName from groups where userId= ? and ip= ?", new String[]{String.valueOf(mUserId), String.valueOf(mIp)});
        while (groupCursor.moveToNext()) {
            ListElement groupElement = new ListElement(String.valueOf(groupCursor.getInt(0)), String.valueOf(groupCursor.getInt(0)), groupCursor.getString(1), false, true, "-2", 1, false, 1, -1, -1);
            mFavoriteList.add(groupElement);
            Cursor channelCursor = db.rawQuery("select id,channelName from channels where userId= ? and ip= ? and groupId= ?", new String[]{String.valueOf(mUserId), String.valueOf(mIp), String.valueOf(groupCursor.getInt(0))});
            while (channelCursor.moveToNext()) {
                ListElement channelElement = new ListElement(channelCursor.getString(0), channelCursor.getString(0), channelCursor.getString(1), true, false, String.valueOf(groupCursor.getInt(0)), 2, false, 1, -1, -1);
                mFavoriteList.add(channelElement);
            }
            channelCursor.close();
        }
        groupCursor.close();
        
        mFavTitleLayout = (TextView)view.findViewById(R.id.favlist_title);
        mFavoriteListView = (TouchListView) view.findViewById(R.id.favorite_list);
        mFavoriteAdapter = new TreeViewAdapter(getActivity(), R.layout.fav_channel_item, mFavoriteShowList);
        mFavoriteListView.setAdapter(mFavoriteAdapter);
        mFavoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same expand and collapse rules as the left tree, applied to mFavoriteShowList
                // with children taken from mFavoriteList.
                if (mFavoriteShowList.get(position).isMhasChild()) {
                    if (mFavoriteShowList.get(position).isExpanded()) {
                        mFavoriteShowList.get(position).setExpanded(false);
                        ListElement deviceElement = mFavoriteShowList.get(position);
                        ArrayList<ListElement> temp = new ArrayList<ListElement>();
                        for (int i = position + 1; i < mFavoriteShowList.size(); i++) {
                            if (deviceElement.getLevel() >= mFavoriteShowList.get(i).getLevel()) {
                                break;
                            }
                            temp.add(mFavoriteShowList.get(i));
                        }
                        
                        mFavoriteShowList.removeAll(temp);
                        mFavoriteAdapter.notifyDataSetChanged();
                    } else {
                        mFavoriteShowList.get(position).setExpanded(true);
                        int level = mFavoriteShowList.get(position).getLevel();
                        level += 1;
                        for (int i = mFavoriteList.size() - 1; i > 0; i--) {
                            ListElement deviceElement = mFavoriteList.get(i);
                            String p = deviceElement.getParent();
                            String pId = mFavoriteShowList.get(position).getId();

                            if (p != null && p.equals(pId)) {
                                deviceElement.setLevel(level);
                                deviceElement.setExpanded(false);
                                mFavoriteShowList.add(position + 1, deviceElement);
                            }
                        }
                        mFavoriteAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        
    }

    /**
     * Renders the list handed to its constructor, which is mFavoriteShowList. Edits to that list
     * show up after notifyDataSetChanged. Rows are indented by level and show expand state.
     */
    public class TreeViewAdapter extends ArrayAdapter<Object> {
        private int mIconCollapse = R.drawable.list_unexpand;
        private int mIconExpand = R.drawable.list_expand;

        private LayoutInflater mInflater;
        private List<ListElement> listElements;
        private int textViewResourceId;

        @SuppressWarnings("unchecked")
        public TreeViewAdapter(Context context, int textViewResourceId,
                List objects) {
            // The raw List is stored as listElements; the unchecked cast is why the warning is
            // suppressed.
            super(context, textViewResourceId, objects);
            this.mInflater = LayoutInflater.from(context);
            this.listElements = objects;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public int getCount() {

            return listElements.size();
        }

        @Override
        public Object getItem(int position) {
            return listElements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as item id, so ids shift whenever rows are inserted or removed.
            return position;
        }

        /**
         * Adapter method to get a view for display. Uses the view holder pattern to improve performance.
         */  
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need to reinflate it. 
            // We only inflate a new View when the view supplied by ListView is null.   
            if (convertView == null) {
                convertView = mInflater.inflate(textViewResourceId, null);

                holder = new ViewHolder();
                holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
                holder.textTitle = (TextView) convertView.findViewById(R.id.changel_item_desc);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Captured as finals so the delete handler below acts on this row's element and level.
            final ListElement l = listElements.get(position);
            final int level = l.getLevel();
            // The delete icon is hidden on every bind, whatever state a recycled view had before.
            holder.deleteIcon.setVisibility(View.GONE);
            
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Deleting a group removes its rows in groups and channels. From both lists
                    // it removes the group and every level-2 element whose parent is that group.
                    if (level == 1) {
                        String groupId = l.getId();
                        db.delete("channels", "userId=? and ip=? and groupId=?", new String[]{String.valueOf(mUserId),mIp,groupId});
                        db.delete("groups", "id=?  and userId=? and ip=?", new String[]{groupId,String.valueOf(mUserId),mIp});
                        ArrayList<ListElement> tempElements = new ArrayList<ListElement>();
                        tempElements.add(l);
                        for (int i = 0; i < mFavoriteList.size(); i++) {
                            ListElement element = mFavoriteList.get(i);
                            // Only level-2 elements are checked, so the group itself is matched by
                            // reference through tempElements and not by id.
                            if (element.getLevel() == 2 && element.getParent().equals(groupId)) {
                                tempElements.add(element);
                            }
                        }
                        mFavoriteList.removeAll(tempElements);
                        mFavoriteShowList.removeAll(tempElements);
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                mFavoriteAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // A channel's parent decides its table: "-1" means the favorite table, any
                        // other value means the channels table.
                        String groupId = l.getParent();
                        String channelId = l.getId();
                        if ("-1".equals(groupId)) {
                            db.delete("favorite", "id=? and userId=? and ip=?", new String[]{channelId,String.valueOf(mUserId),mIp});
                        } else {
                            db.delete("channels", "id=? and userId=? and ip=?", new String[]{channelId,String.valueOf(mUserId),mIp});
                        }
                        // Removed by reference from both lists, so the element disappears from
                        // memory and from the screen together.
                        mFavoriteList.remove(l);
                        mFavoriteShowList.remove(l);
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                mFavoriteAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            // Indents 20 px per level; a level-2 row gets 40 px. The leaf branch below overrides
            // this with 16 px per level, 32 px at level 2.
            holder.Expandicon.setPadding(level * 20,
                    holder.Expandicon.getPaddingTop(), 0,
                    holder.Expandicon.getPaddingBottom());

            holder.textTitle.setText(l.getOutlineTitle());
            holder.Expandicon.setVisibility(View.VISIBLE);
            // Icon and visibility are reset to defaults before the branches below, because
            // convertView may be a recycled row from a node in another state.
            holder.Expandicon.setImageResource(mIconCollapse);
            holder.deviceIcon.setVisibility(View.VISIBLE);

            // Elements without a parent show no device icon, only the expand arrow. Elements with
            // a parent show the device icon when they have children and the channel icon
            // otherwise.
            if (!l.isMhasParent()) {
                holder.deviceIcon.setVisibility(View.GONE);
                if (!l.isExpanded()) {
                    holder.Expandicon.setImageResource(mIconCollapse);
                } else {
                    holder.Expandicon.setImageResource(mIconExpand);
                }
            } else {
                if (l.isMhasChild()) {
                    holder.deviceIcon.setBackgroundResource(R.drawable.list_device);
                    if (!l.isExpanded()) {
                        holder.Expandicon.setImageResource(mIconCollapse);
                    } else {
                        holder.Expandicon.setImageResource(mIconExpand);
                    }
                } else {
                    holder.Expandicon.setPadding(level * 16,
                            holder.Expandicon.getPaddingTop(), 0,
                            holder.Expandicon.getPaddingBottom());
                    // INVISIBLE, not GONE, keeps the arrow's space, so leaf titles stay aligned
                    // with their indentation.
                    holder.Expandicon.setVisibility(View.INVISIBLE);

                    holder.deviceIcon
                            .setBackgroundResource(R.drawable.list_channel);
                }
            }

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row.
         */
        class ViewHolder {
            ImageView Expandicon;
            ImageView deviceIcon;
            ImageView deleteIcon;
            TextView textTitle;
        }
    }
    
    /**
     * Depth-first walk. Each department is recorded first, then its sub-departments recursively at
     * level + 1, then its devices at level + 1 and their channels at level + 2. For root A with
     * sub-department B and device D holding channel C, mDevicesList becomes A(0), B(1), B's own
     * items, D(1), C(2).
     */
    private void getChannelByDepart(DHCFLGetFileResponse.Department rootD, int level, String parentID) {
        Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
        int len = devices.size();
        if (!mDepTempMap.containsKey(rootD.getId())) {
            ListElement deparment;
            // Only the root (level 0) is also added to the shown list, and it gets no parent id.
            if (level == 0 ) {
                deparment = new ListElement(rootD.getId(),null,rootD.getName(),false,true,null,level,false,1,-1,-1);
                mDeportmentsList.add(deparment);
            } else {
                deparment = new ListElement(rootD.getId(),null,rootD.getName(),false,true,parentID,level,false,1,-1,-1);
            }
            mDevicesList.add(deparment);
            mDepTempMap.put(rootD.getId(), 1);
        }
        
        Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
        if(otherDs.size()>0){
            int oLen = otherDs.size(); 
            for(int j = 0; j<oLen; j++){
                getChannelByDepart(otherDs.get(j),level+1,rootD.getId());
            }
        }

        for(int i = 0; i < len; i++){
            DHCFLGetFileResponse.Device device  = devices.get(i);
            Stack<DHCFLGetFileResponse.Channel> channels = device.getChannel();
            int clen = channels.size();
            // A device is recorded only the first time its id appears and only when its channel
            // count is non-zero. Its channels are still recorded even when the device is skipped.
            if (!mDevTempMap.containsKey(device.getId()) && device.getChannelCount() != 0) {
                ListElement deviceEle = new ListElement(device.getId(),null,device.getTitle(),true,true,rootD.getId(),level+1,false,
                        1,device.getTypeid(),device.getAssistStream());
                mDevicesList.add(deviceEle);
                mDevTempMap.put(device.getId(), 1);
            }
            for (int j = 0; j < clen; j++) {
                DHCFLGetFileResponse.Channel channel = channels.get(j);
                // Channels are keyed by channel id and get the device id as parent, which is how
                // OnStopDrag later finds the device name.
                if (!mCTempMap.containsKey(channel.getId())) {
                    ListElement channelEle = new ListElement(channel.getId(),channel.getNum(),channel.getTitle(),true,
                            false,device.getId(),level+2,false,1,-1,device.getAssistStream());
                    mDevicesList.add(channelEle);
                    mCTempMap.put(channel.getId(), 1);
                }

            }

        }

    }
    
    private void initAddBtn(View view) {
        mAddView = view.findViewById(R.id.add_view);
        mAddGroupBtn = (ImageView) view.findViewById(R.id.add_group);
        mAddGroupBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // While mIsInit is false, each click sizes the panel to the favorites list's
                // width, right-aligned with 80 px top and 40 px right margins, and wires its
                // buttons through initAddWindow.
                if (!mIsInit) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mFavoriteListView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.setMargins(0, 80, 40, 0);
                    mAddView.setLayoutParams(params);
                    initAddWindow(mAddView);
                }
                AnimationSet animationSet = new AnimationSet(true);
                // Scales height from 0 to 1 over 500 ms, anchored at the top edge, so the panel
                // unfolds downward.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                scaleAnimation.setDuration(500);
                animationSet.addAnimation(scaleAnimation);
                mAddView.startAnimation(animationSet);
                mAddView.setVisibility(View.VISIBLE);
                // mAddText is assigned by initAddWindow, which runs in the branch above.
                mAddText.requestFocus();
            }
        });
    }
    
    private void initAddWindow(View view) {
        mAddText = (EditText) view.findViewById(R.id.group_name);
        // Limits group names to 10 characters while typing.
        mAddText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        
        Button cancelBtn = (Button) view.findViewById(R.id.add_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss(v);
            }
        });
        Button okBtn = (Button) view.findViewById(R.id.add_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Checks in order: empty name, forbidden characters, duplicate name. Each failure
                // sets an error on the field and skips the insert.
                String groupName = mAddText.getText().toString().trim();
                if (groupName == null || groupName.length() == 0) {
                    mAddText.setError(getActivity().getString(R.string.group_name_null));
                    return;
                } else if (!stringFilter(groupName)) {
                    mAddText.setError(getActivity().getString(R.string.alarm_name_invalid));
                } else if (!volidateGroupName(groupName)) {
                    mAddText.setError(getActivity().getString(R.string.group_name_exit));
                } else {
                    String groupSQL = "INSERT INTO groups(Ip,userId,groupName) VALUES(?,?,?)";
                    // Inserts the group. The generated row id becomes the new level-1 element's id
                    // under the root "-2".
                    db.execSQL(groupSQL,new Object[]{mIp,mUserId,groupName});
                    Cursor cursor = db.rawQuery("select LAST_INSERT_ROWID()", null); //查询刚插入的数据ID  
                    cursor.moveToFirst(); 

                    int groupId = cursor.getInt(0);
                    cursor.close();
                    ListElement listElement = new ListElement(String.valueOf(groupId), String.valueOf(groupId), groupName, false, true, "-2", 1, false, 1, -1, -1);
                    mFavoriteList.add(listElement);
                    // The shown list holds more than the root only after the root has been
                    // expanded. The new group is appended to the visible rows only then; otherwise
                    // it appears on the next expand.
                    if (mFavoriteShowList.size() > 1) {
                        mFavoriteShowList.add(listElement);
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                mFavoriteAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Closes the panel before the toast so the keyboard and field are reset.
                    dismiss(v);

                    
                    Toast.makeText(getActivity(), getString(R.string.add_success), 2000).show();
                }
            }
        });
    }

    /**
     * Clears the error and the text, hides the keyboard using the clicked view's window token, and
     * hides the panel. Both buttons use it.
     */
    private void dismiss(View v) {
        mAddText.setError(null);
        mAddText.setText("");
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        mAddView.setVisibility(View.GONE);
    }
    
    
    /**
     * Returns false when the text has any of the listed punctuation or a backslash. For example
     * "a&b" gives false and "Room 1" gives true.
     */
    public boolean stringFilter(String str) {
        String regEx = "[!$&*()+='\"<>,&*]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            return false;
        } else if (str.contains("\\")) {
            return false;
        }
        return true;
    }
    
    /**
     * A name is accepted only if no group for this ip and user already has it, and it differs from
     * the localized single-favorites label, so it cannot pass for the "-1" node.
     */
    private boolean volidateGroupName(String name) {
        String sql = "SELECT id FROM groups WHERE groupName = ? and Ip = ? and userId = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {name,mIp,String.valueOf(mUserId)});
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return false;
        }
        return !name.equals(getString(R.string.single_favorite));
    }
    
    /**
     * Returns true when the channel is not yet in the target. For "-1" it searches the favorite
     * table; otherwise it searches channels within that group.
     */
    private boolean checkChannel(String channelId, String groupId) {
        if ("-1".equals(groupId)) {
            Cursor cursor = db.rawQuery("select * from favorite where userId= ? and ip= ? and channelId= ?", new String[]{String.valueOf(mUserId), String.valueOf(mIp), String.valueOf(channelId)});
            int count = cursor.getCount();
            cursor.close();
            if ( count > 0) {
                return false;
            }
        } else {
            Cursor cursor = db.rawQuery("select * from channels where userId= ? and ip= ?"
                    + " and channelId= ? and groupid= ?", new String[]{String.valueOf(mUserId), String.valueOf(mIp), String.valueOf(channelId), String.valueOf(groupId)});
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                 return false;
            }
        }
        return true;
    }
    
    /**
     * Scans upward from the row above index to the nearest level-1 row, and returns -1 if none is
     * found. With shown levels 0, 1, 2, 1, 2, index 4 gives 3.
     */
    private int getGroupPosition(int index) {
        int groupPosition = -1;
        for (int i = index - 1; i >= 0; i--) {
            if (mFavoriteShowList.get(i).getLevel() == 1) {
                groupPosition = i;
                break;
            }
        }
        if (groupPosition != -1) {
            return groupPosition;
        }
        return -1;
    }
    
    /**
     * Builds a level-2 element whose parent is the group at mCurrentPosition. It is inserted in
     * mFavoriteList before the next level-1 node after that group, or at the end, so it becomes
     * the group's last child. For full levels root0, single1, s2, G1, g2, H1 with a drop on G,
     * parentPosition is 3 and the insert lands at index 5.
     */
    private void updataFavoriteList(ListElement element) {
        int parentPosition = -1;
        int insertPosition = -1;
        ListElement partntElement = mFavoriteShowList.get(mCurrentPosition);
        ListElement insertElement = new ListElement(element.getId(), element.getId(), element.getOutlineTitle(), true, false, partntElement.getId(), 2, false, 1, 1, 1);
        for (int i = 0; i < mFavoriteList.size(); i++) {
            // Matched by reference: the shown list and the full list hold the same element
            // objects.
            if (mFavoriteList.get(i) == partntElement) {
                parentPosition = i;
                break;
            }
        }
        for (int i = parentPosition + 1; i < mFavoriteList.size(); i++) {
            if (mFavoriteList.get(i).getLevel() == 1) {
                insertPosition = i;
                break;
            }
        }
        if (insertPosition == -1) {
            mFavoriteList.add(insertElement);
        } else {
            mFavoriteList.add(insertPosition, insertElement);
        }
        
        // the target group is expanded, so the new element is shown as well
        if (partntElement.isExpanded()) {
            parentPosition = -1;
            insertPosition = -1;
            for (int i = 0; i < mFavoriteShowList.size(); i++) {
                if (mFavoriteShowList.get(i) == partntElement) {
                    parentPosition = i;
                    break;
                }
            }
            // Same rule in the shown list. This runs only for an expanded group; a collapsed group
            // picks the element up from mFavoriteList when it is expanded.
            for (int i = parentPosition + 1; i < mFavoriteShowList.size(); i++) {
                if (mFavoriteShowList.get(i).getLevel() == 1) {
                    insertPosition = i;
                    break;
                }
            }
            if (insertPosition == -1) {
                mFavoriteShowList.add(insertElement);
            } else {
                mFavoriteShowList.add(insertPosition, insertElement);
            }
        } 
    }
    
}
