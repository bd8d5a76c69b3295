/*
 * A settings screen in which six items in a left column each swap their own fragment into the
 * config_frame container, with favorites shown first. A floating menu button on the right fades
 * out after about five seconds without input. onUserInteraction brings it back, and the listeners
 * on the fade-in and fade-out animations start and stop the thread that counts those seconds.
 * Tapping the button opens a popup of shortcuts; each one that opens another screen first clears
 * this activity from both client listener slots. Pressing back twice logs out on a worker thread,
 * and a disconnect callback shows a dialog that closes the screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Registers as the listener of both the DMS and the CMS client, but only disconnect does any work;
 * the other callbacks are empty.
 */
public class LocalConfigActivity extends Activity implements NetEventListener {
	private ProgressDialog mProgressDialog = null;

	private TextView mFav;
	private TextView mPtz;
	private TextView mListTree;
	private TextView mStream;
	private TextView mWindow;
	private TextView mRecord;

	private View mRootView;
	private View mMainBtnView;
	private PopupWindow mMainMenuWindow;
	private ImageView mMainBtn;
	private ImageView mMain;

	// 主菜单窗口大小
	private static final int MENU_WIDTH = 195;
	/**
	 * These sizes are the popup size and also the bounds for every button position computed in
	 * initMenu, so changing them moves all the buttons.
	 */
	private static final int MENU_HEIGHT = 390;

	// 主菜单按钮的隐藏线程与显示/隐藏动画
	private volatile HideControlThread mHideThread;
	private AlphaAnimation mShowAnimation;
	private AlphaAnimation mHideAnimation;

	/**
	 * The fragment most recently placed in config_frame.
	 */
	private Fragment mCurrentFrament;

	private Handler mHandler = new Handler();

	private long mUserId;
	private String mIp;

	private String mDssVersion;

	/**
	 * Index 0 to 5 of the selected left item. It starts at 0 to match the favorites fragment that
	 * initListView commits first.
	 */
	private int mCurrentItem = 0;
	/**
	 * Seconds since the last interaction. The counting thread increments it; onUserInteraction,
	 * startThread and stopThread reset it to 0.
	 */
	private int mShowSecond = 0;
	private int mScreenHeight;

	// 是否能点击
	private boolean mCanClick = true;

	// 检测退出第二次退出
	private boolean mIsLogout = false;

	/**
	 * Loop flag for HideControlThread: startThread raises it and stopThread lowers it.
	 */
	private boolean mIsShow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_config);

		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);

		// Order matters: initListView reads the version, user id and IP set here, and the
		// animations created here are used by onUserInteraction and the hide thread.
		initData();
		initListView();
		initMainBtn();

		// The field is null on creation, so the five-second countdown starts as soon as the screen
		// opens.
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}

	@Override
	public void onUserInteraction() {
		// Resetting to 0 restarts the countdown. If the button is already hidden, the fade-in's
		// start calls startThread, which creates a new thread because the end of the fade-out
		// nulled the field.
		mShowSecond = 0;

		// 已隐藏时重新显示主菜单按钮
		if (mMainBtnView.getVisibility() == View.GONE) {
			mMainBtnView.setVisibility(View.VISIBLE);
			mMainBtnView.startAnimation(mShowAnimation);
		}

		super.onUserInteraction();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only shows a toast and arms mIsLogout. Returning true consumes the
		// key, so the default handling does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 没点按返回再次退出
			if (!mIsLogout) {
				Toast.makeText(this, getString(R.string.conform_again), 2000)
						.show();
				mIsLogout = true;
			} else {
				// 全局处理屏蔽连续点击
				if (mCanClick) {
					mCanClick = false;
					logOut();
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onDestroy() {
		// Lowers mIsShow and clears the field, so the counting thread leaves its loop after its
		// current one-second sleep.
		stopThread();
		super.onDestroy();
	}

	private void initData() {
		mDssVersion = DSSInfo.getDssVersion();
		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();

		Display display = getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();

		// A 500 ms fade-in whose start begins counting again.
		mShowAnimation = new AlphaAnimation(0.f, 1.f);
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

		// A 500 ms fade-out whose end stops the counting thread, so nothing counts while the
		// button is hidden.
		mHideAnimation = new AlphaAnimation(1.f, 0.f);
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

	/**
	 * 初始化左侧栏的菜单
	 */
	private void initListView() {
		// Each item's click clears every selection, selects itself, then replaces the fragment
		// only if its index differs from mCurrentItem. Tapping the item already shown just
		// re-selects it without reloading.
		mFav = (TextView) findViewById(R.id.local_config_fav);
		mFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearState();
				mFav.setSelected(true);

				FragmentManager fm = LocalConfigActivity.this
						.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mCurrentItem != 0) {
					mCurrentItem = 0;
					// Only the favorites fragment receives arguments: the user id and IP read in
					// initData.
					mCurrentFrament = FavoriteConfigFragment.newInstance(
							mUserId, mIp);
					ft.replace(R.id.config_frame, mCurrentFrament);
					ft.commit();
				}
			}
		});

		// Preselected to match the favorites fragment committed at the end of this method.
		mFav.setSelected(true);

		mPtz = (TextView) findViewById(R.id.local_config_ptz);
		mPtz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearState();
				mPtz.setSelected(true);

				FragmentManager fm = LocalConfigActivity.this
						.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mCurrentItem != 1) {
					mCurrentItem = 1;
					mCurrentFrament = new CloudConfigFragment();
					ft.replace(R.id.config_frame, mCurrentFrament);
					ft.commit();
				}
			}
		});

		mListTree = (TextView) findViewById(R.id.local_config_listtree);
		mListTree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearState();
				mListTree.setSelected(true);

				FragmentManager fm = LocalConfigActivity.this
						.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mCurrentItem != 2) {
					mCurrentItem = 2;
					mCurrentFrament = new ListConfigFragment();
					ft.replace(R.id.config_frame, mCurrentFrament);
					ft.commit();
				}
			}
		});

		mStream = (TextView) findViewById(R.id.local_config_stream_type);
		mStream.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearState();
				mStream.setSelected(true);

				FragmentManager fm = LocalConfigActivity.this
						.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mCurrentItem != 3) {
					mCurrentItem = 3;
					mCurrentFrament = new StreamConfigFragment();
					ft.replace(R.id.config_frame, mCurrentFrament);
					ft.commit();
				}
			}
		});

		mWindow = (TextView) findViewById(R.id.local_config_window_scale);
		mWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearState();
				mWindow.setSelected(true);

				FragmentManager fm = LocalConfigActivity.this
						.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mCurrentItem != 4) {
					mCurrentItem = 4;
					mCurrentFrament = new WindowScalConfigFragment();
					ft.replace(R.id.config_frame, mCurrentFrament);
					ft.commit();
				}
			}
		});

		mRecord = (TextView) findViewById(R.id.local_config_record_source);
		// 3.0平台没有录像源选择
		if (mDssVersion.startsWith("3.0")) {
			mRecord.setVisibility(View.GONE);
		}
		mRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearState();
				mRecord.setSelected(true);

				FragmentManager fm = LocalConfigActivity.this
						.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (mCurrentItem != 5) {
					mCurrentItem = 5;
					mCurrentFrament = new RecordSourceConfigFragment();
					ft.replace(R.id.config_frame, mCurrentFrament);
					ft.commit();
				}
			}
		});

		// Commits the initial favorites fragment on every onCreate.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mCurrentFrament = FavoriteConfigFragment.newInstance(mUserId, mIp);
		ft.replace(R.id.config_frame, mCurrentFrament);
		ft.commit();
	}

	/**
	 * Deselects all six items so that only the clicked one ends up highlighted.
	 */
	private void clearState() {
		mFav.setSelected(false);
		mPtz.setSelected(false);
		mListTree.setSelected(false);
		mStream.setSelected(false);
		mWindow.setSelected(false);
		mRecord.setSelected(false);
	}

	/**
	 * 初始化主菜单
	 */
	private void initMainBtn() {
		// The content view serves as the popup's anchor.
		mRootView = getWindow().findViewById(android.R.id.content);
		mMainBtnView = findViewById(R.id.main);
		mMainBtn = (ImageView) mMainBtnView.findViewById(R.id.menu_btn);
		mMainBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is built on the first tap and reused after that, so initMenu runs once
				// and mMain always refers to the centre button in that single popup.
				if (mMainMenuWindow == null) {
					LayoutInflater inflater = (LayoutInflater) LocalConfigActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.menu, null);
					initMenu(view);
					mMainMenuWindow = new PopupWindow(view, MENU_WIDTH,
							MENU_HEIGHT);
					mMainMenuWindow.setAnimationStyle(R.style.popuAnimation);
				}

				// Pinned to the top right with a vertical offset of mScreenHeight / 2 -
				// MENU_WIDTH. For an 800-pixel-high screen that is 400 - 195 = 205 pixels from the
				// top.
				mMainMenuWindow.showAtLocation(mRootView, Gravity.RIGHT
						| Gravity.TOP, 0, mScreenHeight / 2 - MENU_WIDTH);

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mMain.setVisibility(View.VISIBLE);
					}
				}, 500);

				// The dismiss listener is set again on each tap, replacing the previous one. It
				// hides mMain on any dismissal, including the one made by the hide thread.
				mMainMenuWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								mMain.setVisibility(View.GONE);
							}

						});
				mMainMenuWindow.update();
			}
		});

		// 设置在右侧的安全区域
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// Places the button at the right edge, centred vertically.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mMainBtnView.setLayoutParams(params);
	}

	/**
	 * Lays out six square buttons at absolute positions inside the 195 by 390 popup. All of them
	 * take their size from the width of the main_live_n bitmap.
	 */
	private void initMenu(View view) {
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.main_live_n);
		int width = MENU_WIDTH;
		int height = MENU_HEIGHT;
		// 计算正圆内接正方形边长
		int squareSide = (int) ((height / 4) * Math.sqrt(2.0));
		int btnWidth = bitmap.getWidth();

		ImageView preView = (ImageView) view.findViewById(R.id.preview);
		// Top-right corner: x = 195 - btnWidth, y = 20.
		preView.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - btnWidth, 20));
		preView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LivePreviewActivity.class);
				// This screen lets go of the client's events before the next one takes them; the
				// next one registers in its onCreate, which runs before this one's onDestroy.
				DHClientManager.instance().setDMSListeners(null);
				DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
				startActivity(intent);
				finish();
			}
		});

		ImageView playBack = (ImageView) view.findViewById(R.id.playback);
		playBack.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - squareSide + 5, height / 2 - squareSide + 5));
		playBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On 3.0 platforms this only shows a toast; the screen and its listeners stay in
				// place.
				if (mDssVersion.startsWith("3.0")) {
					Toast.makeText(getApplicationContext(),
							"暂不支持3.0平台的录像回放功能", 2000).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							PlayBackActivity.class);
					DHClientManager.instance().setDMSListeners(null);
					DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
					startActivity(intent);
					finish();
				}
			}
		});

		mMain = (ImageView) view.findViewById(R.id.main_btn);
		mMain.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - btnWidth, height / 2 - btnWidth / 2));
		mMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the button, then dismisses the popup; the dismiss listener then sets it to
				// GONE.
				mMain.setVisibility(View.INVISIBLE);
				mMainMenuWindow.dismiss();
			}
		});

		ImageView localConfig = (ImageView) view.findViewById(R.id.localconfig);
		localConfig.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, 20, height / 2 - btnWidth / 2));
		localConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		ImageView help = (ImageView) view.findViewById(R.id.help);
		help.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth,
				width - btnWidth, height - btnWidth - 20));
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// WebViewActivity receives the page path under the "URL" extra.
				intent.putExtra("URL", "file:///android_asset/htmls/login.html");
				intent.setClass(getApplicationContext(), WebViewActivity.class);
				DHClientManager.instance().setDMSListeners(null);
				DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
				startActivity(intent);
				finish();
			}
		});

		ImageView localFile = (ImageView) view.findViewById(R.id.localfile);
		localFile.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth,
				btnWidth, width - squareSide + 5, height - squareSide - 5));
		localFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						LocalFileTabActivity.class);
				DHClientManager.instance().setDMSListeners(null);
				DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * If the previous thread is still registered, no new one is created; that thread simply counts
	 * from zero again.
	 */
	private void startThread() {
		mShowSecond = 0;
		mIsShow = true;
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}

	private void stopThread() {
		mShowSecond = 0;
		mIsShow = false;
		if (mHideThread != null) {
			// Setting this to null lets startThread create a new thread. The old thread exits on
			// its own once it sees mIsShow set to false or another thread in its place.
			mHideThread = null;
		}
	}

	private void logOut() {
		// The dialog cannot be cancelled, so it stays until the worker thread dismisses it after
		// logout returns.
		mProgressDialog = ProgressDialog.show(LocalConfigActivity.this,
				getString(R.string.wait), getString(R.string.disConnect));
		mProgressDialog.setCancelable(false);
		// Listeners and DeviceStatus are cleared on the UI thread before the logout call starts on
		// the new thread.
		DHClientManager.instance().setDMSListeners(null);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		DeviceStatus.clear();
		new Thread() {
			public void run() {
				// Blocks this worker thread until logout returns; finish runs only afterward.
				DHClientManager.getCMSClientSingleInstance().logout();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// 退出后回收app资源
				System.gc();
				finish();
			}
		}.start();
	}

	/**
	 * Counts seconds while the button is shown and posts the hide to the UI thread when the count
	 * reaches five.
	 */
	private class HideControlThread extends Thread {
		@Override
		public void run() {
			// 显示期间每秒计时，满5秒隐藏主菜单按钮
			// A thread that startThread has replaced ends too, though mIsShow is set again.
			while (mIsShow && mHideThread == this) {
				// The count rises before each sleep, so it reaches 5 on the fifth pass and the
				// hide is posted after about five seconds. Because the check is == 5, the hide is
				// posted only once per countdown.
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					// Views are changed on the main thread through mHandler. The block also closes
					// the popup if it is open.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// GONE is set first because onUserInteraction tests for GONE to decide
							// whether to show the button again.
							mMainBtnView.setVisibility(View.GONE);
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

	// 断线时提示用户，确认后解除监听并结束本页面
	@Override
	public int disconnect() {
		// The dialog is built in a Runnable posted to mHandler, which was created on the UI
		// thread, so it runs there whatever thread calls disconnect. A screen that is already
		// finishing shows no dialog.
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LocalConfigActivity.this);
					builder.setMessage(R.string.breakout)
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
											finish();
										}
									});
					builder.show();
				}
			});
		}
		return 0;
	}

	@Override
	public int reconnect() {
		return 0;
	}

	/**
	 * Device status, GPS, picture, message and share-video events are accepted and ignored on this
	 * screen.
	 */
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
	public void funMessage(int subFunID, String msg1, String msg2,
			String msg3, String msg4) {
	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {
	}
}
