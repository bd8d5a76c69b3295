/*
 * Shows a login form, validates the address, port and user name, and logs in through
 * CMSClientBuilder on a background thread before opening LivePreviewActivity. Form values persist
 * in the "user" shared preferences. A SQLite table of saved servers fills a pick list that is
 * reloaded on every resume. During login the activity registers itself as the organization
 * listener, so device-list progress drives the progress dialog through mHandler. mCanClick,
 * mThread and threadId together keep new clicks and stale runs from starting a login, reporting an
 * error or closing the dialog.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.dh.mm.android.client.CMSClientBuilder;
import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IGetOrganizationListener;
import com.dh.mm.android.model.Server;
import com.dh.mm.android.utilty.DSSInfo;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IGetOrganizationListener so the shared client can report device loading progress
 * through onGetOrganizationProgress.
 */
public class LoginActivity extends Activity implements IGetOrganizationListener
{

	/**
	 * The column order here fixes the cursor indexes 0 to 5 that setData reads.
	 */
	private static final String GET_SERVERS_SQL = "select id,name,ip,port,userName,passWord from serverConfig";

	/**
	 * An internal result code that replaces 531 when getDeviceList returns it, so the error switch
	 * can tell it apart from a 531 returned by login.
	 */
	private final static int GROUPS_NO_RECORD = 101;

	/**
	 * The dialog id passed to showDialog for the exit question and matched in onCreateDialog.
	 */
	private final static int BACK = 111;

	private Button mLogin_button;

	private Button mConfig_button;

	private EditText mLogin_ip;

	private EditText mLogin_port;

	private EditText mLogin_name;

	private EditText mLogin_password;

	private Button mProgressButton;

	private View mProgressView;

	/**
	 * Created with the activity, so it posts to the main thread's looper; the login thread and
	 * progress callbacks use it to reach views.
	 */
	private Handler mHandler = new Handler();

	private ProgressBar mProgressBar, mWaitBar;

	/**
	 * Built on the first login and reused afterwards with its title reset; its body is
	 * mProgressView.
	 */
	private Dialog mDialog;

	private DHCFLGetFileResponse.Department mDepartment;

	/**
	 * The resource id of the message shown on failure, or 0 while no failure has been mapped;
	 * doLogin resets it each time.
	 */
	private int errorCode = 0;

	/**
	 * False from the start of doLogin until the dialog is dismissed or cancel is pressed; the
	 * login button ignores clicks meanwhile.
	 */
	private boolean mCanClick = true;

	private SharedPreferences sharedPreferences;

	private boolean isLoginSuccess = true;

	/**
	 * Non-null while a login run is active; doLogin starts no new thread until it is cleared.
	 */
	private Thread mThread;

	/**
	 * The id of the most recently started login thread, compared with each run's own snapshot.
	 */
	private Long threadId;

	/**
	 * Read after a successful login; a value starting with 3.0 leaves the group counter out of the
	 * progress title.
	 */
	private String dssVersion = "";

	private ScrollView mScrollView;

	private ImageView mSever_select_button, mDeletePort, mDeleteUsername, mDeletePsw, mRememberPsw;

	private List<Server> servers = new ArrayList<Server>();

	private SQLiteDatabase db;

	/**
	 * The index chosen in the server pick dialog, or -1 for none; setData resets it because the
	 * list it indexes is rebuilt.
	 */
	private int mSingSelected = -1;

	/**
	 * The columns match GET_SERVERS_SQL; IF NOT EXISTS keeps existing rows across launches.
	 */
	private static final String CREATE_SERVERS_SQL = "CREATE TABLE IF NOT EXISTS serverConfig" + "(id INTEGER PRIMARY KEY autoincrement," + "name VARCHAR," + "ip VARCHAR," + "port VARCHAR," + "userName VARCHAR," + "passWord VARCHAR)";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);

		initViewElement();

		// Opened before setData, which reads this table; onDestroy closes it.
		db = this.openOrCreateDatabase("serverConfig.db", MODE_PRIVATE, null);
		db.execSQL(CREATE_SERVERS_SQL);

		setData();

		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated once and handed to mDialog as its body, so these bars and the cancel button are
		// the ones the dialog shows.
		mProgressView = layoutInflater.inflate(R.layout.progress, null);

		mProgressBar = (ProgressBar) mProgressView.findViewById(R.id.progressBar);
		mWaitBar = (ProgressBar) mProgressView.findViewById(R.id.progressBar2);
		// The determinate bar and the cancel button start hidden; the first progress callback
		// reveals them.
		mProgressBar.setVisibility(View.GONE);
		mProgressButton = (Button) mProgressView.findViewById(R.id.progressBtn);
		mProgressButton.setVisibility(View.GONE);

		mProgressButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancelling re-enables the login button and stops organization loading in the
				// shared client before closing the dialog.
				mCanClick = true;
				DHClientManager.getCMSClientSingleInstance().cancelGetOrganization();
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
			}
		});

		DHClientManager.init(getPackageName());
		mLogin_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mScrollView.scrollTo(0, 0);
				// loginCheck runs first, so invalid fields are marked even while a login is still
				// running.
				if (loginCheck() && mCanClick)
				{
					// Each attempt starts with only the spinning mWaitBar, undoing the progress
					// view left by an earlier attempt.
					mWaitBar.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					mProgressButton.setVisibility(View.GONE);

					doLogin();
				}
			}
		});

		mConfig_button.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(LoginActivity.this, ServerList.class);
				startActivity(i);

				overridePendingTransition(R.anim.action_bottom, 0);
			}
		});

		mSever_select_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Items are server names in the order of servers, so the index the listener
				// receives indexes servers directly; no item is checked at first.
				new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.please_select).setSingleChoiceItems(switchToArray(servers), -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mSingSelected = which;
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming with no choice leaves the fields as they are. The index
						// survives between openings until setData resets it. Example: picking the
						// second entry sets mSingSelected to 1 and copies servers.get(1) into all
						// four fields.
						if (mSingSelected != -1)
						{
							Server server = servers.get(mSingSelected);
							mLogin_ip.setText(server.getAddress());
							mLogin_port.setText(server.getPort());
							mLogin_name.setText(server.getUserName());
							mLogin_password.setText(server.getPassWord());
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
			}
		});

		mDeletePort.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLogin_port.setText(null);
			}
		});

		mDeleteUsername.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLogin_name.setText(null);
			}
		});
		mDeletePsw.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLogin_password.setText(null);
			}
		});

		mRememberPsw.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the selected state and stores it under "remember", which initViewElement
				// reads to decide whether to restore the saved password.
				Editor editor = sharedPreferences.edit();
				if (mRememberPsw.isSelected())
				{
					editor.putBoolean("remember", false);
					mRememberPsw.setSelected(false);
				}
				else
				{
					editor.putBoolean("remember", true);
					mRememberPsw.setSelected(true);
				}
				editor.commit();
			}
		});
	}

	// 执行登录操作
	private void doLogin()
	{
		// Cleared first, so a second click arriving during this call is ignored.
		mCanClick = false;
		if (mDialog == null)
		{
			mDialog = new AlertDialog.Builder(LoginActivity.this).setTitle(getString(R.string.wait)).setView(mProgressView).setCancelable(false).show();
		}
		else
		{
			mDialog.setTitle(getString(R.string.wait));
			mDialog.show();
		}

		errorCode = 0;
		// If an earlier run is still active, only the dialog is shown and no thread starts.
		if (mThread == null)
		{
			mThread = new Thread()
			{
				@Override
				public void run()
				{
					if (mDepartment != null)
					{
						mDepartment = null;
					}
					int nRet = 0;

					// 记录住当前线程的ID
					threadId = mThread.getId();
					Log.d("threadId", "threadId:" + String.valueOf(threadId));
					// Snapshot of this run's thread id. Later checks of threadId == runId decide
					// whether this run may still open preview or touch the dialog. threadId is a
					// Long and runId a long, so == unboxes and compares values.
					long runId = threadId;
					/** 读取登录参数 */
					String ip = mLogin_ip.getText().toString();
					// The port text was checked by loginCheck to be from 1 to 65535.
					int port = Integer.parseInt(mLogin_port.getText().toString());
					String username = mLogin_name.getText().toString();
					String password = mLogin_password.getText().toString();

					// The form is saved before the attempt, password included, whatever the
					// remember setting; a failed login blanks the stored password below.
					Editor editor = sharedPreferences.edit();

					editor.putString("ip", ip);
					editor.putString("port", mLogin_port.getText().toString());
					editor.putString("username", username);
					editor.putString("password", password);

					editor.commit();

					// Waits up to 15 * 1000 = 15000 ms. A result of 0 means success, and any other
					// value is an error code mapped below.
					nRet = new CMSClientBuilder().login(ip, port, username, password, 15 * 1000);

					if (nRet == 0)
					{
						/** 获取服务器版本 */
						dssVersion = DSSInfo.getDssVersion();

						// Registered before getDeviceList so its progress reaches
						// onGetOrganizationProgress.
						DHClientManager.getCMSClientSingleInstance().setGetOrganizationListener(LoginActivity.this);

						/** 登陆后吧所有设备读取内存中 */
						nRet = DHClientManager.getCMSClientSingleInstance().getDeviceList();
						// A result of 1102 ends the run right after clearing mThread, with no
						// logout, error message or dialog change.
						if (nRet == 1102)
						{
							mThread = null;
							return;
						}

						if (nRet == 0)
						{
							isLoginSuccess = true;
						}
						else
						{
							// Example: a login that returns 531 shows login_DATABASE_NO_RECORD,
							// while a getDeviceList that returns 531 becomes 101 and shows
							// LOGIN_GROUP_NO_RECORD.
							if (nRet == 531)
							{
								nRet = GROUPS_NO_RECORD;
							}
							isLoginSuccess = false;
						}
						/*** 仅当仍是本次登录线程且登录成功时才跳转界面 */
						if (threadId == runId && isLoginSuccess)
						{
							/** 跳转到实时预览界面 */
							Intent i = new Intent();
							i.setClass(LoginActivity.this, LivePreviewActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
							// Cleared so that the next doLogin can start a new thread.
							mThread = null;
							// 连接DMS消息服务器
							DHClientManager.getCMSClientSingleInstance().connectToDMS();
						}
					}
					else
					{
						isLoginSuccess = false;
						// Only the stored password is blanked; the password field keeps its text.
						editor.putString("password", "");
						editor.commit();
					}

					if (!isLoginSuccess)
					{
						// A failure after a successful login also logs out the shared client.
						DHClientManager.getCMSClientSingleInstance().logout();

						// The switch runs only while errorCode is still 0, as doLogin left it. A
						// code with no case, such as 999, shows login_WAIT_TIMEOUT.
						if (errorCode == 0)
						{
							switch (nRet)
							{
								case GROUPS_NO_RECORD:
									errorCode = R.string.LOGIN_GROUP_NO_RECORD;
									break;
								case 531:
									errorCode = R.string.login_DATABASE_NO_RECORD;
									break;
								case 426:
									errorCode = R.string.login_USER_LOCKED;
									break;
								case 427:
									errorCode = R.string.SESSION_EXIST;
									break;
								case 530:
									errorCode = R.string.login_DATABASE_ACCESS_FAILED;
									break;
								case 1001:
									errorCode = R.string.login_CONNECT_TIMEOUT;
									break;
								case 1002:
									errorCode = R.string.login_WAIT_TIMEOUT;
									break;
								case 424:
									errorCode = R.string.login_PASSWORD_INVALID;
									break;
								case 1101:
									errorCode = R.string.LOGIC_USER_NOT_LOGIN;
									break;
								default:
									errorCode = R.string.login_WAIT_TIMEOUT;
									break;
							}
						}

						// A run replaced by a newer one shows no error. The message is posted to
						// the main thread, and mThread is cleared there.
						if (threadId == runId)
						{
							mHandler.post(new Runnable()
							{
								public void run()
								{
									new AlertDialog.Builder(LoginActivity.this).setMessage(errorCode).setPositiveButton(R.string.confirm, null).show();
									mThread = null;
								}
							});
						}
					}
					// Only the current run closes the dialog and re-enables the login button. If
					// cancel already closed it, mCanClick stays as the cancel handler set it.
					if (threadId == runId)
					{
						if (mDialog.isShowing())
						{
							mDialog.dismiss();
							mCanClick = true;
						}
					}

				}
			};
			mThread.start();
		}
	}

	/** 初始化控件 */
	private void initViewElement()
	{
		mLogin_ip = (EditText) findViewById(R.id.edit_ip);
		mLogin_port = (EditText) findViewById(R.id.edit_port);
		mLogin_name = (EditText) findViewById(R.id.username_edit);
		mLogin_password = (EditText) findViewById(R.id.password_edit);
		mLogin_button = (Button) findViewById(R.id.signin_button);
		mConfig_button = (Button) findViewById(R.id.config_button);

		mSever_select_button = (ImageView) findViewById(R.id.select_server);
		mDeletePort = (ImageView) findViewById(R.id.delete_port);
		mDeleteUsername = (ImageView) findViewById(R.id.delete_username);
		mDeletePsw = (ImageView) findViewById(R.id.delete_password);
		mRememberPsw = (ImageView) findViewById(R.id.remember_psw);

		// Restored first because the selected state decides whether the saved password is put
		// back.
		mRememberPsw.setSelected(sharedPreferences.getBoolean("remember", false));
		mLogin_ip.setText(sharedPreferences.getString("ip", ""));
		mLogin_port.setText(sharedPreferences.getString("port", ""));
		mLogin_name.setText(sharedPreferences.getString("username", ""));
		if (mRememberPsw.isSelected())
		{
			mLogin_password.setText(sharedPreferences.getString("password", ""));
		}

		mScrollView = (ScrollView) findViewById(R.id.parent);
	}

	/** 检测用户输入 */
	private boolean loginCheck()
	{
		// The checks stop at the first failing field, which gets the error and focus; the password
		// may be empty. Example: port 70000 passes the empty check and fails the range check.
		boolean isOk = false;
		if (mLogin_ip.getText().toString().length() == 0)
		{
			mLogin_ip.setError(getString(R.string.login_ip_null));
			mLogin_ip.requestFocus();
		}
		else if (mLogin_port.getText().toString().length() == 0)
		{
			mLogin_port.setError(getString(R.string.login_port_null));
			mLogin_port.requestFocus();
		}
		else if (Integer.parseInt(mLogin_port.getText().toString()) < 1 || Integer.parseInt(mLogin_port.getText().toString()) > 65535)
		{
			mLogin_port.setError(getString(R.string.login_port_error));
			mLogin_port.requestFocus();
		}
		else if (mLogin_name.getText().toString().length() == 0)
		{
			mLogin_name.setError(getString(R.string.login_username_null));
			mLogin_name.requestFocus();
		}
		else
		{
			isOk = true;
		}

		return isOk;
	}

	/** 退出系统 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back is consumed, so the question stays up until answered.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// showDialog builds the BACK dialog through onCreateDialog.
			showDialog(BACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/** 创建弹出对话框 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id == BACK)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so only the two buttons close it.
			builder.setMessage(R.string.main_dialog_mess).setTitle(R.string.dahua).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					LoginActivity.this.finish();

					// After finish, System.exit ends the whole process, not just this activity.
					System.exit(0);
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			dialog = builder.create();
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void setData()
	{
		// Rebuilds servers from the table on each call, so servers added from ServerList show up
		// when onResume runs.
		Cursor cursor = db.rawQuery(GET_SERVERS_SQL, null);
		servers.clear();
		mSingSelected = -1;
		while (cursor.moveToNext())
		{
			Server server = new Server();
			server.setId(cursor.getInt(0));
			server.setName(cursor.getString(1));
			server.setAddress(cursor.getString(2));
			server.setPort(cursor.getString(3));
			server.setUserName(cursor.getString(4));
			server.setPassWord(cursor.getString(5));

			servers.add(server);
		}
		cursor.close();
	}

	/**
	 * List to Array of server names
	 */
	private String[] switchToArray(List<Server> servers)
	{
		int size = servers.size();
		String[] server_array = new String[size];
		for (int i = 0; i < size; i++)
		{
			// Only names are copied, in the same order as servers, which the pick dialog relies
			// on.
			server_array[i] = servers.get(i).getName();
		}
		return server_array;
	}

	/** 重写onResume */
	@Override
	protected void onResume()
	{
		setData();
		super.onResume();
	}

	/** 关闭数据库 */
	private void clearDataBase()
	{
		if (db != null && db.isOpen())
		{
			db.close();
			db = null;
		}
	}

	// 关闭数据库
	protected void onDestroy()
	{
		clearDataBase();
		super.onDestroy();
	}

	@Override
	public int onGetOrganizationProgress(final int current, final int total, final int cUserIndex, final int groupSize)
	{
		// For 3.0 servers only the bar changes. Other versions also set the title to the progress
		// string plus the group counter, e.g. "2/5" for cUserIndex 2 and groupSize 5.
		if (dssVersion.startsWith("3.0"))
		{
			// The first callback swaps the indeterminate mWaitBar for the determinate mProgressBar
			// and shows the cancel button. Later callbacks only update max and progress.
			if (mProgressBar.getVisibility() == View.GONE)
			{
				// Views are changed only inside posted runnables, which run on the main thread.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mWaitBar.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressBar.setProgress(0);
						mProgressButton.setVisibility(View.VISIBLE);
						mProgressBar.setMax(total);
						mProgressBar.setProgress(current);

					}
				});
			}
			else
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mProgressBar.setMax(total);
						mProgressBar.setProgress(current);
					}
				});
			}

		}
		else
		{
			// The visibility check reads the state left by earlier posts, so only the first
			// callback that finds the bar GONE does the full swap.
			if (mProgressBar.getVisibility() == View.GONE)
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mDialog.setTitle(getString(R.string.progress) + cUserIndex + "/" + groupSize);
						mWaitBar.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressBar.setProgress(0);
						mProgressButton.setVisibility(View.VISIBLE);
						mProgressBar.setMax(total);
						mProgressBar.setProgress(current);
					}
				});
			}
			else
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mDialog.setTitle(getString(R.string.progress) + cUserIndex + "/" + groupSize);
						mProgressBar.setMax(total);
						mProgressBar.setProgress(current);
					}
				});

			}
			Log.d("progress", "progress" + current + "   " + total);
		}
		// Returns 0 in every case.
		return 0;
	}

	static
	{
		// Loads the native library SimplePlayer once, when the class is initialised and before any
		// instance runs onCreate.
		System.loadLibrary("SimplePlayer");
	}
}
