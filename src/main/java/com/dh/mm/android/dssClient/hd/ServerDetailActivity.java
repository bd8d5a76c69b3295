/*
 * Adds or edits one row of the serverConfig table in the local serverConfig.db database, depending
 * on the "type" extra: "add", or "edit" with an "id" extra. In edit mode getEdit first loads the
 * row into the fields and keeps the old values. Save scrolls to the top and runs validate. It then
 * runs an INSERT or UPDATE with the trimmed field values, shows a toast, closes the database, sets
 * RESULT_OK and finishes. Back sets RESULT_CANCELED and finishes.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

public class ServerDetailActivity extends Activity {

	private SQLiteDatabase mDB;
	private ScrollView mScrollView;
	private EditText mName, mAddress, mPort, mUserName, mPassWord;
	private Button mSave;
	/**
	 * The mPre fields hold the row as loaded by getEdit; checkName uses mPreName so an edit may
	 * keep its own name.
	 */
	private String mPreName;
	private String mPreAddress;
	private String mPrePort;
	private String mPreUserName;
	private String mPrePassWord;
	/**
	 * Replaced in onCreate by the intent extra and read by checkName; a value other than "add" or
	 * "edit" leaves Save without a listener.
	 */
	private String type = "add";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_add);
		initView();
		// Opened after initView and before getEdit, which queries it.
		mDB = this.openOrCreateDatabase("serverConfig.db",
				MODE_PRIVATE, null);
		type = getIntent().getStringExtra("type");
		
		if (type.equals("add")) {
			mSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mScrollView.scrollTo(0, 0);
					if (!validate())
						return;
					// Values are bound to the ? placeholders, so quotes typed into a field cannot
					// change the statement.
					String sql = "INSERT INTO serverConfig(name,ip,port,userName,passWord) VALUES(?,?,?,?,?)";

					String serverName = mName.getText().toString().trim();
					String serverAddress = mAddress.getText().toString().trim();
					String serverPort = mPort.getText().toString().trim();
					String userName = mUserName.getText().toString().trim();
					String passWord = mPassWord.getText().toString().trim();
					try {
						mDB.execSQL(sql, new Object[] { serverName,
								serverAddress, serverPort, userName, passWord });
						Toast.makeText(ServerDetailActivity.this,
								R.string.add_success, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ServerDetailActivity.this,
								R.string.add_failure, Toast.LENGTH_SHORT)
								.show();
					}
					// The database is closed and RESULT_OK is set whether the insert succeeded or
					// failed; only the toast differs.
					clearDataBase();
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		} else if (type.equals("edit")) {
			// Falls back to -1 when no id is passed. getEdit then finds no row and the fields are
			// set from null values, which show as empty.
			final int id = getIntent().getIntExtra("id", -1);
			getEdit(id);
			mSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mScrollView.scrollTo(0, 0);
					if (!validate())
						return;
					
					String sql=
							"UPDATE serverConfig SET name=?,ip=?,port=?,userName=?,passWord=? WHERE id=?";
					String serverName = mName.getText().toString().trim();
					String serverAddress = mAddress.getText().toString().trim();
					String serverPort = mPort.getText().toString().trim();
					String userName = mUserName.getText().toString().trim();
					String passWord = mPassWord.getText().toString().trim();
					try {
						mDB.execSQL(sql, new Object[] { serverName,
								serverAddress, serverPort, userName, passWord,id });
						Toast.makeText(ServerDetailActivity.this,
										R.string.edit_success, Toast.LENGTH_SHORT)
										.show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ServerDetailActivity.this,
								R.string.edit_failure, Toast.LENGTH_SHORT)
								.show();
					}
					clearDataBase();
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		}
	}

	private void initView() {
		// Gives the content view at least the full display height and half its width, on a white
		// background.
		View rootView = this.getWindow().findViewById(android.R.id.content);
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		rootView.setMinimumHeight(height);
		rootView.setMinimumWidth(width / 2);
		rootView.setBackgroundColor(Color.WHITE);
		mName = (EditText) findViewById(R.id.server_edit_name);
		mAddress = (EditText) findViewById(R.id.server_edit_address);
		mPort = (EditText) findViewById(R.id.server_edit_port);
		mUserName = (EditText) findViewById(R.id.server_edit_user_name);
		mPassWord = (EditText) findViewById(R.id.server_edit_password);
		mScrollView = (ScrollView) findViewById(R.id.parent);
		mSave = (Button) findViewById(R.id.add);
		Button btnRight = (Button) findViewById(R.id.title_right);
		btnRight.setVisibility(View.INVISIBLE);
		Button back = (Button) findViewById(R.id.title_left);
		back.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * If several rows match, the loop leaves the last one's values. If none match, the mPre fields
	 * keep their earlier values.
	 */
	private void getEdit(int id) {
		try {
			String sql = "select name,ip,port,userName,passWord from serverConfig where id = ?";
			Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(id)});
			while (cursor.moveToNext()) {
				mPreName = cursor.getString(0); 
				mPreAddress = cursor.getString(1); 
				mPrePort = cursor.getString(2);
				mPreUserName = cursor.getString(3);
				mPrePassWord = cursor.getString(4);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 mName.setText(mPreName);
		 mAddress.setText(mPreAddress);
		 mPort.setText(mPrePort);
		 mUserName.setText(mPreUserName);
		 mPassWord.setText(mPrePassWord);
	
	}

	/**
	 * Checks run in order and stop at the first failure, which puts an error and focus on that
	 * field. Name, address, port and user name must be non-empty, the name must pass checkName,
	 * and the port must be 1 to 65535, so "0" fails and "8080" passes. The password is not
	 * checked.
	 */
	private boolean validate() {
		boolean flag = true;
		// 校验服务器名称
		if (mName.getText().toString().length() == 0) {
			mName.requestFocus();
			mName.setError(getString(R.string.server_name_null));
			flag = false;
			return flag;
		}else if(!checkName()){
			mName.setError(getString(R.string.name_repeat));
			mName.requestFocus();
			flag = false;
			return flag;
		}

		// 校验IP地址
		if (mAddress.getText().toString().length() == 0) {
			mAddress.setError(getString(R.string.server_ip_null));
			mAddress.requestFocus();
			flag = false;
			return flag;
		}

		// 校验端口号
		if (mPort.getText().toString().length() == 0) {
			mPort.setError(getString(R.string.server_port_null));
			mPort.requestFocus();
			flag = false;
			return flag;
		} else if (Integer.parseInt(mPort.getText().toString()) < 1
				|| Integer.parseInt(mPort.getText().toString()) > 65535) {
			mPort.setError(getString(R.string.login_port_error));
			mPort.requestFocus();
			flag = false;
			return flag;
		}
		// 校验userName
		if (mUserName.getText().toString().length() == 0) {
			mUserName.setError(getString(R.string.login_username_null));
			mUserName.requestFocus();
			flag = false;
			return flag;
		}

	
		return flag;
	}
	
	/**
	 * Counts rows with the trimmed name. When adding, any match rejects it. When editing, the name
	 * as loaded is accepted; any other name that matches a row is rejected. For example, renaming
	 * "A" to "B" while a row "B" exists finds 1 row and returns false.
	 */
	private boolean checkName(){
		String serverName = mName.getText().toString().trim();
		String sql = "Select name from serverConfig where name=?";
		Cursor cursor = mDB.rawQuery(sql,new String[] { serverName});
		int count = cursor.getCount();
		cursor.close();
		if(type.equals("add")){
			if(count!=0)
				return false;
		}else{
			if(serverName.equals(mPreName))
				return true;
			else if(count!=0){
				return false;
			}
		}
		return true;
	}
	/**
	 * Setting mDB to null after closing makes the later call from onDestroy skip the close.
	 */
	private void clearDataBase() {
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
	}

	@Override
	protected void onDestroy() {
		clearDataBase();
		super.onDestroy();
	}

}
