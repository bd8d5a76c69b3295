package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Add group.
 */
public class AddGroupDialog extends Activity implements NetEventListener {
	/**
	 * Groups are keyed by server ip and user id, so the same group name may exist under another
	 * login or server.
	 */
	private static final String CREATE_GROUPS_SQL = "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,"
			+ "userId INTEGER,groupName VARCHAR)";

	private InputMethodManager mInputManager;
	private EditText mEditText;
	private Button mOKBtn;
	private Button mCancelBtn;
	private SQLiteDatabase db;
	private long mUserId;
	private String mIp;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_group);

		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		DHClientManager.instance().setDMSListeners(this);

		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		// The database stays open while the dialog is alive and is closed in onDestroy.
		db = openOrCreateDatabase("favorite.db", MODE_PRIVATE, null);
		db.execSQL(CREATE_GROUPS_SQL);

		mEditText = (EditText) findViewById(R.id.group_name);

		mCancelBtn = (Button) findViewById(R.id.add_cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});

		mOKBtn = (Button) findViewById(R.id.add_ok);
		mOKBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String groupName = mEditText.getText().toString().trim();
				// The text is trimmed first, so an all-whitespace name counts as empty and is
				// rejected.
				if ((groupName != null) && (groupName.length() != 0)) {
					if (!stringFilter(groupName)) {
						mEditText.setError(getString(R.string.alarm_name_invalid));
					} else if (!volidateGroupName(groupName)) {
						mEditText.setError(getString(R.string.group_name_exit));
					} else {
						mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						String groupSQL = "INSERT INTO groups(Ip,userId,groupName) VALUES(?,?,?)";
						db.execSQL(groupSQL, new Object[] { mIp, mUserId, groupName });

						// LAST_INSERT_ROWID is per connection, so it must run on the same db right
						// after the insert to return the new group's id.
						Cursor cursor = db.rawQuery("select LAST_INSERT_ROWID()", null);
						cursor.moveToFirst();
						int groupId = cursor.getInt(0);
						cursor.close();
						Toast.makeText(getApplicationContext(), getString(R.string.add_success), 2000).show();
						Intent data = new Intent();
						data.putExtra("groupName", groupName);
						data.putExtra("groupId", groupId);
						// The caller gets groupName and groupId with RESULT_OK; cancel and touches
						// outside the widgets return RESULT_FIRST_USER with no data.
						setResult(RESULT_OK, data);
						finish();
					}
				} else {
					mEditText.setError(getString(R.string.group_name_null));
				}
			}
		});

	}

	/**
	 * Returns false if the text holds any listed punctuation character or a backslash; for example
	 * "a,b" is rejected and "ab" accepted.
	 */
	public boolean stringFilter(String str) {
		String regEx = "[!$&*()+='\"<>,&*]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		if (m.find()) {
			return false;
		} else {
			if (str.contains("\\")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when the name already exists for this ip and user, or equals the reserved
	 * single-favorite label.
	 */
	private boolean volidateGroupName(String groupName) {
		String sql = "SELECT id FROM groups WHERE groupName = ? and Ip = ? and userId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { groupName, mIp, String.valueOf(mUserId) });
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return false;
		}
		if (groupName.equals(getString(R.string.single_favorite))) {
			return false;
		}
		return true;
	}

	/**
	 * Any touch that reaches the activity itself closes the dialog as a cancel.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		setResult(RESULT_FIRST_USER);
		finish();
		return true;
	}
	@Override protected void onDestroy() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		super.onDestroy();
	}

	@Override public int disconnect() {
		return 0;
	}
	@Override public int reconnect() {
		return 0;
	}

	@Override public void pictureData(String deviceId, int channel, ByteBuffer data) {

	}
	@Override public void deviceStatusChange(String deviceID, int deviceStatus) {

	}
	@Override public void deviceGPS(String deviceID, long longitude, long latitude) {

	}
	@Override public void funMessage(int subFunID, String msg1, String msg2, String msg3, String msg4) {

	}
	@Override public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {

	}
}
