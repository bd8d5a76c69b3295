/*
 * Shows a wall of up to sixteen live video windows beside a channel tree, and lets the user play,
 * arrange and steer cameras from them. A channel chosen by tap, by the stream popup or by dragging
 * a row onto a window goes through getUrl, which fetches a URL on a worker thread and creates a
 * Player in the window at mCurrentChoseId; most buttons and gestures then act on that chosen
 * window. Touch handling on each window selects it, drag-swaps slots, toggles full screen on
 * double tap and, in full screen, turns flings and pinches into camera commands sent by
 * cloudFunction. Shared state is the mSurfaceWindow array, the per-window mDevice_num strings
 * written by getUrl, and two tree lists: mDevicesList with every node and mDeportmentsList with
 * the rows on screen. onCreate must register the listeners and run initData before
 * initViewElement, because the layouts use the sizes initData computes.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.DMSClient;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.Player;
import com.dh.mm.android.client.PlayerListener;
import com.dh.mm.android.client.PlayerState;
import com.dh.mm.android.client.PointInfo;
import com.dh.mm.android.client.Talker;
import com.dh.mm.android.dssClient.hd.ui.DragListView;
import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewActivity extends TabActivity implements NetEventListener, PlayerListener, IViewListener {
	/**
	 * The order Four, Six, Nine, SixTeen is the cycle changeMode steps through, wrapping back to
	 * Four. getShowWindowCount turns each mode into the number of windows that take part in hit
	 * tests and layout.
	 */
	private enum WindowMode {
		Four, Six, Nine, SixTeen
	}

	/**
	 * Rights of one playing channel. ptzRight gates the direction pad, the zoom, point and circle
	 * buttons, and the full-screen fling and pinch commands. ptzHeightRight gates only the preset
	 * button, as setCloudEnable shows.
	 */
	class PTZRight {
		public boolean ptzRight = true;
		public boolean ptzHeightRight = true;

		public PTZRight(boolean ptzRight, boolean ptzHeightRight) {
			this.ptzRight = ptzRight;
			this.ptzHeightRight = ptzHeightRight;
		}
	}

	/**
	 * Pixel position inside mScreenWallLayout, the AbsoluteLayout that holds the windows, so (0,0)
	 * is the wall's top-left corner and not the screen's.
	 */
	class Point {
		int x;
		int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * One layout slot. The builders always set end to start plus the size, and center to the
	 * midpoint. Hit tests compare touches strictly against start and end. Slots are handed between
	 * windows by drag-swapping, so a window's slot need not follow index order.
	 */
	class WindowParam {
		int width;
		int height;
		Point start;
		Point center;
		Point end;

		public WindowParam(int width, int height, Point start, Point center, Point end) {
			this.width = width;
			this.height = height;
			this.start = start;
			this.center = center;
			this.end = end;
		}
	}

	/**
	 * 分屏窗口
	 */
	private class SurfaceWindow {
		/**
		 * One of the sixteen fixed windows: its views from the preview layout plus the Player
		 * shown in it. A null surfacePlayer means the window is empty, and nearly every action
		 * checks that first.
		 */
		public SurfaceView SurfaceView;
		public RelativeLayout SurfaceBack;
		public RelativeLayout SurfaceFrame;
		public ImageView SurfaceRecordView;
		public ImageView surfaceCallView;
		public ImageView surfaceIcon;
		public Player surfacePlayer;
		/**
		 * The slot this window occupies now. It is set by normalMode or sixMode and exchanged on
		 * drag, and resertSurfaceViewSize uses it to put the window back when full screen ends.
		 */
		public WindowParam WindowParam;
		/**
		 * Blink timer for the recording icon, created by startRecord and canceled and cleared by
		 * stopRecord.
		 */
		public Timer cameraTimer;
		public TimerTask cameraTimerTask;
		/**
		 * Set by getUrl from the played channel's device. deviceStatusChange compares it to close
		 * a device's windows, and onAudioTalk passes it to startTalk as the camera id.
		 */
		public String deviceId;
		/**
		 * Ticks up once a second while recording; its parity picks which of the two mRecordIcon
		 * frames shows. stopRecord sets it back to 0.
		 */
		public int recordIndex;
		/**
		 * close resets these rights to allowed, and getUrl replaces them with the rights of the
		 * channel it plays.
		 */
		public PTZRight ptzrRight = new PTZRight(true, true);
		public boolean talkRight = true;
		/**
		 * Stays false until the player reports a resolution through onResolutionChange, and close
		 * sets it false again. snapShot and startRecord do nothing while it is false.
		 */
		public boolean canSnapshot = false;
		public boolean isRecording = false;

		/**
		 * id indexes mSurfaceWidowRes, so it must be 0 to 15. Each window ends unselected here,
		 * and initSurfaceView then chooses window 0.
		 */
		public void Init(int id) {
			SurfaceBack = (RelativeLayout) findViewById(mSurfaceWidowRes[id]);
			SurfaceView = (SurfaceView) SurfaceBack.findViewById(R.id.preview);
			((IPlayView) SurfaceView).init(LivePreviewActivity.this);
			// Each window gets its own detector, so drag state stays per window. The double-tap
			// listener has to be set on the detector, because GestureListener does not implement
			// the double-tap interface.
			GestureDetectorClass detector = new GestureDetectorClass(getApplicationContext(), new GestureListener());
			detector.setOnDoubleTapListener(new DoubleTapListener());
			SurfaceView.setOnTouchListener(detector);
			SurfaceView.setOnClickListener(new SimpleClick());
			SurfaceFrame = (RelativeLayout) SurfaceBack.findViewById(R.id.frame);
			SurfaceRecordView = (ImageView) SurfaceBack.findViewById(R.id.camera);
			surfaceCallView = (ImageView) SurfaceBack.findViewById(R.id.call);
			surfaceCallView.setVisibility(View.VISIBLE);
			surfaceIcon = (ImageView) SurfaceBack.findViewById(R.id.icon);
			unChoose();
		}

		/**
		 * The blue tint is applied only to an empty window, since a playing window's surface shows
		 * video. The frame color marks the selection in both cases.
		 */
		public void choose() {
			if (surfacePlayer == null) {
				SurfaceView.setBackgroundDrawable(mSurface_bg_pressed);
			}
			SurfaceFrame.setBackgroundResource(mSurfaceBackHighlight);
		}

		/**
		 * Undoes choose: an empty window gets the normal background back, and every window gets
		 * the normal frame color.
		 */
		public void unChoose() {
			if (surfacePlayer == null) {
				SurfaceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.surface_bg_normal));
			}
			SurfaceFrame.setBackgroundResource(mSurfaceBackNormal);
		}

		/**
		 * Hiding a window also turns off its player's rendering, and add turns it back on. The
		 * player itself is not stopped.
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

	/**
	 * Only onFling acts; the other callbacks are empty or return false.
	 */
	private class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
			// Flings steer the camera only in full screen, on a window that plays and whose
			// channel has the direction right.
			if (start != null && end != null) {
				// 全屏图像控制
				if (mIsFullScreen && mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					if (!mSurfaceWindow[mCurrentChoseId].ptzrRight.ptzRight) {
						return false;
					}
					// A fling within 600 ms of the previous fling or pinch is dropped and restarts
					// the wait. Example: flings at 1000 ms and 1400 ms give 400 < 600, so the
					// second is ignored, and the next must come after 2000 ms.
					mEndFlingTime = System.currentTimeMillis();
					if (mEndFlingTime - mStartFlingTime < FLING_MIN_TIME) {
						mStartFlingTime = System.currentTimeMillis();
						return false;
					} else {
						byte direct = 0;
						mStartFlingTime = System.currentTimeMillis();
						// Straight directions are tested first and need the other axis to move
						// less than 70 px (40 + 30). A diagonal is chosen only when no straight
						// test passes. Example: a move 100 px left and 80 px up, with both speeds
						// over 100, fails left (80 ≥ 70) and up (100 ≥ 70), and lands on up-left.
						if (start.getX() - end.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
								&& Math.abs(start.getY() - end.getY()) < FLING_MIN_DISTANCE + 30) {
							// 向左
							showFlingIcon(3);
							// Each branch sends a start command (last argument 0) with its own
							// direction code. It also shows an arrow whose icon number is separate
							// from that code: left is code 4 with icon 3.
							cloudFunction((byte) 4, 1, 0, 0, 0);
							direct = 4;
						} else if (end.getX() - start.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
								&& Math.abs(start.getY() - end.getY()) < FLING_MIN_DISTANCE + 30) {
							// 向右
							showFlingIcon(4);
							cloudFunction((byte) 3, 1, 0, 0, 0);
							direct = 3;
						} else if (start.getY() - end.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY
								&& Math.abs(start.getX() - end.getX()) < FLING_MIN_DISTANCE + 30) {
							// 向上
							showFlingIcon(1);
							cloudFunction((byte) 2, 1, 0, 0, 0);
							direct = 2;
						} else if (end.getY() - start.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY
								&& Math.abs(start.getX() - end.getX()) < FLING_MIN_DISTANCE + 30) {
							// 向下
							showFlingIcon(2);
							cloudFunction((byte) 1, 1, 0, 0, 0);
							direct = 1;
						} else if (start.getX() - end.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
								&& start.getY() - end.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
							// 左上
							showFlingIcon(5);
							cloudFunction((byte) 8, 1, 0, 0, 0);
							direct = 8;
						} else if (end.getX() - start.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
								&& start.getY() - end.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
							// 右上
							showFlingIcon(7);
							cloudFunction((byte) 6, 1, 0, 0, 0);
							direct = 6;
						} else if (start.getX() - end.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
								&& end.getY() - start.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
							// 左下
							showFlingIcon(6);
							cloudFunction((byte) 7, 1, 0, 0, 0);
							direct = 7;
						} else if (end.getX() - start.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
								&& end.getY() - start.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
							// 右下
							showFlingIcon(8);
							cloudFunction((byte) 5, 1, 0, 0, 0);
							direct = 5;
						}
						// 200 ms later the same direction is sent with stop set to 1, so one fling
						// moves the camera for about that long. When no branch matched, d is 0 and
						// the delayed call still sends it.
						final byte d = direct;
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								cloudFunction(d, 1, 0, 0, 1);
							}
						}, 200);
						return false;
					}
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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

	/**
	 * Double tap toggles full screen for the chosen window. mCanMove goes false for the duration
	 * so onTouch skips drag handling, and onDoubleTapEvent sets it back when the finger lifts.
	 */
	private class DoubleTapListener implements android.view.GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mCanMove) {
				// 双击放大或缩小
				int showCount = getShowWindowCount();
				mCanMove = false;
				// The flag is cleared before resertSurfaceViewSize, because that method expands a
				// window only while mIsFullScreen is true. Here it puts the chosen window back in
				// its slot and shows the others.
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
					// On entering, the flag is set first so resertSurfaceViewSize stretches the
					// chosen window over the whole preview area. The other windows are hidden with
					// rendering off before that.
					mIsFullScreen = true;
					for (int i = 0; i < showCount; i++) {
						if (i == mCurrentChoseId) {
							continue;
						} else {
							if (mSurfaceWindow[i].surfacePlayer != null) {
								mSurfaceWindow[i].surfacePlayer.enableRender(false);
							}
							mSurfaceWindow[i].remove();
						}
					}
					resertSurfaceViewSize(mCurrentChoseId);
				}
				// Clears the drag owner so the next touch on any window is accepted.
				mCurrentMoveView = null;
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mCanMove = true;
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

	}

	/**
	 * Touch listener of one window that is also its GestureDetector. In split mode it runs
	 * drag-to-swap. With two or more fingers in full screen it turns a pinch into a zoom command.
	 * Single-finger events always go on to the detector for fling and double tap.
	 */
	private class GestureDetectorClass extends GestureDetector implements View.OnTouchListener {
		int centerX, centerY;
		float startLength = 0;
		float endLength = 0;
		int clickX = 0, clickY = 0;
		int currentId = 0;
		int showWindowCount = 0;
		/**
		 * While the list shows, the wall's parent is shifted right by LISTWIDTH with
		 * setTranslationX. getLeft does not include that shift, so this offset is taken off raw x.
		 * It is reset to 0 on each finger lift.
		 */
		int transX = 0;

		public GestureDetectorClass(Context context, OnGestureListener listener) {
			super(context, listener);
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (view instanceof SurfaceView) {
				if (mIsListShow) {
					transX = LISTWIDTH;
				}
				// During a double tap only gesture detection runs, so the second tap cannot start
				// a drag.
				if (!mCanMove) {
					return onTouchEvent(event);
				}
				// Once one window owns a drag, touches on other windows are rejected until UP
				// clears mCurrentMoveView.
				if (mCurrentMoveView != null) {
					if (view != mCurrentMoveView) {
						return false;
					}
				}
				// 非全屏分屏下，画面的拖动事件
				if (!mIsFullScreen) {
					showWindowCount = getShowWindowCount();
					// Drag-to-swap in split mode. DOWN picks the window under the finger and
					// remembers its slot in mFreeSlot. MOVE drags it and swaps slots with any
					// window its center enters. UP snaps it into whatever slot mFreeSlot holds at
					// that point.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						// clickX and clickY turn raw screen coordinates into wall coordinates.
						// Example: raw x 800, wall left 50, list shown: 800 − 50 − 300 = 450.
						case MotionEvent.ACTION_DOWN:
							// 遍历各个分屏的处理事件
							clickX = (int) event.getRawX() - mScreenWallLayout.getLeft() - transX;
							clickY = (int) event.getRawY() - mScreenWallLayout.getTop();
							// 保存选择的窗口参数
							mFreeSlot = null;
							for (int i = 0; i < showWindowCount; i++) {
								// 判断选定的屏
								WindowParam tempParam = mSurfaceWindow[i].WindowParam;
								// Bounds are strict, so a touch exactly on a window edge selects
								// no window and leaves mFreeSlot null.
								if (tempParam != null && tempParam.start.x < clickX && clickX < tempParam.end.x && tempParam.start.y < clickY
										&& clickY < tempParam.end.y) {
									mFreeSlot = tempParam;
									mCurrentChoseId = i;
									currentId = i;
									centerX = tempParam.center.x;
									centerY = tempParam.center.y;
									// 固定的分屏中，判断选中的窗口
									mCurrentMoveView = view;
									mScreenWallLayout.bringChildToFront(mSurfaceWindow[i].SurfaceBack);
									mSurfaceWindow[i].choose();
									// Selecting a window moves audio to it. Every other player's
									// sound stops, and the chosen one plays only when sound is on.
									// The control buttons then follow the chosen window's rights.
									for (int j = 0; j < WINDOWCOUNT; j++) {
										if (j == i) {
											continue;
										}
										if (mSurfaceWindow[j].surfacePlayer != null) {
											mSurfaceWindow[j].surfacePlayer.stopSound();
										}
									}
									if (mSurfaceWindow[i].surfacePlayer != null && mSoundOn) {
										mSurfaceWindow[i].surfacePlayer.playSound();
									}
									setCloudEnable(mSurfaceWindow[i].ptzrRight);
									setTalkEnable(mSurfaceWindow[i].talkRight);
								} else {
									mSurfaceWindow[i].unChoose();
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							if (mSurfaceWindow[currentId] != null) {
								if (mFreeSlot != null) {
									// Storing mFreeSlot makes the swap permanent, because hit
									// tests on later DOWN events read WindowParam.
									channgeLayout(mSurfaceWindow[currentId], mFreeSlot);
									mSurfaceWindow[currentId].WindowParam = mFreeSlot;
								} else {
									// No slot was picked, so the window snaps back to its own
									// slot.
									channgeLayout(mSurfaceWindow[currentId], mSurfaceWindow[currentId].WindowParam);
								}
							}
							// Resetting the drag fields makes the next DOWN start from scratch;
							// currentId 0 is only a default.
							clickX = 0;
							clickY = 0;
							centerX = 0;
							centerY = 0;
							currentId = 0;
							mFreeSlot = null;
							mCurrentMoveView = null;
							transX = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							// MOVE does nothing unless DOWN landed inside a window and set
							// mFreeSlot.
							if (mFreeSlot == null || mSurfaceWindow[currentId] == null || mSurfaceWindow[currentId].WindowParam == null || mSurfaceWindow[currentId].SurfaceBack == null) {
								break;
							}
							// dx and dy are the finger's offset since DOWN. The window is drawn at
							// its slot start shifted by the same amount and keeps its size.
							// Example: DOWN at (450,100) and a move to (470,130) draw it 20 px
							// right of and 30 px below its slot.
							int dx = (int) (event.getRawX() - mScreenWallLayout.getLeft() - transX - clickX);
							int dy = (int) (event.getRawY() - mScreenWallLayout.getTop() - clickY);
							int destX = mSurfaceWindow[currentId].WindowParam.start.x + dx;
							int destY = mSurfaceWindow[currentId].WindowParam.start.y + dy;
							int width = mSurfaceWindow[currentId].SurfaceBack.getWidth();
							int height = mSurfaceWindow[currentId].SurfaceBack.getHeight();
							mSurfaceWindow[currentId].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, destX, destY));
							centerX = mSurfaceWindow[currentId].WindowParam.center.x + dx;
							centerY = mSurfaceWindow[currentId].WindowParam.center.y + dy;
							for (int i = 0; i < showWindowCount; i++) {
								if (i == currentId) {
									continue;
								}
								WindowParam tempParam = mSurfaceWindow[i].WindowParam;
								if (tempParam == null) {
									continue;
								}
								// When the dragged window's center enters another window, that
								// window moves into the slot the dragged one is heading for
								// (mFreeSlot), and mFreeSlot takes over the other window's old
								// slot. Example in Four mode with 400x300 cells: dragging window 0
								// until its center passes x=400 sends window 1 to (0,0), and
								// window 0 lands at (400,0) on UP.
								if (tempParam.start.x < centerX && centerX < tempParam.end.x && tempParam.start.y < centerY && centerY < tempParam.end.y) {
									if (channgeLayout(mSurfaceWindow[i], mFreeSlot)) {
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
				// With one pointer the detector handles fling and double tap. With more pointers
				// the pinch handling below runs, and the detector is skipped.
				if (event.getPointerCount() <= 1) {
					return onTouchEvent(event);
				} else {
					// 手指2个以上，图像放大或缩小
					if (mIsFullScreen && mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
						if (!mSurfaceWindow[mCurrentChoseId].ptzrRight.ptzRight) {
							return false;
						}
						// A pinch also moves mStartFlingTime, so a fling right after a pinch falls
						// under the 600 ms debounce.
						mStartFlingTime = System.currentTimeMillis();
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN: // 手指压下屏幕
							case MotionEvent.ACTION_POINTER_DOWN:
								// The distance when a finger goes down is compared with the
								// distance when a finger lifts.
								startLength = spacing(event);
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_POINTER_UP:
								endLength = spacing(event);
								if (startLength > 0 && endLength > 0) {
									// A change of more than 150 px counts. Pinching in sends zoom
									// type 2 and spreading sends type 1, each with its own icon.
									// Example: 400 px down to 200 px is 200 > 150, so icon 9 and
									// type 2; a change of 100 px does nothing.
									if (startLength - endLength > SCALE_MIN_DISTANCE) {
										showFlingIcon(9);
										cloudFunction((byte) 4, 2, 1, 2, 0);
									} else if (endLength - startLength > SCALE_MIN_DISTANCE) {
										showFlingIcon(10);
										cloudFunction((byte) 4, 2, 1, 1, 0);
									}
								}
								break;
							default:
								break;
						}
					}
				}
			} else {
				// A touch on a non-surface view re-arms dragging and goes straight to the
				// detector.
				mCanMove = true;
				return onTouchEvent(event);
			}
			return false;
		}

		/**
		 * Distance between the first two pointers: pointers at (0,0) and (30,40) give 50. It is
		 * called only while at least two pointers are down.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
	}

	/**
	 * Click on a window that is not already chosen makes it the chosen window. The audio and
	 * button changes are the same as a drag's DOWN, but nothing moves.
	 */
	public class SimpleClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (v == mSurfaceWindow[i].SurfaceView) {
					if (i != mCurrentChoseId) {
						mSurfaceWindow[mCurrentChoseId].unChoose();
						for (int j = 0; j < WINDOWCOUNT; j++) {
							if (j == i) {
								continue;
							}
							if (mSurfaceWindow[j].surfacePlayer != null) {
								mSurfaceWindow[j].surfacePlayer.stopSound();
							}
						}
						if (mSurfaceWindow[i].surfacePlayer != null && mSoundOn) {
							mSurfaceWindow[i].surfacePlayer.playSound();
						}
						setCloudEnable(mSurfaceWindow[i].ptzrRight);
						setTalkEnable(mSurfaceWindow[i].talkRight);
						mSurfaceWindow[i].choose();
						mCurrentChoseId = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * 无连接事件监听
	 */
	@Override
	public int disconnect() {
		// Nothing happens while finishing. Otherwise, on the UI thread, every window closes and a
		// dialog that cannot be canceled waits. Its confirm detaches both listeners, sets
		// RESULT_CANCELED and runs exit. The method returns 0.
		if (!isFinishing()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					closeAll();
					new AlertDialog.Builder(LivePreviewActivity.this).setMessage(R.string.breakout).setTitle(R.string.dahua).setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DHClientManager.instance().setDMSListeners(null);
									DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
									setResult(RESULT_CANCELED, null);
							        exit();
								}
							}).show();
				}
			});
		}
		return 0;
	}

	/**
	 * 重连事件监听
	 */
	@Override
	public int reconnect() {
		// Reconnect takes no action and returns 0.
		return 0;
	}

	/**
	 * 设备状态改变监听
	 */
	@Override
	public void deviceStatusChange(final String deviceID, final int deviceStatus) {
		// Rows in both lists are often the same objects. After the first loop changes a shared
		// row, the second loop may find its status already equal and skip it. Only a change found
		// in the visible list sets refersh.
		boolean refersh = false;
		int index = 0;
		Log.d("aa", "deviceid: " + deviceID + "satau: " + deviceStatus);
		int i = 0, len = mDeportmentsList.size();
		for (; i < len; i++) {
			// Only the first matching device row whose status actually differs is changed;
			// favourite rows share the device id and are skipped.
			if (mDeportmentsList.get(i).getId().equals(deviceID) && !mDeportmentsList.get(i).getParent().contains("-1")
					&& deviceStatus != mDeportmentsList.get(i).getIsOnline()) {
				mDeportmentsList.get(i).setIsOnline(deviceStatus);
				refersh = true;
				index = i;
				break;
			}
		}
		// The full list is updated too, since later expansions copy rows from it.
		for (i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId().equals(deviceID) && !mDevicesList.get(i).getParent().contains("-1")
					&& deviceStatus != mDevicesList.get(i).getIsOnline()) {
				mDevicesList.get(i).setIsOnline(deviceStatus);
				break;
			}
		}
		if (refersh) {
			// The index is captured now but read later on the UI thread. If the changed row is
			// expanded it is collapsed, and the adapter then refreshes so the new status icon
			// shows.
			final int position = index;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							// Collapsing removes the run of following rows with a deeper level,
							// which is the row's subtree. Example: a level-1 row followed by
							// levels 2, 2 and 1 loses the two level-2 rows.
							for (int i = position + 1; i < mDeportmentsList.size(); ++i) {
								if (deviceElement.getLevel() < mDeportmentsList.get(i).getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}
							mDeportmentsList.removeAll(temp);
						}
						mTreeViewAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		// Status 2 closes every window showing that device, each in its own posted task with a
		// device_down toast.
		if (deviceStatus == 2) {
			for (i = 0; i < mSurfaceWindow.length; i++) {
				if (mSurfaceWindow[i].surfacePlayer != null) {
					if (deviceID.equals(mSurfaceWindow[i].deviceId)) {
						final int id = i;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								close(id);
								Toast.makeText(LivePreviewActivity.this, getString(R.string.device_down), 2000).show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * 播放器状态改变监听
	 */
	@Override
	public void playStateChange(final int flg, PlayerState playerState, int detailReason) {
		// Any state change, whatever the state or reason, closes the window whose index flg was
		// given to setPalyerListener in getUrl.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					close(flg);
				}
			}
		});
	}

	/**
	 * 播放器分辨率改变监听
	 */
	@Override
	public void onResolutionChange(final int flg, int nWidth, int nHeight) {
		// The first resolution report enables snapshot and recording for the window. Frames wider
		// than 704 or taller than 576 are refused with a toast, and the window closes. 704×576
		// passes; 1280×720 does not.
		mSurfaceWindow[flg].canSnapshot = true;
		if (nWidth > 704 || nHeight > 576) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						Toast.makeText(LivePreviewActivity.this, getString(R.string.resolutionNotSupport), 2000).show();
						close(flg);
					}
				}
			});
		}
	}

	/**
	 * Splits the chosen window's mDevice_num entry, written by getUrl, into the shared mDeviceId,
	 * mChannelId and mNum. mtype 1 sends a direction command at once on the calling thread, with
	 * mStep as both speeds and stop as the start/stop flag. Any other mtype starts a MyThread for
	 * the zoom, point and circle operations. A mDssVersion starting with "3.0" picks the 3.0
	 * calls.
	 */
	private void cloudFunction(byte direct, int mtype, int operation, int type, int stop) {
		// Example: an entry "d1,c9,3" yields mDeviceId d1, mChannelId c9 and mNum 3.
		String temp[] = mDevice_num[mCurrentChoseId].split(",");
		mDeviceId = temp[0];
		mChannelId = temp[1];
		mNum = Integer.parseInt(temp[2]);
		if (mtype == 1) {
			DMSClient dmsClient = null;
			if (mDssVersion.startsWith("3.0")) {
				dmsClient = DHClientManager.instance().getDMSClientByDeviecId3_0(mDeviceId);
				if (dmsClient != null) {
					dmsClient.ptzControl3_0(mDeviceId, mNum, direct, (byte) mStep, (byte) mStep, "1", (byte) stop);
				}
			} else {
				dmsClient = DHClientManager.instance().getDMSClientByDeviecId(mDeviceId);
				if (dmsClient != null) {
					dmsClient.ptzControl(mDeviceId, mNum, direct, (byte) mStep, (byte) mStep, (byte) stop);
				}
			}
		} else {
			// MyThread reads the shared fields set just above when it runs, not copies of them.
			new MyThread(operation, type).start();
		}
	}

	/**
	 * Sends one camera operation as a pair: the command with flag 0, then 200 ms later the same
	 * command with flag 1. operation and type come from the six buttons and from pinch; zoomin is
	 * (1,1) and zoomout is (1,2).
	 */
	class MyThread extends Thread {
		private int operation, type;

		public MyThread(int operation, int type) {
			this.operation = operation;
			this.type = type;
		}

		@Override
		public void run() {
			// Running the pair here keeps the 200 ms sleep off the caller's thread.
			DMSClient dmsClient = null;
			if (mDssVersion.startsWith("3.0")) {
				dmsClient = DHClientManager.instance().getDMSClientByDeviecId3_0(mDeviceId);
				if (dmsClient != null) {
					dmsClient.cameraControl3_0(mDeviceId, mNum, mChannelId, (byte) operation, (byte) type, "1", (byte)0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dmsClient.cameraControl3_0(mDeviceId, mNum, mChannelId, (byte) operation, (byte) type, "1", (byte)1);
				}
			} else {
				dmsClient = DHClientManager.instance().getDMSClientByDeviecId(mDeviceId);
				if (dmsClient != null) {
					dmsClient.cameraControl(mDeviceId, mNum, mChannelId, (byte) operation, (byte) type, (byte) 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dmsClient.cameraControl(mDeviceId, mNum, mChannelId, (byte) operation, (byte) type, (byte) 1);
				}
			}
		}
	}

	/**
	 * Snapshots land here under a name of fourteen timestamp digits; startRecord uses the video
	 * subfolder for its files.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final int IMAGEQUALITY = 100;

	/**
	 * 获取截图
	 */
	private void snapShot() {
		// Needs a playing window that has reported its resolution, and mounted external storage.
		// The capture sound plays before the picture is taken. Two snapshots in the same second
		// get the same name.
		if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
			if (mSurfaceWindow[mCurrentChoseId].canSnapshot) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Date now = new Date();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String strFileName = PICTUREPATH + df.format(now) + ".jpg";
					mMusicCapture.playSound(0, 0);
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer.snapPicture(strFileName, IMAGEQUALITY)) {
						Toast.makeText(this, R.string.snapshot_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Used by startRecord for a cover picture. It assumes the chosen window has a player, and
	 * returns false with a toast when storage is missing or the capture fails.
	 */
	private boolean snapShot(String filePath) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (mSurfaceWindow[mCurrentChoseId].surfacePlayer.snapPicture(filePath, IMAGEQUALITY)) {
				return true;
			} else {
				Toast.makeText(this, R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * 通道树形适配器
	 */
	public class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;

		private int mIconCollapse = R.drawable.list_unexpand;
		private int mIconExpand = R.drawable.list_expand;

		public TreeViewAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The adapter reads mDeportmentsList directly in getCount, getItem and getView, so
		 * changing that list and calling notifyDataSetChanged is enough to redraw the tree.
		 */
		public int getCount() {
			return mDeportmentsList.size();
		}

		public Object getItem(int position) {
			return mDeportmentsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are reused through ViewHolder. Indentation depends on mTreeType: types 1 and 2
		 * use 35 px per level and type 3 none. Channel rows are reset to 16 px per level, or a
		 * fixed 35 px in type 3. Example: in type 1 a level-2 device row is indented 70 px and a
		 * level-3 channel row 48 px.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				viewHolder = new ViewHolder();
				viewHolder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
				viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
				viewHolder.textTitle = (TextView) convertView.findViewById(R.id.changel_item_desc);
				viewHolder.chooseIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final ListElement l = mDeportmentsList.get(position);
			int level = l.getLevel();
			if (mTreeType == 1 || mTreeType == 2) {
				viewHolder.Expandicon.setPadding(35 * level, viewHolder.Expandicon.getPaddingTop(), 0, viewHolder.Expandicon.getPaddingBottom());
			} else if (mTreeType == 3) {
				viewHolder.Expandicon.setPadding(0, viewHolder.Expandicon.getPaddingTop(), 0, viewHolder.Expandicon.getPaddingBottom());
			}
			viewHolder.textTitle.setText(l.getOutlineTitle());
			// A reused view may carry another row's arrow, visibility or long-click listener, so
			// every row starts from these defaults before the branches below.
			viewHolder.Expandicon.setVisibility(View.VISIBLE);
			viewHolder.Expandicon.setImageResource(mIconCollapse);
			viewHolder.deviceIcon.setVisibility(View.VISIBLE);
			viewHolder.deviceIcon.setOnLongClickListener(null);
			viewHolder.deviceIcon.setLongClickable(false);
			// Root rows, with no parent, hide the device icon and show an open or closed arrow.
			if (!l.isMhasParent()) {
				// 无根节点
				viewHolder.deviceIcon.setVisibility(View.GONE);
				if (!l.isExpanded()) {
					viewHolder.Expandicon.setImageResource(mIconCollapse);
				} else {
					viewHolder.Expandicon.setImageResource(mIconExpand);
				}
			} else {
				// On device rows, an offline device (status not 1) shows the off icon and keeps
				// the closed arrow. This matches the tree code, which expands only devices with
				// status 1.
				if (l.isMhasChild()) {
					// 有根节点
					int normalImage = R.drawable.list_device;
					int downImage = R.drawable.list_device_off;
					viewHolder.deviceIcon.setBackgroundResource(normalImage);
					if (l.getIsOnline() != 1) {
						viewHolder.deviceIcon.setBackgroundResource(downImage);
					} else {
						if (!l.isExpanded()) {
							viewHolder.Expandicon.setImageResource(mIconCollapse);
						} else {
							viewHolder.Expandicon.setImageResource(mIconExpand);
						}
					}
				} else {
					// Channel rows hide the arrow but keep its padding for indentation.
					if (mTreeType == 3) {
						viewHolder.Expandicon.setPadding(35, viewHolder.Expandicon.getPaddingTop(), 0, viewHolder.Expandicon.getPaddingBottom());
					} else {
						viewHolder.Expandicon.setPadding(16 * level, viewHolder.Expandicon.getPaddingTop(), 0, viewHolder.Expandicon.getPaddingBottom());
					}
					viewHolder.Expandicon.setVisibility(View.INVISIBLE);
					viewHolder.deviceIcon.setBackgroundResource(R.drawable.list_channel);
					// Long-pressing a channel's icon offers main or sub stream (1 or 2) in a
					// popup. The popup appears only when the channel's stream type is 1; otherwise
					// the press is consumed and nothing shows. The listener captures this row's
					// element, so it is set again on every bind; other rows clear it above.
					viewHolder.deviceIcon.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(R.layout.stream_item, null);
							mStreamWindow = new PopupWindow(view, 300, 100);
							mStreamWindow.setOutsideTouchable(false);
							mStreamWindow.setFocusable(true);
							mStreamWindow.setAnimationStyle(R.style.AnimTop2);
							mStreamWindow.setBackgroundDrawable(new BitmapDrawable());
							// A favourite row stores the device id in its id and "channelId,num"
							// in num, under a parent containing "-1". Its rights and stream type
							// are copied from the real channel row, looked up by channel id. A
							// normal channel row has the device id as parent and a plain channel
							// number.
							String deviceId = l.getParent();
							String channelId = l.getId();
							int num = -1;
							int nStreamType = -1;
							if (deviceId != null) {
								if (deviceId.contains("-1")) {
									deviceId = l.getId();
									String temp[] = l.getNum().split(",");
									channelId = temp[0];
									num = Integer.parseInt(temp[1]);
									nStreamType = getStreamType(channelId);
									// The device must still exist as a non-favourite row;
									// otherwise the press ends with a device_remove toast.
									if (!hasDevice(deviceId, l)) {
										Toast.makeText(LivePreviewActivity.this, getString(R.string.device_remove), 2000).show();
										return true;
									}
									if (getLiveRight(channelId)) {
										l.setLiveRight(true);
									} else {
										l.setLiveRight(false);
									}
									if (getPTZRight(channelId)) {
										l.setPtzRight(true);
									} else {
										l.setPtzRight(false);
									}
									if (getPTZHeightRight(channelId)) {
										l.setPtzHeightRight(true);
									} else {
										l.setPtzHeightRight(false);
									}
									if (getTalkRight(channelId)) {
										l.setTalkRight(true);
									} else {
										l.setTalkRight(false);
									}
								} else {
									num = Integer.parseInt(l.getNum());
									nStreamType = l.getStreamType();
								}
								final String dId = deviceId;
								final String cId = channelId;
								final int cNum = num;
								final PTZRight ptzRight = new PTZRight(l.getPtzRight(), l.getPtzHeightRight());
								final boolean talkRight = l.getTalkRight();
								// The popup appears only when nStreamType is 1. Each button checks
								// the live right, then plays stream 1 or 2 in the chosen window
								// through getUrl.
								if (nStreamType == 1) {
									Button main = (Button) view.findViewById(R.id.s_main);
									main.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (!l.getLiveRight()) {
												Toast.makeText(LivePreviewActivity.this, getString(R.string.no_live_right), 2000).show();
												mStreamWindow.dismiss();
											} else {
												getUrl(dId, cNum, cId, 1, ptzRight, talkRight);
												mStreamWindow.dismiss();
											}
										}
									});
									Button sub = (Button) view.findViewById(R.id.s_sub);
									sub.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (!l.getLiveRight()) {
												Toast.makeText(LivePreviewActivity.this, getString(R.string.no_live_right), 2000).show();
												mStreamWindow.dismiss();
											} else {
												getUrl(dId, cNum, cId, 2, ptzRight, talkRight);
												mStreamWindow.dismiss();
											}
										}
									});
									// The popup is anchored below the icon and shifted left by the
									// icon's right coordinate.
									mStreamWindow.showAsDropDown(v, -v.getRight(), 0);
								}
							}
							return true;
						}
					});
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon;
			ImageView deviceIcon;
			ImageView chooseIcon;
			TextView textTitle;
		}
	}

	/**
	 * 各窗口播放的设备ID、通道ID和通道号
	 */
	private String mDevice_num[] = new String[WINDOWCOUNT];

	/**
	 * Returns true when a non-favourite row other than listElement has deviceId as its id. Leaving
	 * out listElement keeps a favourite row from matching itself, since its id is also the device
	 * id.
	 */
	private boolean hasDevice(String deviceId, ListElement listElement) {
		boolean found = false;
		String parentId;
		for (int i = 0; i < mDevicesList.size(); i++) {
			parentId = mDevicesList.get(i).getParent();
			if (parentId != null && !parentId.contains("-1") && mDevicesList.get(i) != listElement) {
				if (deviceId.equals(mDevicesList.get(i).getId())) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * This and the four right getters below scan mDevicesList for the first row whose id equals
	 * channelId and read one value. A missing channel gives -1 or false. Favourite rows use them
	 * to borrow the real channel's settings.
	 */
	private int getStreamType(String channelId) {
		int streamType = -1;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null && mDevicesList.get(i).getId().equals(channelId)) {
				streamType = mDevicesList.get(i).getStreamType();
				break;
			}
		}
		return streamType;
	}

	private boolean getLiveRight(String channelId) {
		boolean liveRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null && mDevicesList.get(i).getId().equals(channelId)) {
				liveRight = mDevicesList.get(i).getLiveRight();
				break;
			}
		}
		return liveRight;
	}

	private boolean getPTZRight(String channelId) {
		boolean ptzRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null && mDevicesList.get(i).getId().equals(channelId)) {
				ptzRight = mDevicesList.get(i).getPtzRight();
				break;
			}
		}
		return ptzRight;
	}

	private boolean getPTZHeightRight(String channelId) {
		boolean ptzHeightRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null && mDevicesList.get(i).getId().equals(channelId)) {
				ptzHeightRight = mDevicesList.get(i).getPtzHeightRight();
				break;
			}
		}
		return ptzHeightRight;
	}

	private boolean getTalkRight(String channelId) {
		boolean talkRight = false;
		for (int i = 0; i < mDevicesList.size(); i++) {
			if (mDevicesList.get(i).getId() != null && mDevicesList.get(i).getId().equals(channelId)) {
				talkRight = mDevicesList.get(i).getTalkRight();
				break;
			}
		}
		return talkRight;
	}

	/**
	 * 设置云台控制是否可用
	 */
	private void setCloudEnable(PTZRight ptzr) {
		// Disabled buttons get a fade to 30% opacity that fillAfter holds, and enabling clears the
		// animation to restore full opacity. The direction pad only changes its enabled state.
		boolean ptzRight = ptzr.ptzRight;
		boolean ptzHeightRight = ptzr.ptzHeightRight;
		if (ptzRight) {
			mCloudView.setEnabled(true);
			mZoomin.clearAnimation();
			mZoomin.setEnabled(true);
			mZoomout.clearAnimation();
			mZoomout.setEnabled(true);
			mPointin.clearAnimation();
			mPointin.setEnabled(true);
			mPointout.clearAnimation();
			mPointout.setEnabled(true);
			mCirclein.clearAnimation();
			mCirclein.setEnabled(true);
			mCircleout.clearAnimation();
			mCircleout.setEnabled(true);
		} else {
			mCloudView.setEnabled(false);
			mZoomin.setAnimation(Alpha());
			mZoomin.setEnabled(false);
			mZoomout.setAnimation(Alpha());
			mZoomout.setEnabled(false);
			mPointin.setAnimation(Alpha());
			mPointin.setEnabled(false);
			mPointout.setAnimation(Alpha());
			mPointout.setEnabled(false);
			mCirclein.setAnimation(Alpha());
			mCirclein.setEnabled(false);
			mCircleout.setAnimation(Alpha());
			mCircleout.setEnabled(false);
		}

		// The preset button follows ptzHeightRight alone, whatever ptzRight is.
		if (ptzHeightRight) {
			mPoint.clearAnimation();
			mPoint.setEnabled(true);
		} else {
			mPoint.setAnimation(Alpha());
			mPoint.setEnabled(false);
		}
	}

	/**
	 * 设置对讲按钮是否可用
	 */
	private void setTalkEnable(boolean enable) {
		// Same fade pattern as setCloudEnable, for the talk button.
		if (enable) {
			mTalk.setEnabled(true);
			mTalk.clearAnimation();
		} else {
			mTalk.setEnabled(false);
			mTalk.setAnimation(Alpha());
		}
	}

	/**
	 * 页面UI界面
	 */
	// 配置信息
	private String mIp;
	/**
	 * mIp and mUserId select this login's rows in the favourites database.
	 */
	private long mUserId;
	/**
	 * Speed sent on both axes in every direction command; preference "ptz", default 5.
	 */
	private int mStep;
	/**
	 * Preference "streamType", default 2. With 1, a tap or drag always plays stream 1; otherwise
	 * stream 2 is used when the channel's type is 1.
	 */
	private int mStreamType;
	/**
	 * Preference "window", default 1, which picks mWindowScale: 1 gives 1, 2 gives 12/16 and 3
	 * gives 9/16.
	 */
	private int mWindowType;
	/**
	 * Preference "treeType", default 1. Types 1 and 2 expand rows in place; type 3 opens folders
	 * with a breadcrumb. Type 1 also flattens departments in getChannelByDepart.
	 */
	private int mTreeType;
	/**
	 * Height-to-width ratio the preview area keeps; 1 means the area simply fills the space.
	 */
	private double mWindowScale;
	private String mDssVersion;

	private PopupWindow mPopupWindow;
	private TabHost mTabHost;
	private RelativeLayout mScreenWallParentLayout;
	private AbsoluteLayout mScreenWallLayout;
	/**
	 * Exactly WINDOWCOUNT windows, filled by initSurfaceView and set to null in onDestroy.
	 */
	private SurfaceWindow[] mSurfaceWindow = new SurfaceWindow[WINDOWCOUNT];
	private CloudView mCloudView;
	private ImageView mListBtn;
	private ImageView mSound;
	private ImageView mTalk;
	private ImageView mZoomin;
	private ImageView mZoomout;
	private ImageView mPointin;
	private ImageView mPointout;
	private ImageView mCirclein;
	private ImageView mCircleout;
	private ImageView mPoint;
	private ImageView mMain;

	/**
	 * The window view that received the current drag's DOWN; null when no drag is in progress.
	 */
	private View mCurrentMoveView;
	private PopupWindow mMainMenuWindow;
	private View mMainBtnView;
	private View mListBtnView;
	private PopupWindow mStreamWindow;
	private LinearLayout mCatalogLayout;
	private DragListView mDeviceListView;
	private ImageView mMainBtn;
	/**
	 * Sizes the window arrays; mSurfaceWidowRes must list that many layout ids.
	 */
	private static final int WINDOWCOUNT = 16;
	private final int[] mSurfaceWidowRes = { R.id.preview1_layout, R.id.preview2_layout, R.id.preview3_layout, R.id.preview4_layout, R.id.preview5_layout,
			R.id.preview6_layout, R.id.preview7_layout, R.id.preview8_layout, R.id.preview9_layout, R.id.preview10_layout, R.id.preview11_layout,
			R.id.preview12_layout, R.id.preview13_layout, R.id.preview14_layout, R.id.preview15_layout, R.id.preview16_layout, };
	/**
	 * Two frames each for the recording and talking indicators; the handler alternates them once a
	 * second.
	 */
	private final int[] mRecordIcon = { R.drawable.camera_1, R.drawable.camera_2 };
	private final int[] mCallingIcon = { R.drawable.calling1, R.drawable.calling2 };
	/**
	 * Background of an empty chosen window.
	 */
	private final ColorDrawable mSurface_bg_pressed = new ColorDrawable(Color.rgb(124, 148, 195));
	private final int mSurfaceBackNormal = R.color.window_line_n;
	private final int mSurfaceBackHighlight = R.color.window_line_h;

	/**
	 * Devices whose type id lies in [DEVICE_BASE, DECODER_BASE) count in hasCodeDevice: 65536
	 * counts, 131072 does not.
	 */
	private final long DEVICE_BASE = 65536;
	private final long DECODER_BASE = 131072;

	// 变量
	private String mParentId = null;
	/**
	 * True while the channel list panel is visible. showListView toggles it, and the touch math
	 * subtracts LISTWIDTH while it is true.
	 */
	private boolean mIsListShow = true;
	/**
	 * Full-screen state of the chosen window, toggled by double tap and changeMode.
	 */
	private boolean mIsFullScreen = false;
	/**
	 * When on, only the chosen window plays sound.
	 */
	private boolean mSoundOn = false;
	/**
	 * mIsDown stays true while a non-3.0 pad direction repeats. The release event clears it, which
	 * ends the repeat thread. On 3.0 it starts false, as a 3.0 press sends only when it is false.
	 */
	private volatile boolean mIsDown = !DSSInfo.getDssVersion().startsWith("3.0");
	/**
	 * Guards the second back press so logout runs once.
	 */
	private boolean mCanClick = true;
	/**
	 * False while a double tap is in progress, which suspends drag handling.
	 */
	private boolean mCanMove = true;
	/**
	 * The first back press only sets this and warns.
	 */
	private boolean mIsLogout = false;
	/**
	 * False while a talk request is connecting, so repeated taps do not start a second one.
	 */
	private boolean mCanTalkClick = true;

	private WindowMode mWindowMode = WindowMode.Four;

	// 滑动事件变量
	private static final int FLING_MIN_DISTANCE = 40;
	/**
	 * Fling limits are pixel distance, pixels per second and milliseconds; SCALE_MIN_DISTANCE is
	 * the pinch threshold in pixels.
	 */
	private static final int FLING_MIN_VELOCITY = 100;
	private static final int FLING_MIN_TIME = 600;
	private static final int SCALE_MIN_DISTANCE = 150;
	/**
	 * Time of the last fling, accepted or dropped, or of the last pinch event.
	 */
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;

	// 音频相关参数
	private MusicTool mMusicCapture;

	// 初始化参数
	private int mPreviewParentWidth;
	/**
	 * Size of the window wall, set by initData and showListView; the layouts divide it among the
	 * windows.
	 */
	private int mPreviewParentHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Width in pixels of the channel list panel; the wall is shifted right by it while the list
	 * shows.
	 */
	private static final int LISTWIDTH = 300;
	/**
	 * Index of the selected window. Most commands act on it, and getUrl plays into it.
	 */
	private int mCurrentChoseId = 0;
	/**
	 * Seconds since the last user interaction, counted by HideControlThread. onUserInteraction and
	 * startThread reset it.
	 */
	private int mShowSecond = 0;
	private volatile HideControlThread mHideThread;
	/**
	 * Loop condition of HideControlThread; stopThread clears it.
	 */
	private boolean mIsShow = true;
	private AlphaAnimation mShowAnimation;
	private AlphaAnimation mHideAnimation;

	// 数据变量
	private static final int RECORDREFRESH = 101;
	/**
	 * Message codes posted by FreshTimerTask: RECORDREFRESH blinks a recording icon and
	 * CALLINGREFRESH a talking icon.
	 */
	private static final int CALLINGREFRESH = 102;
	/**
	 * Message id set by worker threads for URL and preset errors, and read by the dialog posted
	 * afterwards.
	 */
	private int mErrorCode;

	/**
	 * Session and camera of the current talk. stopTalk checks mTalkingCameraId and mTalker before
	 * doing anything.
	 */
	private int mTalkingSession;
	private String mTalkingCameraId;
	private Talker mTalker;
	/**
	 * Window index of the current talk, -1 when none.
	 */
	private int mTalkingId = -1;
	private boolean mIsTalking = false;

	// 画面适配
	private static final int SURFACE_TEXT_HEIGHT = 20;
	/**
	 * Size of the main menu popup, which is also the canvas for its button layout in initMenu.
	 */
	private static final int MENU_WIDTH = 195;
	private static final int MENU_HEIGHT = 390;

	// 设备通道信息列表
	private ArrayList<ListElement> mDeportmentsList = new ArrayList<ListElement>();
	/**
	 * mDevicesList holds every node built; mDeportmentsList holds the rows shown. They often share
	 * objects, so level and expanded flags set through one show in the other.
	 */
	private ArrayList<ListElement> mDevicesList = new ArrayList<ListElement>();
	/**
	 * Ids already added, so departments, devices and channels that appear more than once in the
	 * server tree are added only once.
	 */
	private HashMap<String, Integer> mDepTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mDevTempMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mCTempMap = new HashMap<String, Integer>();
	private TreeViewAdapter mTreeViewAdapter = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The listeners are registered first so status and player callbacks reach this activity.
		// initData computes the preview sizes that initViewElement needs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		DHClientManager.instance().setDMSListeners(this);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
		initData();

		initViewElement();

		// The hide thread starts counting right away, so the side buttons fade after five idle
		// seconds.
		if (mHideThread == null) {
			mHideThread = new HideControlThread();
			mHideThread.start();
		}
	}

	/**
	 * Any touch or key resets the idle count. If the side buttons were hidden they fade back in,
	 * and the show animation's start restarts the hide thread.
	 */
	@Override
	public void onUserInteraction() {
		mShowSecond = 0;
		if (mMainBtnView.getVisibility() == View.GONE) {
			mMainBtnView.setVisibility(View.VISIBLE);
			mMainBtnView.startAnimation(mShowAnimation);
			mListBtnView.setVisibility(View.VISIBLE);
			mListBtnView.setAnimation(mShowAnimation);
		}
		super.onUserInteraction();
	}

	/**
	 * Shared progress dialog for URL, talk and logout requests; each request replaces it.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Builds a new fade on each call, so every button owns its animation. Opacity goes from 1 to
	 * 0.3 in 100 ms and is held after the end.
	 */
	private Animation Alpha() {
		Animation aniAlp = new AlphaAnimation(1, 0.3f);
		aniAlp.setDuration(100);
		aniAlp.setInterpolator(new AccelerateDecelerateInterpolator());
		aniAlp.setFillEnabled(true);
		aniAlp.setFillAfter(true);
		return aniAlp;
	}

	/**
	 * Written by cloudFunction and read by MyThread.
	 */
	private String mDeviceId;
	private String mChannelId;
	private int mNum;

	/**
	 * 加载数据
	 */
	private void initData() {
		// Reads the stored settings and computes the wall size. When the scale is not 1, getParams
		// checks whether width is the limit. If it is, the height follows from the width plus 40
		// px for text rows; otherwise the width follows from the height. Example: a 1280×800
		// screen with window type 3 gives width 980, and 980 × 0.5625 = 551.25 ≤ 760, so the wall
		// is 980 × 591.
		mDssVersion = DSSInfo.getDssVersion();
		mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
		mIp = DHClientManager.getCMSClientSingleInstance().getIp();
		SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
		mStep = settings.getInt("ptz", 5);
		mStreamType = settings.getInt("streamType", 2);
		mWindowType = settings.getInt("window", 1);
		mTreeType = settings.getInt("treeType", 1);

		switch (mWindowType) {
			case 1:
				mWindowScale = 16.0 / 16.0;
				break;
			case 2:
				mWindowScale = 12.0 / 16.0;
				break;
			case 3:
				mWindowScale = 9.0 / 16.0;
				break;
			default:
				mWindowScale = 16.0 / 16.0;
				break;
		}

		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		// Scale 1 fills the whole area beside the list without keeping a ratio.
		if (mWindowScale == 1) {
			mPreviewParentWidth = mScreenWidth - LISTWIDTH;
			mPreviewParentHeight = mScreenHeight;
		} else {
			if (getParams(mScreenWidth - LISTWIDTH, mScreenHeight - SURFACE_TEXT_HEIGHT * 2)) {
				mPreviewParentWidth = mScreenWidth - LISTWIDTH;
				mPreviewParentHeight = (int) (mPreviewParentWidth * mWindowScale + SURFACE_TEXT_HEIGHT * 2);
			} else {
				mPreviewParentWidth = (int) ((mScreenHeight - SURFACE_TEXT_HEIGHT * 2) / mWindowScale);
				mPreviewParentHeight = mScreenHeight;
			}
		}
		// Sound slot 0 holds the capture click that snapShot plays.
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		// The show animation restarts the hide thread as it begins, and the hide animation stops
		// it when it ends. So the counter thread runs while the buttons are visible.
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

	/**
	 * 获取各控件的布局
	 */
	private void initViewElement() {
		initSurfaceView();
		initTab();
		initListBtn();
		initMainBtn();
	}

	/**
	 * 创建并填充surfaceView
	 */
	private void initSurfaceView() {
		// The wall's parent takes the screen width minus the list width and is shifted right by
		// that width. The wall inside is centered at the size initData computed.
		mScreenWallParentLayout = (RelativeLayout) findViewById(R.id.screen_wall_parent);
		mScreenWallParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth - LISTWIDTH, mScreenHeight));
		mScreenWallParentLayout.setTranslationX(LISTWIDTH);
		mScreenWallLayout = (AbsoluteLayout) findViewById(R.id.screen_wall);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPreviewParentWidth, mPreviewParentHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mScreenWallLayout.setLayoutParams(params);

		// All sixteen windows are set up once; layout modes later only move, show or hide them.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			mSurfaceWindow[i] = new SurfaceWindow();
			mSurfaceWindow[i].Init(i);
			if (i == 0) {
				mSurfaceWindow[i].choose();
			}
		}
		// normalMode goes through runOnUiThread, which runs at once here because onCreate is on
		// the UI thread.
		normalMode(4, true);
		mWindowMode = WindowMode.Four;
	}

	private void initMainBtn() {
		mMainBtnView = findViewById(R.id.main_btn);
		mMainBtn = (ImageView) mMainBtnView.findViewById(R.id.menu_btn);
		mMainBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu popup is built once and reused; dismiss(true) in exit drops it.
				if (mMainMenuWindow == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.menu, null);
					initMenu(view);
					mMainMenuWindow = new PopupWindow(view, MENU_WIDTH, MENU_HEIGHT);
					mMainMenuWindow.setAnimationStyle(R.style.popuAnimation);
				}
				// The popup hangs from the right edge, its top at half the screen height minus
				// MENU_WIDTH: 400 − 195 = 205 on an 800 px screen.
				mMainMenuWindow.showAtLocation(mScreenWallLayout, Gravity.RIGHT | Gravity.TOP, 0, mScreenHeight / 2 - MENU_WIDTH);
				// The menu's center button hides when the popup closes and reappears 500 ms after
				// it opens.
				mMainMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mMain.setVisibility(View.GONE);
					}
				});
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMain.setVisibility(View.VISIBLE);
					}
				}, 500);
				mMainMenuWindow.update();
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainBtnView.setLayoutParams(params);
	}

	/**
	 * Toggles the channel list. The button moves with the panel and is shifted by LISTWIDTH while
	 * the list shows.
	 */
	private void initListBtn() {
		mListBtnView = findViewById(R.id.list_btn);
		mListBtn = (ImageView) mListBtnView.findViewById(R.id.menu_btn);
		mListBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showListView(view);
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mListBtnView.setLayoutParams(params);
		mListBtnView.setTranslationX(LISTWIDTH);
	}

	/**
	 * Lays the first count windows out as a square grid in row-major order and hides the rest;
	 * count should be a square (4, 9 or 16). Example: count 4 on a 980×800 wall gives sqrt 2 and
	 * 490×400 cells. Window 3 then starts at (490,400), centers at (735,600) and ends at
	 * (980,800). Integer division leaves any remainder pixels empty at the right and bottom.
	 */
	private void normalMode(final int count, final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int sqrt = (int) Math.sqrt(count);
				int nWindowHeight = mPreviewParentHeight / sqrt;
				int nWindowWidth = mPreviewParentWidth / sqrt;

				int x = 0;
				int y = 0;
				Point startPoint = null;
				Point centerPoint = null;
				Point endPoint = null;
				WindowParam windowParam = null;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (i < count) {
						x = (i % sqrt) * nWindowWidth;
						y = ((i / sqrt) % sqrt) * nWindowHeight;
						startPoint = new Point(x, y);
						centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
						endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
						windowParam = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);
						mSurfaceWindow[i].WindowParam = windowParam;
						// With show false only positions change, and visibility is left as it is.
						if (show) {
							mSurfaceWindow[i].add();
						}
						mSurfaceWindow[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, nWindowHeight, x, y));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWindowWidth, nWindowHeight);
						mSurfaceWindow[i].SurfaceFrame.setLayoutParams(params);
					} else {
						mSurfaceWindow[i].remove();
					}
				}
			}
		});
	}

	/**
	 * Six-window layout on a 3×3 grid. Window 0 covers the top-left 2×2 cells, windows 1 and 2
	 * stack in the right column, windows 3 to 5 fill the bottom row, and windows 6 to 15 hide.
	 * Example: a 900×600 wall gives 300×200 cells, so window 0 is 600×400 at (0,0), window 2 sits
	 * at (600,200) and window 4 at (300,400).
	 */
	private void sixMode(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int nCount = 3;
				int nWindowHeight = mPreviewParentHeight / nCount;
				int nWindowWidth = mPreviewParentWidth / nCount;

				int x = 0;
				int y = 0;
				Point startPoint = null;
				Point centerPoint = null;
				Point endPoint = null;
				WindowParam windowParam = null;

				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (i > 5) {
						mSurfaceWindow[i].remove();
						continue;
					}
					if (i == 0) {
						x = 0;
						y = 0;
						startPoint = new Point(x, y);
						centerPoint = new Point(x + nWindowWidth, y + nWindowHeight);
						endPoint = new Point(x + nWindowWidth * 2, y + nWindowHeight * 2);
						windowParam = new WindowParam(nWindowWidth * 2, nWindowHeight * 2, startPoint, centerPoint, endPoint);
						mSurfaceWindow[i].WindowParam = windowParam;
						mSurfaceWindow[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth * 2, nWindowHeight * 2, x, y));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWindowWidth * 2, nWindowHeight * 2);
						mSurfaceWindow[i].SurfaceFrame.setLayoutParams(params);
					} else if (i == 1) {
						x = nWindowWidth * 2;
						y = 0;
						startPoint = new Point(x, y);
						centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
						endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
						windowParam = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);
						mSurfaceWindow[i].WindowParam = windowParam;
						mSurfaceWindow[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, nWindowHeight, x, y));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWindowWidth, nWindowHeight);
						mSurfaceWindow[i].SurfaceFrame.setLayoutParams(params);
					} else if (i == 2) {
						x = nWindowWidth * 2;
						y = nWindowHeight;
						startPoint = new Point(x, y);
						centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
						endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
						windowParam = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);
						mSurfaceWindow[i].WindowParam = windowParam;
						mSurfaceWindow[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, nWindowHeight, x, y));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWindowWidth, nWindowHeight);
						mSurfaceWindow[i].SurfaceFrame.setLayoutParams(params);
					} else {
						// For windows 3, 4 and 5, i % 3 gives columns 0, 1 and 2.
						x = (i % 3) * nWindowWidth;
						y = nWindowHeight * 2;
						startPoint = new Point(x, y);
						centerPoint = new Point(x + nWindowWidth / 2, y + nWindowHeight / 2);
						endPoint = new Point(x + nWindowWidth, y + nWindowHeight);
						windowParam = new WindowParam(nWindowWidth, nWindowHeight, startPoint, centerPoint, endPoint);
						mSurfaceWindow[i].WindowParam = windowParam;
						mSurfaceWindow[i].SurfaceBack.setLayoutParams(new AbsoluteLayout.LayoutParams(nWindowWidth, nWindowHeight, x, y));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWindowWidth, nWindowHeight);
						mSurfaceWindow[i].SurfaceFrame.setLayoutParams(params);
					}
					if (show) {
						mSurfaceWindow[i].add();
					}
				}
			}
		});
	}

	/**
	 * 初始化Tab选项窗口
	 */
	private void initTab() {
		// Two tabs, the channel list and the functions. The selected tab is white with black text
		// and the other gray with white text, reapplied on every change. The list, the function
		// buttons and the pad are set up afterwards.
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.channelList)).setIndicator(getString(R.string.channelList), null).setContent(R.id.preview_list));
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.function)).setIndicator(getString(R.string.functionList), null)
				.setContent(R.id.preview_function));
		mTabHost.setCurrentTab(0);
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			View view = mTabHost.getTabWidget().getChildAt(i);
			view.setBackgroundDrawable(new ColorDrawable(Color.rgb(174, 182, 197)));
			TextView textView = (TextView) view.findViewById(android.R.id.title);
			textView.setTextSize(20);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			textView.setLayoutParams(params);
			if (mTabHost.getCurrentTab() == i) {
				view.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				textView.setTextColor(Color.BLACK);
			} else {
				textView.setTextColor(Color.WHITE);
			}
		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
					View view = mTabHost.getTabWidget().getChildAt(i);
					view.setBackgroundDrawable(new ColorDrawable(Color.rgb(174, 182, 197)));
					TextView textView = (TextView) view.findViewById(android.R.id.title);
					if (mTabHost.getCurrentTab() == i) {
						view.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
						textView.setTextColor(Color.BLACK);
					} else {
						textView.setTextColor(Color.WHITE);
					}
				}
			}
		});
		initDeviceList();
		initFunctionMenu();
		initCloud();
	}

	/**
	 * Per-login favourites: single favourite channels, named groups, and the channels in each
	 * group. Rows are filtered by ip and userId.
	 */
	private static final String CREATE_FAVORITE_SQL = "CREATE TABLE IF NOT EXISTS favorite(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR)";
	private static final String CREATE_GROUPS_SQL = "CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,groupName VARCHAR)";
	private static final String CREATE_CHANNELS_SQL = "CREATE TABLE IF NOT EXISTS channels(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR,channelNum VARCHAR,channelName VARCHAR,groupId INTEGER)";

	private DragListView.DragListener mListDragListener;
	private SQLiteDatabase db;

	/**
	 * Builds the favourites from the local database first, then the department tree, then wires up
	 * the list. The favourites root has id "-2" and the single-favourite group "-1". Every saved
	 * group becomes a row with id "-1" plus its group number, and each saved channel hangs under
	 * "-1" or under its group. A parent containing "-1" is how the rest of the code recognizes
	 * favourite rows.
	 */
	private void initDeviceList() {
		// 初始化通道列表
		mDeviceListView = (DragListView) findViewById(R.id.preview_device_list);
		mCatalogLayout = (LinearLayout) findViewById(R.id.root);

		db = openOrCreateDatabase("favorite.db", MODE_PRIVATE, null);
		db.execSQL(CREATE_FAVORITE_SQL);
		db.execSQL(CREATE_GROUPS_SQL);
		db.execSQL(CREATE_CHANNELS_SQL);
		// The ip is passed as a bound argument; userId is a number joined into the text.
		Cursor cursor = db.rawQuery("select deviceId,channelId,channelNum,channelName from favorite where userId= " + mUserId + " and ip= ?",
				new String[] { String.valueOf(mIp) });
		// The favourites root goes into both lists, so it shows as a top row. The single-favourite
		// group goes only into the full list and shows when the root is opened.
		ListElement favParent = new ListElement("-2", null, getString(R.string.favorite), false, true, null, 0, false, 1, -1, -1);
		ListElement singleFav = new ListElement("-1", null, getString(R.string.single_favorite), false, true, "-2", 1, false, 1, -1, -1);
		mDeportmentsList.add(favParent);
		mDevicesList.add(favParent);
		mDevicesList.add(singleFav);
		// Each saved channel keeps its device id as id and "channelId,channelNum" as num, the
		// shape the play code splits.
		while (cursor.moveToNext()) {
			ListElement l = new ListElement(cursor.getString(0), cursor.getString(1) + "," + cursor.getString(2), cursor.getString(3), true, false, "-1", 1, false, 1, -1, -1);
			mDevicesList.add(l);
		}
		Cursor groupCursor = db.rawQuery("select id,groupName from groups where userId= " + mUserId + " and ip= ?", new String[] { String.valueOf(mIp) });
		while (groupCursor.moveToNext()) {
			ListElement groupElement = new ListElement("-1" + String.valueOf(groupCursor.getInt(0)), String.valueOf(groupCursor.getInt(0)), groupCursor.getString(1), false, true, "-2", 1, false, 1, -1, -1);
			mDevicesList.add(groupElement);
			// The channels of each group are read while the group cursor is open, and each channel
			// cursor is closed per group.
			Cursor channelCursor = db.rawQuery("select deviceId,channelId,channelNum,channelName from channels where userId= " + mUserId + " and ip= ?"
					+ " and groupId= " + groupCursor.getInt(0), new String[] { String.valueOf(mIp) });
			while (channelCursor.moveToNext()) {
				ListElement channelElement = new ListElement(channelCursor.getString(0), channelCursor.getString(1) + "," + channelCursor.getString(2), channelCursor.getString(3), true, false,
						"-1" + String.valueOf(groupCursor.getInt(0)), 2, false, 1, -1, -1);
				mDevicesList.add(channelElement);
			}
			channelCursor.close();
		}
		groupCursor.close();

		cursor.close();
		// The database is closed once all three reads finish.
		db.close();
		db = null;

		// Without a department tree from the server, both listeners are detached and only the
		// favourites show.
		DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
		if (rootD == null) {
			DHClientManager.instance().setDMSListeners(null);
			DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		} else {
			getChannelByDepart(rootD, 0, null);
		}
		mTreeViewAdapter = new TreeViewAdapter(getApplicationContext(), R.layout.changel_item, mDeportmentsList);
		mDeviceListView.setAdapter(mTreeViewAdapter);
		// A leaf plays its channel in the chosen window; a row with children opens or closes.
		// Stream choice: preference 1 always plays stream 1; otherwise a channel of type 1 plays
		// stream 2, and any other type falls back to stream 1 with a stream_changed toast.
		// Example: preference 2 and a channel of type 0 give stream 1 and the toast.
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 检测到选择项
				final ListElement l = mDeportmentsList.get(position);
				if (!l.isMhasChild()) {// 不是根节点进行选择播放操作
					String deviceId = l.getParent();
					String channelId = l.getId();
					int num = -1;
					int nStreamType = -1;
					if (deviceId != null) {
						// Same favourite resolution as the stream popup: the ids come from num,
						// rights and type are copied from the real channel, and removed devices
						// are refused.
						if (deviceId.contains("-1")) {
							deviceId = l.getId();
							String temp[] = l.getNum().split(",");
							channelId = temp[0];
							num = Integer.parseInt(temp[1]);
							nStreamType = getStreamType(channelId);
							if (!hasDevice(deviceId, l)) {
								Toast.makeText(LivePreviewActivity.this, getString(R.string.device_remove), 2000).show();
								return;
							}
							if (getLiveRight(channelId)) {
								l.setLiveRight(true);
							} else {
								l.setLiveRight(false);
							}
							if (getPTZRight(channelId)) {
								l.setPtzRight(true);
							} else {
								l.setPtzRight(false);
							}
							if (getPTZHeightRight(channelId)) {
								l.setPtzHeightRight(true);
							} else {
								l.setPtzHeightRight(false);
							}
							if (getTalkRight(channelId)) {
								l.setTalkRight(true);
							} else {
								l.setTalkRight(false);
							}
						} else {
							num = Integer.parseInt(l.getNum());
							nStreamType = l.getStreamType();
						}
						// Without the live right nothing is requested.
						if (!l.getLiveRight()) {
							Toast.makeText(LivePreviewActivity.this, getString(R.string.no_live_right), 2000).show();
							return;
						}
						int straemType;
						if (mStreamType == 1) {
							straemType = 1;
						} else if (nStreamType == 1) {
							straemType = 2;
						} else {
							straemType = 1;
							Toast.makeText(LivePreviewActivity.this, getString(R.string.stream_changed), 2000).show();
						}
						final PTZRight ptzRight = new PTZRight(l.getPtzRight(), l.getPtzHeightRight());
						getUrl(deviceId, num, channelId, straemType, ptzRight, l.getTalkRight());
					}
				} else {
					// Tree types 1 and 2 expand in place. Expanding works only for an online row
					// and inserts every full-list node whose parent is this row right below it.
					// Walking the full list backwards and inserting each node at position + 1
					// keeps their original order. The walk stops before index 0, the favourites
					// root.
					if (mTreeType == 1 || mTreeType == 2) {
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList.size(); ++i) {
								if (deviceElement.getLevel() < mDeportmentsList.get(i).getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}
							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position).setExpanded(true);
								int nLevel = mDeportmentsList.get(position).getLevel() + 1;
								for (int i = mDevicesList.size() - 1; i > 0; --i) {
									ListElement deviceElement = mDevicesList.get(i);
									String p = deviceElement.getParent();
									String pId = mDeportmentsList.get(position).getId();
									if (p != null && p.equals(pId)) {
										deviceElement.setLevel(nLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(position + 1, deviceElement);
									}
								}
								mTreeViewAdapter.notifyDataSetChanged();
							}
						}
						return;
					}
					// 点击根节点进行树形的展开和关闭操作
					mCatalogLayout.setVisibility(View.VISIBLE);
					// In type 3, a node whose type id is -1 replaces the whole list with its
					// children; departments, favourites and groups are all built with -1. Under a
					// favourite id every child is shown. Under a department only children that
					// have children appear (subdepartments and devices), and channels open inside
					// the devices.
					if (mDeportmentsList.get(position).getDeviceTypeID() == -1) {
						// 类型ID为-1的节点（部门、收藏）进入下一级目录
						mDeportmentsList.get(position).setExpanded(true);
						int nLevel = mDeportmentsList.get(position).getLevel() + 1;
						// parentLevel goes to the breadcrumb. A top-level row at level 0 gives -1,
						// which BackClick treats as going back to the roots.
						int parentLevel = mDeportmentsList.get(position).getLevel() - 1;
						String title = mDeportmentsList.get(position).getOutlineTitle();
						String pId = mDeportmentsList.get(position).getId();
						mParentId = mDeportmentsList.get(position).getParent(); // 设置父节点ID
						// The list is cleared and refilled with only the children.
						mDeportmentsList.clear();
						for (int i = mDevicesList.size() - 1; i > 0; i--) {
							boolean bHasChild = false;
							ListElement deviceElement = mDevicesList.get(i);
							String p = deviceElement.getParent();
							bHasChild = deviceElement.isMhasChild();
							if (pId.contains("-1")) {
								if (p != null && p.equals(pId)) {
									deviceElement.setLevel(nLevel);
									deviceElement.setExpanded(false);
									mDeportmentsList.add(0, deviceElement);
								}
							} else {
								if (p != null && p.equals(pId) && bHasChild) {
									deviceElement.setLevel(nLevel);
									deviceElement.setExpanded(false);
									mDeportmentsList.add(0, deviceElement);
								}
							}
						}
						mTreeViewAdapter.notifyDataSetChanged();

						// Each opened folder adds an underlined "title>" crumb. Clicking it
						// returns to the list the folder was opened from.
						TextView child = new TextView(getApplicationContext());
						child.setText(Html.fromHtml("<u>" + title + "</u>"));
						child.append(">");
						child.setTextSize(20);
						child.setTextColor(getResources().getColor(R.color.listview_text_bg));
						child.setOnClickListener(new BackClick(parentLevel, mParentId));
						mCatalogLayout.addView(child);
					} else {
						// Device rows expand in place as in types 1 and 2, but insert only
						// children without children, which are channels.
						if (mDeportmentsList.get(position).isExpanded()) {
							mDeportmentsList.get(position).setExpanded(false);
							ListElement deviceElement = mDeportmentsList.get(position);
							ArrayList<ListElement> temp = new ArrayList<ListElement>();
							for (int i = position + 1; i < mDeportmentsList.size(); ++i) {
								if (deviceElement.getLevel() < mDeportmentsList.get(i).getLevel()) {
									temp.add(mDeportmentsList.get(i));
								} else {
									break;
								}
							}
							mDeportmentsList.removeAll(temp);
							mTreeViewAdapter.notifyDataSetChanged();
						} else {
							if (mDeportmentsList.get(position).getIsOnline() == 1) {
								mDeportmentsList.get(position).setExpanded(true);
								int nLevel = mDeportmentsList.get(position).getLevel() + 1;
								for (int i = mDevicesList.size() - 1; i > 0; --i) {
									boolean bHasChild = false;
									ListElement deviceElement = mDevicesList.get(i);
									String p = deviceElement.getParent();
									String pId = mDeportmentsList.get(position).getId();
									if ("-1".equals(pId)) {
										bHasChild = false;
									} else {
										bHasChild = deviceElement.isMhasChild();
									}
									if (p != null && p.equals(pId) && !bHasChild) {
										deviceElement.setLevel(nLevel);
										deviceElement.setExpanded(false);
										mDeportmentsList.add(position + 1, deviceElement);
									}
								}
								mTreeViewAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		});
		// Handles dragging a list row over the wall. OnDraging selects the window under the finger
		// and remembers it; OnStopDrag plays the row there with the same rules as a tap. index -1
		// means the drag never passed over a window, so nothing plays, and it is reset after each
		// drop.
		mListDragListener = new DragListView.DragListener() {
			int index = -1;

			@Override
			public void OnStopDrag(ListElement element) {
				if (index == -1) {
					return;
				}
				final ListElement l = element;
				String deviceId = l.getParent();
				String channelId = l.getId();
				int num = -1;
				int nStreamType = -1;
				if (deviceId != null) {
					if (deviceId.contains("-1")) {
						deviceId = l.getId();
						String temp[] = l.getNum().split(",");
						channelId = temp[0];
						num = Integer.parseInt(temp[1]);
						nStreamType = getStreamType(channelId);
						if (!hasDevice(deviceId, l)) {
							Toast.makeText(LivePreviewActivity.this, getString(R.string.device_remove), 2000).show();
							return;
						}
						if (getLiveRight(channelId)) {
							l.setLiveRight(true);
						} else {
							l.setLiveRight(false);
						}
						if (getPTZRight(channelId)) {
							l.setPtzRight(true);
						} else {
							l.setPtzRight(false);
						}
						if (getPTZHeightRight(channelId)) {
							l.setPtzHeightRight(true);
						} else {
							l.setPtzHeightRight(false);
						}
						if (getTalkRight(channelId)) {
							l.setTalkRight(true);
						} else {
							l.setTalkRight(false);
						}
					} else {
						num = Integer.parseInt(l.getNum());
						nStreamType = l.getStreamType();
					}
					if (!l.getLiveRight()) {
						Toast.makeText(LivePreviewActivity.this, getString(R.string.no_live_right), 2000).show();
						return;
					}
					int straemType;
					if (mStreamType == 1) {
						straemType = 1;
					} else if (nStreamType == 1) {
						straemType = 2;
					} else {
						straemType = 1;
						Toast.makeText(LivePreviewActivity.this, getString(R.string.stream_changed), 2000).show();
					}
					final PTZRight ptzRight = new PTZRight(l.getPtzRight(), l.getPtzHeightRight());
					getUrl(deviceId, num, channelId, straemType, ptzRight, l.getTalkRight());
				}
				index = -1;
			}

			@Override
			public void OnDraging(int clickX, int clickY, int transX, int transY) {
				// List coordinates become wall coordinates: x loses LISTWIDTH and y gains transY.
				// The strict slot test then picks a window.
				clickX = clickX - LISTWIDTH;
				clickY = clickY + transY;
				int showWindowCount = getShowWindowCount();
				for (int i = 0; i < showWindowCount; i++) {
					WindowParam tempParam = mSurfaceWindow[i].WindowParam;
					if (tempParam != null) {
						if (tempParam.start.x < clickX && clickX < tempParam.end.x && tempParam.start.y < clickY && clickY < tempParam.end.y) {
							index = i;
							mSurfaceWindow[mCurrentChoseId].unChoose();
							mSurfaceWindow[i].choose();
							mCurrentChoseId = i;
							break;
						}
					}
				}
			}
		};
		mDeviceListView.setDragLiserner(mListDragListener);
	}
	
	/**
	 * Places the menu buttons on an AbsoluteLayout arc, sized by the width of the main_live_n
	 * bitmap. Example: with a 60 px bitmap in the 195×390 menu, the center button sits at
	 * (135,165) and local config at (20,165).
	 */
	private void initMenu(View view) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_live_n);
		int width = MENU_WIDTH;
		int height = MENU_HEIGHT;
		// squareSide is the offset for the diagonal buttons: a quarter of the menu height times √2. With
		// MENU_HEIGHT 390, 390 / 4 = 97 in integer math, and × 1.414 gives 137.
		int squareSide = (int) ((height / 4) * Math.sqrt(2));
		int btnWidth = bitmap.getWidth();

		ImageView preView = (ImageView) view.findViewById(R.id.preview);
		preView.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - btnWidth, SURFACE_TEXT_HEIGHT));
		preView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		ImageView playBack = (ImageView) view.findViewById(R.id.playback);
		// Diagonal buttons sit squareSide in from the right edge. With 137 and a 60 px bitmap,
		// playback lands at (63,68).
		playBack.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - squareSide + 5, height / 2 - squareSide + 10));
		playBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 3.0 platforms get a toast. On other platforms each page button runs exit first,
				// which closes every player and detaches the listeners, before starting the next
				// activity.
				if (mDssVersion.startsWith("3.0")) {
					Toast.makeText(getApplicationContext(), "暂不支持3.0平台的录像回放功能", 2000).show();
				} else {
					exit();
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), PlayBackActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		mMain = (ImageView) view.findViewById(R.id.main_btn);
		// The center button only closes the menu.
		mMain.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - btnWidth, height / 2 - btnWidth / 2));
		mMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMain.setVisibility(View.INVISIBLE);
				mMainMenuWindow.dismiss();
			}
		});
		ImageView localConfig = (ImageView) view.findViewById(R.id.localconfig);
		localConfig.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, 20, height / 2 - btnWidth / 2));
		localConfig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LocalConfigActivity.class);
				startActivity(intent);
				finish();
			}
		});
		ImageView help = (ImageView) view.findViewById(R.id.help);
		help.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - btnWidth, height - btnWidth - SURFACE_TEXT_HEIGHT));
		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				intent.putExtra("URL", "file:///android_asset/htmls/login.html");
				intent.setClass(getApplicationContext(), WebViewActivity.class);
				startActivity(intent);
				finish();
			}
		});
		ImageView localFile = (ImageView) view.findViewById(R.id.localfile);
		localFile.setLayoutParams(new AbsoluteLayout.LayoutParams(btnWidth, btnWidth, width - squareSide + 5, height - squareSide - 5));
		localFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LocalFileTabActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * 初始化底部功能菜单
	 */
	private void initFunctionMenu() {
		// The panel buttons act on the chosen window. Sound and talk exclude each other: turning
		// sound on ends an active talk, and starting a talk turns sound off.
		ImageView close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close(mCurrentChoseId);
			}
		});
		ImageView closeall = (ImageView) findViewById(R.id.close_all);
		closeall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeAll();
			}
		});
		ImageView snapshot = (ImageView) findViewById(R.id.snapshot);
		snapshot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				snapShot();
			}
		});
		ImageView record = (ImageView) findViewById(R.id.record);
		record.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				record(mCurrentChoseId);
			}
		});
		mSound = (ImageView) findViewById(R.id.soubd);
		mSound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSoundOn) {
					closeAudio(v);
				} else {
					if (mIsTalking) {
						stopTalk(mTalkingId);
					}
					openAudio(v);
				}
			}
		});
		mTalk = (ImageView) findViewById(R.id.talk);
		mTalk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onAudioTalk(v, mCurrentChoseId);
			}
		});
		ImageView list = (ImageView) findViewById(R.id.list);
		list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTabHost.setCurrentTab(0);
			}
		});
		ImageView mode = (ImageView) findViewById(R.id.mode);
		mode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Advances the layout one mode and leaves full screen.
				changeMode(true);
			}
		});
	}

	/**
	 * 初始化摇控控制按钮
	 */
	private void initCloud() {
		mCloudView = (CloudView) findViewById(R.id.cloud);
		mCloudView.setOnBtnClickListener(new CloudView.onBtnClickListener() {

			@Override
			public void onClick(final int item, final boolean isStop) {
				// On pad release, a stop is sent for the same item and mIsDown is cleared, which
				// ends the repeat thread below. Both hold the activity's lock, so no start of the
				// repeat thread can follow the stop.
				if (isStop) {
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
						synchronized (LivePreviewActivity.this) {
							cloudFunction((byte) item, 1, 0, 0, 1);
							mIsDown = false;
						}
					}
					return;
				}
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					if (mDssVersion.startsWith("3.0")) {
						if (!mIsDown) {
							cloudFunction((byte) item, 1, 0, 0, 0);
							mIsDown = true;
						}
					} else {
						// Non-3.0 platforms repeat the direction every 100 ms for as long as
						// mIsDown stays true, and each send checks the flag again under the lock.
						// When the release clears the flag, the loop ends and the flag is set back
						// to true, ready for the next press.
						new Thread() {
							public void run() {
								while (mIsDown) {
									synchronized (LivePreviewActivity.this) {
										if (mIsDown) {
											cloudFunction((byte) item, 1, 0, 0, 0);
										}
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								mIsDown = true;
							}
						}.start();
					}
				}
			}
		});
		// Each of these six buttons sends one operation and type through MyThread: zoom is
		// operation 1, point 2 and circle 3, with type 1 for in and 2 for out. Nothing is sent for
		// an empty window.
		mZoomin = (ImageView) findViewById(R.id.zoomin);
		mZoomin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					cloudFunction((byte) 4, 2, 1, 1, 0);
				}
			}
		});
		mZoomout = (ImageView) findViewById(R.id.zoomout);
		mZoomout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					cloudFunction((byte) 4, 2, 1, 2, 0);
				}
			}
		});
		mPointin = (ImageView) findViewById(R.id.pointin);
		mPointin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					cloudFunction((byte) 4, 2, 2, 1, 0);
				}
			}
		});
		mPointout = (ImageView) findViewById(R.id.pointout);
		mPointout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					cloudFunction((byte) 4, 2, 2, 2, 0);
				}
			}
		});
		mCirclein = (ImageView) findViewById(R.id.circlein);
		mCirclein.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					cloudFunction((byte) 4, 2, 3, 1, 0);
				}
			}
		});
		mCircleout = (ImageView) findViewById(R.id.circleout);
		mCircleout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					cloudFunction((byte) 4, 2, 3, 2, 0);
				}
			}
		});
		// Presets. The number stored in mDevice_num becomes channelno = num − 1, and cameraId is
		// "devId$channelno"; an entry ending in ",3" gives channelno 2. The query runs on its own
		// thread. A nonzero result only sets mErrorCode, and an empty list ends with no dialog.
		mPoint = (ImageView) findViewById(R.id.point);
		mPoint.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
					// 查询预置点
					String temp[] = mDevice_num[mCurrentChoseId].split(",");
					final String devId = temp[0];
					final int channelno = Integer.parseInt(temp[2]) - 1;
					final String cameraId = devId + "$" + channelno;
					new Thread(new Runnable() {
						@Override
						public void run() {
							final List<PointInfo> pointInfos = new ArrayList<PointInfo>();
							int nRet = DHClientManager.getCMSClientSingleInstance().queryPoint(channelno, cameraId, devId, pointInfos);
							if (nRet != 0) {
								switch (nRet) {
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
									default:
										mErrorCode = R.string.login_WAIT_TIMEOUT;
										break;
								}
							} else {
								if (pointInfos.size() == 0) {
									return;
								}
								final String[] presetNames = new String[pointInfos.size()];
								for (int i = 0; i < pointInfos.size(); i++) {
									presetNames[i] = pointInfos.get(i).getmName();
								}
								mHandler.post(new Runnable() {
									// index starts at 0, so confirming without picking applies the
									// first preset.
									int index;

									@Override
									public void run() {
										new AlertDialog.Builder(LivePreviewActivity.this).setTitle(R.string.please_select)
												.setSingleChoiceItems(presetNames, -1, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														index = which;
													}
												}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														final String presetName = pointInfos.get(index).getmName();
														final int presetCode = pointInfos.get(index).getmCode();
														new Thread(new Runnable() {
															@Override
															public void run() {
																DMSClient dmsClient = null;
																// 3.0 platforms get channelno + 1, the stored
																// number; other platforms get channelno.
																if (mDssVersion.startsWith("3.0")) {
																	dmsClient = DHClientManager.instance().getDMSClientByDeviecId3_0(devId);
																	if (dmsClient != null) {
																		dmsClient.prePoint(channelno + 1, 1, devId, presetName, presetCode);
																	}
																} else {
																	dmsClient = DHClientManager.instance().getDMSClientByDeviecId(devId);
																	if (dmsClient != null) {
																		dmsClient.prePoint(channelno, 1, devId, presetName, presetCode);
																	}
																}
															}
														}).start();
													}
												}).setNegativeButton(R.string.cancel, null).create().show();
									}
								});
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * changeType true comes from the mode button and clears full screen. Both paths advance one
	 * mode.
	 */
	private void changeMode(boolean changeType) {
		if (changeType) {
			mIsFullScreen = false;
		}
		switch (mWindowMode) {
			case Four:
				sixMode(true);
				mWindowMode = WindowMode.Six;
				break;
			case Six:
				normalMode(9, true);
				mWindowMode = WindowMode.Nine;
				break;
			case Nine:
				normalMode(16, true);
				mWindowMode = WindowMode.SixTeen;
				break;
			case SixTeen:
				normalMode(4, true);
				mWindowMode = WindowMode.Four;
			default:
				break;
		}

		// With changeType false, which comes from showListView, the flag is flipped and then each
		// branch flips it back. The full-screen state stays the same while its layout is reapplied
		// at the new wall size. Example: in full screen the flag becomes false, then the else
		// branch sets it true again and re-expands the chosen window.
		if (!changeType) {
			mIsFullScreen = !mIsFullScreen;
			int showCount = getShowWindowCount();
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
					if (i == mCurrentChoseId) {
						continue;
					} else {
						if (mSurfaceWindow[i].surfacePlayer != null) {
							mSurfaceWindow[i].surfacePlayer.enableRender(false);
						}
						mSurfaceWindow[i].remove();
					}
				}
				resertSurfaceViewSize(mCurrentChoseId);
			}
		}
	}

	/**
	 * Runs close on every window, empty ones included.
	 */
	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i);
		}
	}

	/**
	 * This does nothing for an empty window. Otherwise it ends talk and recording on the window
	 * before stopping the player, then resets its rights to allowed and, when it is the chosen
	 * window, re-enables the controls.
	 */
	private void close(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			if (mIsTalking) {
				if (mTalkingId == index) {
					stopTalk(mTalkingId);
				}
			}
			// stopRecord acts only while surfacePlayer is set, so it has to run before the
			// reference is cleared below.
			if (mSurfaceWindow[index].isRecording) {
				stopRecord(index);
			}

			mSurfaceWindow[index].surfacePlayer.stopSound();
			mSurfaceWindow[index].surfacePlayer.stop();
			mSurfaceWindow[index].surfacePlayer = null;
			mSurfaceWindow[index].canSnapshot = false;
			if (index == mCurrentChoseId) {
				mSurfaceWindow[index].choose();
			} else {
				mSurfaceWindow[index].unChoose();
			}
			mSurfaceWindow[index].surfaceIcon.setVisibility(View.VISIBLE);
			mSurfaceWindow[index].ptzrRight = new PTZRight(true, true);
			mSurfaceWindow[index].talkRight = true;
			if (index == mCurrentChoseId) {
				setCloudEnable(mSurfaceWindow[index].ptzrRight);
				setTalkEnable(true);
			}
		}
	}

	/**
	 * Hiding the list gives the wall the full screen; showing it takes LISTWIDTH back. The mode is
	 * moved one step back before changeMode(false) advances it again, so the mode stays the same
	 * but is rebuilt at the new size. Example: Nine steps back to Six, and changeMode brings it to
	 * Nine.
	 */
	private void showListView(View view) {
		if (mIsListShow) {
			mIsListShow = false;
			view.setBackgroundResource(R.drawable.legt_btn_out);
			mTabHost.setVisibility(View.GONE);
			if (mWindowScale == 1) {
				mPreviewParentWidth = mScreenWidth;
				mPreviewParentHeight = mScreenHeight;
			} else {
				if (getParams(mScreenWidth, mScreenHeight - SURFACE_TEXT_HEIGHT * 2)) {
					mPreviewParentWidth = mScreenWidth;
					mPreviewParentHeight = (int) (mPreviewParentWidth * mWindowScale + SURFACE_TEXT_HEIGHT * 2);
				} else {
					mPreviewParentWidth = (int) ((mScreenHeight - SURFACE_TEXT_HEIGHT * 2) / mWindowScale);
					mPreviewParentHeight = mScreenHeight;
				}
			}
			mScreenWallParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight));
			mScreenWallParentLayout.setTranslationX(0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPreviewParentWidth, mPreviewParentHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mScreenWallLayout.setLayoutParams(params);

			switch (mWindowMode) {
				case Four:
					mWindowMode = WindowMode.SixTeen;
					break;
				case Six:
					mWindowMode = WindowMode.Four;
					break;
				case Nine:
					mWindowMode = WindowMode.Six;
					break;
				case SixTeen:
					mWindowMode = WindowMode.Nine;
					break;
				default:
					break;
			}
			changeMode(false);
			RelativeLayout.LayoutParams listBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mListBtnView.setLayoutParams(listBtnParams);
			mListBtnView.setTranslationX(0);
		} else {
			mIsListShow = true;
			view.setBackgroundResource(R.drawable.legt_btn_in);
			mTabHost.setVisibility(View.VISIBLE);
			if (mWindowScale == 1) {
				mPreviewParentWidth = mScreenWidth - LISTWIDTH;
				mPreviewParentHeight = mScreenHeight;
			} else {
				if (getParams(mScreenWidth - LISTWIDTH, mScreenHeight - SURFACE_TEXT_HEIGHT * 2)) {
					mPreviewParentWidth = mScreenWidth - LISTWIDTH;
					mPreviewParentHeight = (int) (mPreviewParentWidth * mWindowScale + SURFACE_TEXT_HEIGHT * 2);
				} else {
					mPreviewParentWidth = (int) ((mScreenHeight - SURFACE_TEXT_HEIGHT * 2) / mWindowScale);
					mPreviewParentHeight = mScreenHeight;
				}
			}
			mScreenWallParentLayout.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth - LISTWIDTH, mScreenHeight));
			mScreenWallParentLayout.setTranslationX(LISTWIDTH);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPreviewParentWidth, mPreviewParentHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mScreenWallLayout.setLayoutParams(params);

			switch (mWindowMode) {
				case Four:
					mWindowMode = WindowMode.SixTeen;
					break;
				case Six:
					mWindowMode = WindowMode.Four;
					break;
				case Nine:
					mWindowMode = WindowMode.Six;
					break;
				case SixTeen:
					mWindowMode = WindowMode.Nine;
					break;
				default:
					break;
			}
			changeMode(false);
			RelativeLayout.LayoutParams listBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mListBtnView.setLayoutParams(listBtnParams);
			mListBtnView.setTranslationX(LISTWIDTH);
		}
	}

	/**
	 * Resets the count and starts a new hide thread only when none is referenced.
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
	 * Dropping the reference is enough: the thread's loop tests mHideThread == this and mIsShow,
	 * so it ends after its current sleep.
	 */
	private void stopThread() {
		mShowSecond = 0;
		mIsShow = false;
		if (mHideThread != null) {
			mHideThread = null;
		}
	}

	/**
	 * Toggles recording on a playing window; empty windows are ignored.
	 */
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

	/**
	 * True only when more than 30 MiB (31,457,280 bytes) are free. Example: 7,680 free blocks of
	 * 4,096 bytes is exactly 30 MiB and returns false.
	 */
	private boolean checkSDCard() {
		File path = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(path.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		long available = availableBlocks * blockSize;
		return available > 30 * 1024 * 1024;
	}

	/**
	 * A cover picture with the same timestamp name is taken first. Only if it succeeds do the
	 * blink timer, the record icon and the .dav recording start; the timer's first tick is at
	 * once, then every second.
	 */
	private void startRecord(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			if (mSurfaceWindow[index].canSnapshot) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(this, R.string.no_sdcard, 2000).show();
				} else {
					if (!checkSDCard()) {
						Toast.makeText(this, R.string.sdcard_full, 2000).show();
					} else {
						Date now = new Date();
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
						String strFilePath = "/sdcard/snapshot/video/" + df.format(now);
						String videoName = strFilePath + ".dav";
						
						String imageName = strFilePath + ".jpg";
						if (snapShot(imageName)) {
							mSurfaceWindow[index].cameraTimer = new Timer();
							mSurfaceWindow[index].cameraTimerTask = new FreshTimerTask(RECORDREFRESH, index);
							mSurfaceWindow[index].cameraTimer.scheduleAtFixedRate(mSurfaceWindow[index].cameraTimerTask, 0, 1000);
							mSurfaceWindow[index].SurfaceRecordView.setVisibility(View.VISIBLE);
							mSurfaceWindow[index].surfacePlayer.startRecord(videoName);
							mSurfaceWindow[index].isRecording = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels the blink timer, shows the first icon frame and resets the counter before the
	 * player's recording stops.
	 */
	private void stopRecord(int index) {
		if (mSurfaceWindow[index].surfacePlayer != null) {
			if (mSurfaceWindow[index].cameraTimerTask != null) {
				mSurfaceWindow[index].cameraTimerTask.cancel();
				mSurfaceWindow[index].cameraTimerTask = null;
			}
			if (mSurfaceWindow[index].cameraTimer != null) {
				mSurfaceWindow[index].cameraTimer.cancel();
				mSurfaceWindow[index].cameraTimer = null;
			}
			mSurfaceWindow[index].SurfaceRecordView.setImageResource(mRecordIcon[0]);
			if (mSurfaceWindow[index].surfacePlayer != null) {
				mSurfaceWindow[index].surfacePlayer.stopRecord();
			}
			mSurfaceWindow[index].isRecording = false;
			mSurfaceWindow[index].recordIndex = 0;
		}
	}

	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;

	/**
	 * A tap while talking stops the talk. A new talk needs a playing window and no request in
	 * flight, and sound is switched off before the request.
	 */
	private void onAudioTalk(View view, int index) {
		if (!mIsTalking) {
			if (mCanTalkClick) {
				mCanTalkClick = false;
				if (mSurfaceWindow[index].surfacePlayer != null) {
					closeAudio(mSound);
					startTalk(mSurfaceWindow[index].deviceId, index);
				} else {
					mCanTalkClick = true;
				}
			}
		} else {
			stopTalk(mTalkingId);
		}
	}

	/**
	 * Shows a modal progress dialog and requests a talk session on a worker thread; error codes
	 * map to messages shown in a dialog. Audio type 1, 2 or 4 is used as is. Types 0 and 101 are
	 * accepted and sent as type 1, and 101 also marks the talker with setIsHk. Any other type ends
	 * the session with a toast.
	 */
	private void startTalk(final String cameraId, final int index) {
		mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				final int[] urlSessionID = new int[1];
				final int[] autioParam = new int[3];
				StringBuffer urlTmp = new StringBuffer();
				int nRet = DHClientManager.getCMSClientSingleInstance()
						.startTalk(cameraId, 2, 1, 0, urlTmp, urlSessionID, autioParam);
				if (nRet != 0) {
					switch (nRet) {
						case 432:
							mTalkErrorCode = R.string.url_NO_DEVICE;
							break;
						case 427:
							mTalkErrorCode = R.string.url_SESSION_EXIST;
							break;
						case 549:
							mTalkErrorCode = R.string.url_INVALID_CAMERA_ID;
							break;
						default:
							mTalkErrorCode = R.string.login_WAIT_TIMEOUT;
							break;
					}
					if (!LivePreviewActivity.this.isFinishing()) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(LivePreviewActivity.this).setMessage(mTalkErrorCode).setPositiveButton(R.string.confirm, null).show();
							}
						});
						mCanTalkClick = true;
						return;
					}
				} else {
					mTalkingSession = urlSessionID[0];
					mTalkingCameraId = cameraId;
					int autiotype = autioParam[2];
					boolean bSupport = false;
					switch (autiotype) {
						case 1:
						case 2:
						case 4:
							bSupport = true;
							break;
						case 0:
						case 101:
							bSupport = true;
							autioParam[2] = 1;
							break;
						default:
							break;
					}
					if (bSupport == false) {
						DHClientManager.getCMSClientSingleInstance().stopTalk(mTalkingCameraId, mTalkingSession);
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mCanTalkClick = true;
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.talk_format_not_support, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
					mTalker = DHClientManager.getCMSClientSingleInstance().creatTalker(urlTmp.toString(), mTalkingCameraId, urlSessionID[0], autioParam[0], autioParam[1],
							autioParam[2]);
					if (autiotype == 101) {
						mTalker.setIsHk(true);
					}
					// A negative start result releases the talker through stopTalk and shows
					// talk_faild.
					if (mTalker.startTalk() < 0) {
						stopTalk(index);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LivePreviewActivity.this, getString(R.string.talk_faild), 2000).show();
							}
						});
					} else {
						// mTalkingId is set here, but mIsTalking only when the posted task runs on
						// the UI thread.
						mTalkingId = index;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mTalk.setImageResource(R.drawable.talk_on_select);
								mSurfaceWindow[index].surfaceCallView.setVisibility(View.VISIBLE);
								mIsTalking = true;
							}
						});
						// The calling icon blinks once a second through CALLINGREFRESH.
						mTalkTimer = new Timer();
						mTalkTimerTask = new FreshTimerTask(CALLINGREFRESH, index);
						mTalkTimer.scheduleAtFixedRate(mTalkTimerTask, 0, 1000);
					}
				}
				mProgressDialog.dismiss();
				mCanTalkClick = true;
			}
		}.start();
	}

	/**
	 * Does nothing unless a talker exists. The icon reset is posted to the UI thread because this
	 * also runs from worker threads such as getUrl's. The timers and the talker stop on the
	 * calling thread.
	 */
	private void stopTalk(final int index) {
		if (mTalkingCameraId != null && mTalker != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSurfaceWindow[index].surfaceCallView.setImageResource(mCallingIcon[0]);
					mTalk.setImageResource(R.drawable.talk_select);
				}
			});
			if (mTalkTimerTask != null) {
				mTalkTimerTask.cancel();
				mTalkTimerTask = null;
			}
			if (mTalkTimer != null) {
				mTalkTimer.cancel();
				mTalkTimer = null;
			}
			mTalker.stopTalk();
			mTalker = null;
			mIsTalking = false;
			mTalkingId = -1;
		}
	}

	/**
	 * Silences every player and shows the off icon.
	 */
	private void closeAudio(View view) {
		if (mSound == null) {
			mSound = (ImageView) view;
		}
		mSound.setImageResource(R.drawable.sound_select);
		mSoundOn = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i].surfacePlayer != null) {
				mSurfaceWindow[i].surfacePlayer.stopSound();
			}
		}
	}

	/**
	 * Only the chosen window plays; the others stay silent, since each selection change silences
	 * them.
	 */
	private void openAudio(View view) {
		if (mSound == null) {
			mSound = (ImageView) view;
		}
		mSound.setImageResource(R.drawable.sound_select_on);
		mSoundOn = true;
		if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
			mSurfaceWindow[mCurrentChoseId].surfacePlayer.playSound();
		}
	}

	/**
	 * Shows one arrow popup for 500 ms, replacing any still on screen. Positions are screen
	 * coordinates taken from the wall's location. Edge arrows use the fling_up bitmap width as the
	 * icon size, and zoom icons center on the wall using half the flingin width. Example: the
	 * right arrow sits at wall left + wall width − icon width, its middle at the wall's vertical
	 * middle.
	 */
	private void showFlingIcon(int direction) {
		ImageView flingView = new ImageView(this);
		flingView.setAdjustViewBounds(true);
		flingView.setScaleType(ImageView.ScaleType.CENTER);
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		mPopupWindow = new PopupWindow(flingView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		int[] location = new int[2];
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fling_up);
		int imageWidth = bitmap.getWidth();
		int halfImageWidth = bitmap.getWidth() / 2;
		int halfCenterImgWidth = BitmapFactory.decodeResource(getResources(), R.drawable.flingin).getWidth() / 2;
		mScreenWallLayout.getLocationOnScreen(location);
		flingView.getMeasuredWidth();
		switch (direction) {
			case 1:// 上
				flingView.setImageResource(R.drawable.fling_up);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, mScreenWallLayout.getWidth() / 2 + location[0], location[1]);
				break;
			case 2:// 下
				flingView.setImageResource(R.drawable.fling_down);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, mScreenWallLayout.getWidth() / 2 + location[0], location[1]
						+ mScreenWallLayout.getHeight() - imageWidth);
				break;
			case 3:// 左
				flingView.setImageResource(R.drawable.fling_left);
				mPopupWindow
						.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, location[0], mScreenWallLayout.getHeight() / 2 + location[1] - halfImageWidth);
				break;
			case 4:// 右
				flingView.setImageResource(R.drawable.fling_right);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, mScreenWallLayout.getWidth() + location[0] - imageWidth,
						mScreenWallLayout.getHeight() / 2 + location[1] - halfImageWidth);
				break;
			case 5: // leftup
				flingView.setImageResource(R.drawable.fling_leftup);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, location[0], location[1]);
				break;
			case 6: // leftdown
				flingView.setImageResource(R.drawable.fling_leftdoen);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, location[0], mScreenWallLayout.getHeight() + location[1] - imageWidth);
				break;
			case 7: // rightup
				flingView.setImageResource(R.drawable.fling_rightup);
				mPopupWindow
						.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, location[0] + mScreenWallLayout.getWidth() - imageWidth, location[1]);
				break;
			case 8: // rightdown
				flingView.setImageResource(R.drawable.fling_rightdown);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, location[0] + mScreenWallLayout.getWidth() - imageWidth, location[1]
						+ mScreenWallLayout.getHeight() - imageWidth);
				break;
			case 9: // 缩小
				flingView.setImageResource(R.drawable.flingin);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, mScreenWallLayout.getWidth() / 2 + location[0] - halfCenterImgWidth,
						mScreenWallLayout.getHeight() / 2 + location[1] - halfCenterImgWidth);
				break;
			case 10: // 放大
				flingView.setImageResource(R.drawable.flingout);
				mPopupWindow.showAtLocation(mScreenWallLayout, Gravity.TOP | Gravity.LEFT, mScreenWallLayout.getWidth() / 2 + location[0] - halfCenterImgWidth,
						mScreenWallLayout.getHeight() / 2 + location[1] - halfCenterImgWidth);
				break;
			default:
				break;

		}
		// It reads mPopupWindow when it runs, so it closes whatever popup is current then.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
			}
		}, 500);
	}

	/**
	 * Moves a window's back and frame views to the slot rectangle. A null slot leaves the window
	 * unchanged and returns false, and the swap loop then skips the exchange.
	 */
	private boolean channgeLayout(SurfaceWindow window, WindowParam param) {
		if (param == null) {
			Log.d("aa", "channel Exception");
			return false;
		}
		RelativeLayout layout = window.SurfaceBack;
		int x = param.start.x;
		int y = param.start.y;
		int width = param.end.x - param.start.x;
		int height = param.end.y - param.start.y;
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		window.SurfaceFrame.setLayoutParams(params);
		return true;
	}

	/**
	 * Windows in the current mode; only they take part in hit tests and full-screen toggling.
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
		}
		return showWindowCount;
	}

	/**
	 * True when width is the limit, that is, width × scale fits in the height. Example: 980 ×
	 * 0.5625 = 551.25 ≤ 760 gives true; with a 700 px height and scale 0.75, 980 × 0.75 = 735 >
	 * 700 gives false.
	 */
	private boolean getParams(int tvWallWidth, int tvWallHeight) {
		if (tvWallWidth * mWindowScale <= tvWallHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Slot the dragged window takes on UP. It is set on DOWN, handed around during MOVE and null
	 * between drags.
	 */
	private WindowParam mFreeSlot = null;

	/**
	 * 控制按钮自动隐藏线程
	 */
	private class HideControlThread extends Thread {
		/**
		 * Counts idle seconds. When the count reaches exactly 5, the side buttons fade out and the
		 * menu closes but is kept. The count then goes past 5, so this happens once per idle
		 * period, and the hide animation's end stops the thread.
		 */
		@Override
		public void run() {
			// A thread that stopThread dropped ends, also when a new one started meanwhile.
			while (mIsShow && mHideThread == this) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mMainBtnView.setVisibility(View.GONE);
							mMainBtnView.startAnimation(mHideAnimation);
							mListBtnView.setVisibility(View.GONE);
							mListBtnView.setAnimation(mHideAnimation);
							dismiss(false);
						}
					});
				}
			}
		}
	}

	/**
	 * Turns timer ticks into icon changes. The recording blink uses each window's own counter; the
	 * talk blink uses one shared counter, time.
	 */
	private Handler mHandler = new Handler() {
		int time = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RECORDREFRESH:
					int recordIndex = 0;
					int index = msg.getData().getInt("index");
					if (mSurfaceWindow[index].surfacePlayer != null) {
						recordIndex = mSurfaceWindow[index].recordIndex++;
					}
					// Example: ticks give recordIndex 0, 1, 2, so frames 0, 1, 0. A tick after the
					// player is gone shows frame 0.
					mSurfaceWindow[index].SurfaceRecordView.setImageResource(mRecordIcon[recordIndex % 2]);
					break;
				case CALLINGREFRESH:
					time = time + 1;
					int callingIndex = msg.getData().getInt("index");
					mSurfaceWindow[callingIndex].surfaceCallView.setImageResource(mCallingIcon[time % 2]);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	private int mTalkErrorCode;

	/**
	 * Closes the menu popup if it is showing; true also drops it so the next open rebuilds it.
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

	/**
	 * Runs on the Timer's thread and only sends a message, so the icon change happens on the
	 * handler's thread.
	 */
	public class FreshTimerTask extends TimerTask {
		private int mWhat;
		private int mIndex;

		public FreshTimerTask(int what, int index) {
			this.mWhat = what;
			this.mIndex = index;
		}

		@Override
		public void run() {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = mWhat;
			b.putInt("index", mIndex);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * A breadcrumb. level -1 rebuilds the top: every node without a parent, which is the
	 * departments and the favourites root. Otherwise it lists the children of parentId that have
	 * children, and moves mParentId to parentId's own parent. The clicked crumb and all crumbs
	 * after it are then removed.
	 */
	public class BackClick implements OnClickListener {
		private int level;
		private String parentId;

		public BackClick(int level, String parentId) {
			this.level = level;
			this.parentId = parentId;
		}

		@Override
		public void onClick(View v) {
			int nLevel = level + 1;
			if (level == -1) {
				// 判断级别 如果级别为全局返回就全部展开
				mDeportmentsList.clear();
				mCatalogLayout.setVisibility(View.GONE);
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();
					if (p == null) {
						deviceElement.setLevel(nLevel);
						deviceElement.setExpanded(false);
						mDeportmentsList.add(0, deviceElement);
					}
				}
				mTreeViewAdapter.notifyDataSetChanged();
			} else {
				// Only the first node whose id equals parentId sets mParentId.
				boolean bIsfirst = true;
				mDeportmentsList.clear();
				for (int i = mDevicesList.size() - 1; i >= 0; i--) {
					boolean bHasChild;
					ListElement deviceElement = mDevicesList.get(i);
					String p = deviceElement.getParent();
					bHasChild = deviceElement.isMhasChild();
					if (p != null && p.equals(parentId) && bHasChild) {
						deviceElement.setLevel(nLevel);
						deviceElement.setExpanded(false);
						mDeportmentsList.add(0, deviceElement);
					}
					if (deviceElement.getId().equals(parentId) && bIsfirst) {
						bIsfirst = false;
						mParentId = deviceElement.getParent(); // 设置父节点ID
					}
				}
				mTreeViewAdapter.notifyDataSetChanged();
			}
			// Crumbs are removed from the clicked one to the end: clicking the second of four
			// removes the second, third and fourth.
			boolean remove = false;
			int len = mCatalogLayout.getChildCount();
			List<View> childs = new ArrayList<View>();
			for (int i = 0; i < len; i++) {
				if (remove) {
					childs.add(mCatalogLayout.getChildAt(i));
				}
				if (mCatalogLayout.getChildAt(i) == v) {
					remove = true;
					childs.add(v);
				}
			}
			len = childs.size();
			for (int i = 0; i < len; i++) {
				mCatalogLayout.removeView(childs.get(i));
			}
		}
	}

	/**
	 * 销毁窗口、内存回收
	 */
	@Override
	protected void onDestroy() {
		// Stops the hide thread and drops views and lists. It removes every pending handler
		// callback and message, so nothing posted earlier runs against the cleared fields.
		stopThread();
		mTabHost.setOnFocusChangeListener(null);
		mTabHost.clearAllTabs();
		mTabHost.setVisibility(View.GONE);
		mTabHost = null;
		mCloudView.setVisibility(View.GONE);
		mCloudView = null;
		mScreenWallParentLayout = null;
		mScreenWallLayout = null;
		mSurfaceWindow = null;
		mDeviceListView = null;
		mMainBtn = null;
		mListBtn = null;
		mSound = null;
		mTalk = null;
		mZoomin = null;
		mZoomout = null;
		mPointin = null;
		mPointout = null;
		mCirclein = null;
		mCircleout = null;
		mPoint = null;
		mCurrentMoveView = null;
		mPopupWindow = null;
		mMainMenuWindow = null;
		mMainBtnView = null;
		mListBtnView = null;
		mStreamWindow = null;
		mMain = null;

		mCatalogLayout = null;
		mTreeViewAdapter = null;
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
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * This detaches both listeners, closes the dialogs and players, releases the render views and
	 * finishes. It runs before another activity starts (which registers itself) and from the
	 * disconnect dialog.
	 */
	private void exit() {
		DHClientManager.instance().setDMSListeners(null);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		dismiss(true);
		closeAll();
		mMusicCapture.clear();
		// The render views are uninitialized after closeAll has stopped the players.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mSurfaceWindow[i] != null) {
				mSurfaceWindow[i].ptzrRight = null;
				mSurfaceWindow[i].WindowParam = null;
				((IPlayView) mSurfaceWindow[i].SurfaceView).uninit();
			}
		}
		System.gc();
		finish();
	}

	private void logOut() {
		mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait), getString(R.string.disConnect));
		mProgressDialog.setCancelable(false);
		// Both listeners are detached and device status is cleared before the logout runs on the
		// worker thread.
		DHClientManager.instance().setDMSListeners(null);
		DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
		DeviceStatus.clear();
		// Closing runs on the UI thread while this thread uninitializes the views, logs out and
		// finishes.
		new Thread() {
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeAll();
					}
				});
				mMusicCapture.clear();
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (mSurfaceWindow[i] != null) {
						mSurfaceWindow[i].ptzrRight = null;
						mSurfaceWindow[i].WindowParam = null;
						((IPlayView) mSurfaceWindow[i].SurfaceView).uninit();
					}
				}
				DHClientManager.getCMSClientSingleInstance().logout();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				finish();
				System.gc();
			}
		}.start();
	}

	/**
	 * 按键监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press warns. The second stops the talk, closes the players and logs
			// out, once.
			if (!mIsLogout) {
				Toast.makeText(this, getString(R.string.conform_again), 2000).show();
				mIsLogout = true;
			} else {
				if (mCanClick) {
					mCanClick = false;
					stopTalk(mTalkingId);
					closeAll();
					logOut();
				}
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 获取播放通道的连接
	 * 
	 * @param deviceId
	 * @param num
	 * @param channelId
	 * @param streamType
	 * @param ptzRight
	 * @param talkRight
	 */
	private void getUrl(final String deviceId, final int num, final String channelId, final int streamType, final PTZRight ptzRight, final boolean talkRight) {
		// Shows a modal dialog and requests the URL on a worker thread; error codes map to
		// messages shown in a dialog. The target window is mCurrentChoseId as read while the
		// thread works, not at the call.
		mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		final StringBuffer urlTmp = new StringBuffer();
		new Thread() {
			@Override
			public void run() {
				final int[] urlSessionID = new int[1];
				int nRet = DHClientManager.getCMSClientSingleInstance()
						.getVideoURL(deviceId, num, (byte) 3, streamType, urlTmp, urlSessionID);
				if (nRet != 0) {
					switch (nRet) {
						case 432:
							mErrorCode = R.string.url_NO_DEVICE;
							break;
						case 433:
							mErrorCode = R.string.url_SESSION_EXIST;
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
						case 528:
							mErrorCode = R.string.url_SYSTEM_BUSY;
							break;
						default:
							mErrorCode = R.string.login_WAIT_TIMEOUT;
							break;
					}
					if (!LivePreviewActivity.this.isFinishing()) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(LivePreviewActivity.this).setMessage(mErrorCode).setPositiveButton(R.string.confirm, null).show();
							}
						});
						return;
					}
				} else {
					// On an occupied window, its talk and recording are ended first and its player
					// stops, so the new player takes over the same SurfaceView.
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
						if (mIsTalking) {
							if (mTalkingId == mCurrentChoseId) {
								stopTalk(mTalkingId);
							}
						}
						if (mSurfaceWindow[mCurrentChoseId].isRecording) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									stopRecord(mCurrentChoseId);
								}
							});
						}
						int playFlag = mSurfaceWindow[mCurrentChoseId].surfacePlayer.stop();
						if (playFlag == -1) {
							mSurfaceWindow[mCurrentChoseId].surfacePlayer = null;
						}
						mSurfaceWindow[mCurrentChoseId].canSnapshot = false;
					}
					mSurfaceWindow[mCurrentChoseId].surfacePlayer = DHClientManager.getCMSClientSingleInstance()
							.createPlayer(urlTmp.toString(), mSurfaceWindow[mCurrentChoseId].SurfaceView, urlSessionID[0], false);
					// The window index is the listener id, so playStateChange and
					// onResolutionChange get it back as flg.
					mSurfaceWindow[mCurrentChoseId].surfacePlayer.setPalyerListener(mCurrentChoseId, LivePreviewActivity.this);
					int playFlag = mSurfaceWindow[mCurrentChoseId].surfacePlayer.play();
					// A failed play releases the URL session and leaves the window empty, with a
					// dialog.
					if (playFlag < 0) {
						DHClientManager.getCMSClientSingleInstance().stopURLRequest(urlSessionID[0], "0");
						mSurfaceWindow[mCurrentChoseId].surfacePlayer = null;
						if (!LivePreviewActivity.this.isFinishing()) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(LivePreviewActivity.this).setMessage(getString(R.string.openChannelFailed))
											.setPositiveButton(R.string.confirm, null).show();
								}
							});
							return;
						}
					}
				}
				// On success the window's background and idle icon are cleared, and the buttons
				// follow the new channel's rights.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSurfaceWindow[mCurrentChoseId].SurfaceView.setBackgroundResource(0);
						mSurfaceWindow[mCurrentChoseId].surfaceIcon.setVisibility(View.GONE);
						setCloudEnable(ptzRight);
						setTalkEnable(talkRight);
					}
				});
				mSurfaceWindow[mCurrentChoseId].deviceId = deviceId;
				mSurfaceWindow[mCurrentChoseId].ptzrRight = ptzRight;
				mSurfaceWindow[mCurrentChoseId].talkRight = talkRight;
				// Stored as "deviceId,channelId,num" for cloudFunction and the preset button,
				// which split it by commas.
				mDevice_num[mCurrentChoseId] = deviceId + "," + channelId + "," + num;
				// When sound is on, it moves to the new window.
				if (mSoundOn) {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mSurfaceWindow[i].surfacePlayer != null) {
							mSurfaceWindow[i].surfacePlayer.stopSound();
						}
					}
					if (mSurfaceWindow[mCurrentChoseId].surfacePlayer != null) {
						mSurfaceWindow[mCurrentChoseId].surfacePlayer.playSound();
					}
				}
				mProgressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Walks the department tree depth first, adding departments, devices and channels to
	 * mDevicesList (and top rows to mDeportmentsList), each once by id. Devices with at least one
	 * channel sit one level below their department, and channels two levels. A device's status
	 * comes from DeviceStatus, default 2. Channel rights come from comma lists of 1-based channel
	 * numbers, matched against each channel's position.
	 */
	private void getChannelByDepart(DHCFLGetFileResponse.Department rootD, int level, String parentID) {
		Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
		int len = devices.size();
		// Tree type 1 shows departments flat. Only departments that hasCodeDevice accepts get a
		// row, always at level 0, with no parent and visible at once. Other types nest departments
		// under parentID and show only the root.
		if (mTreeType == 1) {
			if (len > 0) {
				if (hasCodeDevice(devices) == true) {
					// Resetting level to 0 makes this department's devices level 1 and its
					// channels level 2, however deep it is nested; its subdepartments then start
					// from level 1.
					level = 0;
					if (!mDepTempMap.containsKey(rootD.getId())) {
						ListElement deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null, level, false, 1, -1, -1);
						mDeportmentsList.add(deparment);
						mDevicesList.add(deparment);
						mDepTempMap.put(rootD.getId(), 1);
					}
				}
			}
		} else {
			if (!mDepTempMap.containsKey(rootD.getId())) {
				ListElement deparment;
				if (level == 0) {
					deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null, level, false, 1, -1, -1);
					mDeportmentsList.add(deparment);
				} else {
					deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, parentID, level, false, 1, -1, -1);
				}
				mDevicesList.add(deparment);
				mDepTempMap.put(rootD.getId(), 1);
			}
		}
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
			// Status starts at 2 and takes the stored value when DeviceStatus knows the device;
			// the map is read under its own lock.
			int status = 2;
			synchronized (DeviceStatus.getInstance().devicesStatus) {
				HashMap<String, Integer> devicesStatus = DeviceStatus.getInstance().devicesStatus;
				if (devicesStatus.containsKey(device.getId())) {
					int state = devicesStatus.get(device.getId());
					if (status != state) {
						status = state;
					}
				}
			}
			if (!mDevTempMap.containsKey(device.getId())) {
				if (device.getChannelCount() != 0) {
					ListElement deviceEle = new ListElement(device.getId(), null, device.getTitle(), true, true, rootD.getId(), level + 1, false, status, device.getTypeid(),
							device.getAssistStream());
					mDevicesList.add(deviceEle);
					mDevTempMap.put(device.getId(), 1);
				}
			}
			String rights[];
			String liveRight = device.getLiveright();
			Map<Integer, Integer> liveRightMap = new HashMap<Integer, Integer>();
			if (liveRight != null) {
				rights = liveRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					// Example: a live-right list "1,3" marks positions 0 and 2, so the first and
					// third channels in the device's list get the live right.
					int channelIndex = Integer.valueOf(rights[j]).intValue() - 1;
					liveRightMap.put(channelIndex, 1);
				}
			}

			String ptzRight = device.getPtzright();
			Map<Integer, Integer> ptzRightMap = new HashMap<Integer, Integer>();
			if (ptzRight != null) {
				rights = ptzRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					int channelIndex = Integer.valueOf(rights[j]).intValue() - 1;
					ptzRightMap.put(channelIndex, 1);
				}
			}

			String ptzHeightRight = device.getPtzHeighRight();
			Map<Integer, Integer> ptzHeightRightMap = new HashMap<Integer, Integer>();
			if (ptzHeightRight != null) {
				rights = ptzHeightRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					int channelIndex = Integer.valueOf(rights[j]).intValue() - 1;
					ptzHeightRightMap.put(channelIndex, 1);
				}
			}

			String talkRight = device.getTalkRight();
			Map<Integer, Integer> talkRightMap = new HashMap<Integer, Integer>();
			// A talk right of "ok" grants talk on every channel and is not parsed as a list.
			if (talkRight != null && !"ok".equals(talkRight)) {
				rights = talkRight.split(",");
				for (int j = 0; j < rights.length; j++) {
					int channelIndex = Integer.valueOf(rights[j]).intValue() - 1;
					talkRightMap.put(channelIndex, 1);
				}
			}

			for (int j = 0; j < clen; j++) {
				DHCFLGetFileResponse.Channel channel = channels.get(j);
				if (!mCTempMap.containsKey(channel.getId())) {
					ListElement channelEle = new ListElement(channel.getId(), channel.getNum(), channel.getTitle(), true, false, device.getId(), level + 2, false, 1, -1,
							device.getAssistStream());
					if (liveRightMap.containsKey(j)) {
						channelEle.setLiveRight(true);
					} else {
						channelEle.setLiveRight(false);
					}
					if (ptzRightMap.containsKey(j)) {
						channelEle.setPtzRight(true);
					} else {
						channelEle.setPtzRight(false);
					}
					if (ptzHeightRightMap.containsKey(j)) {
						channelEle.setPtzHeightRight(true);
					} else {
						channelEle.setPtzHeightRight(false);
					}
					if ("ok".equals(talkRight)) {
						channelEle.setTalkRight(true);
					} else {
						if (talkRightMap.containsKey(j)) {
							channelEle.setTalkRight(true);
						} else {
							channelEle.setTalkRight(false);
						}
					}
					mDevicesList.add(channelEle);
					mCTempMap.put(channel.getId(), 1);
				}
			}
		}
	}

	/**
	 * Platforms whose version starts with "2.2" accept every department. Others need at least one
	 * device whose type id is in [DEVICE_BASE, DECODER_BASE), so an empty device stack returns
	 * false there.
	 */
	private boolean hasCodeDevice(Stack<DHCFLGetFileResponse.Device> devices) {
		if (!mDssVersion.startsWith("2.2")) {
			// 非2.2平台只在有编码设备时返回true
			for (DHCFLGetFileResponse.Device d : devices) {
				int type = d.getTypeid();
				if (type >= DEVICE_BASE && type < DECODER_BASE) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * In full screen the chosen window covers the whole wall from (0,0); otherwise it goes back to
	 * its slot rectangle. Callers set mIsFullScreen first, since that decides which size applies.
	 */
	private void resertSurfaceViewSize(int index) {
		RelativeLayout layout = mSurfaceWindow[index].SurfaceBack;
		WindowParam param = mSurfaceWindow[index].WindowParam;
		int x = param.start.x, y = param.start.y;
		int width = param.end.x - param.start.x;
		int height = param.end.y - param.start.y;
		if (mIsFullScreen && index == mCurrentChoseId) {
			x = 0;
			y = 0;
			height = mPreviewParentHeight;
			width = mPreviewParentWidth;
		}
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		mSurfaceWindow[index].SurfaceFrame.setLayoutParams(params);
	}

	/**
	 * The remaining listener callbacks take no action; onPlayPos returns 0.
	 */
	@Override
	public void deviceGPS(String deviceID, long longitude, long latitude) {
	}

	@Override
	public void pictureData(String deviceId, int channel, ByteBuffer data) {
	}

	@Override
	public int onPlayPos(int flg, PlayPosInfo info) {
		return 0;
	}

	@Override
	public void onPlaybackFinish(int flg) {
	}

	@Override
	public void funMessage(int subFunID, String msg1, String msg2, String msg3, String msg4) {

	}

	/**
	 * A full card during recording stops that window's recording on the UI thread, with a toast.
	 */
	@Override
	public void onPlayEvent(final int flg, PlayEvent event) {
		if (event.SDCardFull) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopRecord(flg);
					Toast.makeText(LivePreviewActivity.this, R.string.sdcard_full, 2000).show();
				}
			});
		}
	}

	@Override
	public void funShareVideo(List<DHCFLFunShareVideoResponse.ShareVideo> videos) {

	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView view, int nParam) {
	}
}
