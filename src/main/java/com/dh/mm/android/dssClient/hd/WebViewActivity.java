/*
 * Shows help pages bundled under the app's assets in a WebView, with six text tabs that each load
 * one page and a floating menu button that opens a popup of icons leading to other screens. The
 * activity registers itself as the client's network-event listener in onCreate, and clears that
 * registration before every hand-off to another screen, logout or disconnect exit. A background
 * counter thread hides the menu button after about five idle seconds. Any user interaction resets
 * the counter and fades the button back in, and the fade animations' listeners restart or stop
 * that thread. Back must be pressed twice: the first press only shows a toast, and a later press
 * logs out on a worker thread and finishes.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class WebViewActivity extends Activity implements NetEventListener{
	private static final String LOGIN_URL = "file:///android_asset/htmls/login.html";
	private static final String LIVE_URL = "file:///android_asset/htmls/live.html";
	private static final String PLAYBACK_URL = "file:///android_asset/htmls/playback.html";
	private static final String ABOUT_URL = "file:///android_asset/htmls/about.html";
	private static final String LOCALCONFIG_URL = "file:///android_asset/htmls/localConfig.html";
	private static final String LOCALFILE_URL = "file:///android_asset/htmls/localFile.html";

	private AlphaAnimation mShowAnimation;
	private AlphaAnimation mHideAnimation;
	private PopupWindow mMainMenuWindow;
	/**
	 * Seconds since the last interaction, counted by HideControlThread; onUserInteraction,
	 * startThread and stopThread all reset it to 0.
	 */
	private int mShowSecond = 0;
	private int mScreenHeight;
	private View mRootView;
	/**
	 * Set by the first Back press and never cleared, so any later Back press, however much later,
	 * goes to the logout branch.
	 */
	private boolean mIsLogout = false;
	/**
	 * Makes logOut run at most once, even if Back is pressed again while the logout is in
	 * progress.
	 */
	private boolean mCanClick = true;
	/**
	 * Loop condition of HideControlThread; clearing it in stopThread ends the running counter.
	 */
	private boolean mIsShow = true;
	private String mDssVersion;
	/**
	 * Popup size in pixels, used both to size the PopupWindow and to place each icon inside it in
	 * initMenu(View).
	 */
	private static final int MENU_WIDTH = 195;
	private static final int MENU_HEIGHT = 390;
	
	private View mMainBtnView;
	private ImageView mMainBtn;
	private ImageView mMain;
	private WebView mWebview = null;
	private TextView mLogin;
	private TextView mLive;
	private TextView mPlayback;
	private TextView mLocalConfig;
	private TextView mAbout;
	private TextView mLocalFile;
	private ProgressDialog mProgressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		initData();
		initViewElement();
		// Starts the idle counter right away, so the button hides five seconds after opening even
		// if the screen is never touched.
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first press only arms the logout; it does not exit.
			if (!mIsLogout) {
				Toast.makeText(this, getString(R.string.conform_again), 2000).show();
				mIsLogout = true;
			} else
			if (mCanClick) {
				mCanClick = false;
				logOut(); // 注销并退出
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// Closes the popup and drops it, then clears mIsShow so the counter thread leaves its loop
		// within about a second.
		dismiss(true);
		stopThread();
		super.onDestroy();
	}
	
	@Override
	public void onUserInteraction() {
		mShowSecond = 0;
		// Runs for every touch or key. The button is only re-shown when it is hidden, and starting
		// its fade-in restarts the counter thread.
		if (mMainBtnView.getVisibility() == View.GONE) {
			mMainBtnView.setVisibility(View.VISIBLE);
			mMainBtnView.startAnimation(mShowAnimation);
		}
		super.onUserInteraction();
	}
	
	private void initData() {
		mDssVersion = DSSInfo.getDssVersion();
		Display display = getWindowManager().getDefaultDisplay(); 
		mScreenHeight = display.getHeight();
		// Anchor view for showAtLocation when the popup menu is opened.
		mRootView = getWindow().findViewById(android.R.id.content);
		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(500);
		mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// startThread resets the counter and makes a new thread only if none is
				// registered.
				startThread();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(500);
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Stops counting while the button is hidden; the next interaction fades it in and
				// restarts the counter.
				stopThread();
			}
		});
	}
	
	private void initViewElement() {
		initWebView();
		initMenu();
		initMainBtn();
	}
	private void initMenu(){
		 mLogin =  (TextView)findViewById(R.id.help_login);
		// The login tab starts selected; the page shown first comes from the intent in
		// initWebView.
		mLogin.setSelected(true);
		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearState deselects all six tabs, so after this click only the clicked tab is
				// selected.
				clearState();
				 mWebview.loadUrl(LOGIN_URL);
				 mLogin.setSelected(true);
				}
			});
		mLive = (TextView)findViewById(R.id.help_live);
		mLive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearState();
				 mWebview.loadUrl(LIVE_URL);
				 mLive.setSelected(true);

			}
		});
		mPlayback =  (TextView)findViewById(R.id.help_playback);
		mPlayback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearState();
				 mWebview.loadUrl(PLAYBACK_URL);
				 mPlayback.setSelected(true);

			}
		});
		mLocalConfig = (TextView)findViewById(R.id.help_localConfig);
		mLocalConfig.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearState();
				 mWebview.loadUrl(LOCALCONFIG_URL);
				 mLocalConfig.setSelected(true);

			}
		});
		mLocalFile = (TextView)findViewById(R.id.help_localFile);
		mLocalFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearState();
				mWebview.loadUrl(LOCALFILE_URL);
				 mLocalFile.setSelected(true);

			}
		});
		
		mAbout = (TextView)findViewById(R.id.help_about);
		mAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearState();
				 mWebview.loadUrl(ABOUT_URL);
				 mAbout.setSelected(true);

			}
		});
	}
	private void initWebView(){
		mWebview = (WebView)findViewById(R.id.web);
		WebSettings webSet = mWebview.getSettings();
		webSet.setBuiltInZoomControls(false);
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccess(true);
		webSet.setTextSize(WebSettings.TextSize.LARGEST);
		// The first page is whatever string the launching intent put under the "URL" extra.
		String url = getIntent().getStringExtra("URL");
		mWebview.loadUrl(url);
	}

	private void initMainBtn() {
		mMainBtnView = findViewById(R.id.main);
		mMainBtn = (ImageView) mMainBtnView.findViewById(R.id.menu_btn);
		mMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup is inflated on the first click and reused after that; only
				// dismiss(true) drops it.
				if (mMainMenuWindow == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View menuView = inflater.inflate(R.layout.menu, null);
					initMenu(menuView);

					mMainMenuWindow = new PopupWindow(menuView, MENU_WIDTH,
							MENU_HEIGHT);
					mMainMenuWindow.setAnimationStyle(R.style.popuAnimation);
				}

				mMainMenuWindow.showAtLocation(mRootView, Gravity.TOP
						| Gravity.RIGHT, 0, mScreenHeight / 2 - MENU_WIDTH);
				// Hides the centre button whenever the popup closes, whether from a timeout or a
				// click.
				mMainMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mMain.setVisibility(View.GONE);
					}
				});
				// Reveals the centre button 500 ms after the popup is shown.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMain.setVisibility(View.VISIBLE);
					}
				}, 500);
				mMainMenuWindow.update();
			}
		});
		// Pins the floating button to the right edge, vertically centred.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainBtnView.setLayoutParams(params);
	}
	
	private void initMenu(View view) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_live_n);
		int width = MENU_WIDTH;
		int height = MENU_HEIGHT;
		// With a height of 390, 390 / 4 is 97 in integer maths, and 97 * 1.414 gives 137 after
		// truncation.
		int squareSide = (int) (height / 4 * Math.sqrt(2));
		// Every icon is a square whose side is the width of the main_live_n bitmap.
		int btnWidth = bitmap.getWidth();

		ImageView preView = (ImageView) view.findViewById(R.id.preview);
		// Places the preview icon at the top right, 20 pixels down.
		preView.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - btnWidth, 20));
		preView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LivePreviewActivity.class);
				// This screen lets go of the client's events before the next one takes them; the
				// next one registers in its onCreate, which runs before this one's onDestroy.
				DHClientManager.instance().setDMSListeners(null);
				DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
				startActivity(intent);
				finish();
			}
		});

		ImageView playBack = (ImageView) view.findViewById(R.id.playback);
		// With squareSide = 137, x = 195 - 137 + 5 = 63 and y = 195 - 137 + 10 = 68, which puts this
		// icon up and to the left of the centre button.
		playBack.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - squareSide + 5, height / 2 - squareSide + 10));
		playBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A platform version beginning with "3.0" gets a toast and stays on this screen
				// instead of opening playback.
				if(mDssVersion.startsWith("3.0")){
					Toast.makeText(getApplicationContext(), "暂不支持3.0平台的录像回放功能", 2000).show();
				} else{
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), PlayBackActivity.class);
					DHClientManager.instance().setDMSListeners(null);
					DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
					startActivity(intent);
					finish();
				}
			}
		});

		mMain = (ImageView) view.findViewById(R.id.main_btn);
		// Places the centre button at the right edge: y = 195 - btnWidth / 2 centres it
		// vertically.
		mMain.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - btnWidth, height / 2 - btnWidth / 2));
		mMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides itself and closes the popup; the dismiss listener then sets it to GONE.
				mMain.setVisibility(View.INVISIBLE);
				mMainMenuWindow.dismiss();
			}
		});

		ImageView localConfig = (ImageView) view.findViewById(R.id.localconfig);
		// Places the local-config icon at the left edge, 20 pixels in, vertically centred.
		localConfig.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, 20, height / 2 - btnWidth / 2));
		localConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LocalConfigActivity.class);
				DHClientManager.instance().setDMSListeners(null);
				DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
				startActivity(intent);
				finish();
			}
		});
		
		ImageView help = (ImageView) view.findViewById(R.id.help);
		// Places the help icon at the bottom right, 20 pixels above the bottom; its click handler
		// does nothing.
		help.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - btnWidth, height - btnWidth - 20));
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		ImageView localFile = (ImageView) view.findViewById(R.id.localfile);
		// With squareSide = 137, x = 63 and y = 390 - 137 - 5 = 248. This mirrors the playback icon
		// below the centre.
		localFile.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - squareSide + 5, height - squareSide - 5));
		localFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LocalFileTabActivity.class);
				DHClientManager.instance().setDMSListeners(null);
				DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Clears every tab's selection and fetches the WebView again with the same settings that
	 * initWebView applies.
	 */
	private void clearState(){
		mLogin.setSelected(false);
		mLive.setSelected(false);
		mPlayback.setSelected(false);
		mLocalConfig.setSelected(false);
		mLocalFile.setSelected(false);
		mAbout.setSelected(false);
		
		mWebview = null;
		mWebview = (WebView)findViewById(R.id.web);
		WebSettings webSet = mWebview.getSettings();
		webSet.setBuiltInZoomControls(false);
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccess(true);
		webSet.setTextSize(WebSettings.TextSize.LARGEST);
	}

	/**
	 * The progress dialog cannot be cancelled. Listeners are dropped and the device status is
	 * cleared on the UI thread. The blocking logout call runs on a new thread, which then closes
	 * the dialog and finishes the activity.
	 */
	private void logOut() {
		mProgressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.disConnect));
		mProgressDialog.setCancelable(false);
		DHClientManager.instance().setDMSListeners(null);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		DeviceStatus.clear();
		new Thread() {
			public void run() {
				DHClientManager.getCMSClientSingleInstance().logout();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				finish();
				System.gc();
			}
		}.start();
	}
	
//------------------------菜单---------------------------------------
	private void dismiss(boolean isDestroy) {
		// Acts only while the popup is showing. Passing true also drops the reference, so the next
		// click inflates a fresh popup; the idle-hide path passes false and keeps it for reuse.
		if (mMainMenuWindow != null && mMainMenuWindow.isShowing()) {
			mMainMenuWindow.dismiss();
			if (isDestroy) {
				mMainMenuWindow = null;
			}
		}
	}
	
	/**
	 * Creates a thread only when none is registered. A thread that stopThread has just
	 * unregistered ends on its own at its next loop check.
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
	 * Clears the flag and the reference; the running thread sees either change at its next loop
	 * check and exits.
	 */
	private void stopThread() {
		mShowSecond = 0;
		mIsShow = false;
		if (mHideThread != null) {
			mHideThread = null;
		}
	}
	
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * volatile so the counter thread sees the reference changes that the UI thread makes in
	 * startThread and stopThread.
	 */
	private volatile HideControlThread mHideThread;
	
	// Hides the menu button after five seconds without user interaction
	private class HideControlThread extends Thread {
		@Override
		public void run() {
			// Counts seconds until mIsShow is cleared. The hide only fires when the count equals
			// exactly 5. The count then keeps rising, so it does not fire again until a touch
			// resets it. A thread that startThread has replaced ends too.
			while(mIsShow && mHideThread == this) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					// The hide is posted to the UI thread because views can only be changed there.
					// dismiss(false) closes the popup but keeps it for reuse.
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

	@Override
	public int disconnect() {
		// Once the activity is finishing there is no dialog. Otherwise a non-cancelable alert is
		// posted, and confirming it drops the listeners, sets RESULT_CANCELED and finishes; 0 is
		// returned in both cases.
		if (isFinishing())
		{
			return 0;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(WebViewActivity.this)
						.setMessage(R.string.breakout).setTitle(R.string.dahua)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DHClientManager.instance().setDMSListeners(null);
						DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
						WebViewActivity.this.setResult(RESULT_CANCELED, null);
						WebViewActivity.this.finish();
					}
				}).show();
			}
		});
		return 0;
	}

	@Override
	public int reconnect() {
		// Reconnect needs no action on this screen.
		return 0;
		
	}
	
	/**
	 * This screen ignores device, GPS, picture, message and shared-video events.
	 */
	@Override
	public void deviceStatusChange(String deviceID, int deviceStatus) {}
	@Override
	public void deviceGPS(String deviceID, long longitude, long latitude) {}
	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer data) {}
	@Override
	public void funMessage(int subFunID, String msg1, String msg2, String msg3, String msg4) {}
	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {}
}
