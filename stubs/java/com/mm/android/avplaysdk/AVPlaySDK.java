// Stand-in for the native video SDK (decode and render): it reads the frame stream of StreamFrame from
// inputData or a file, paces it, reports size, position and end of data; it decodes nothing and only fills the view.
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.render.BasicSurfaceView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AVPlaySDK {
	private static final int[] SPEEDS = { -4, -2, 0, 2, 4 };
	private static final int[] INTERVALS = { 160, 80, 40, 20, 10 }; // ms per frame at each speed

	/**
	 * A stream fed by inputData. nBufferSize: frames held at most; nStreamMode 0: live, frames are shown as
	 * they come; 1: playback, frames are paced by the speed. head and bFlag are not used by the stand-in.
	 */
	public static IPlayHandle openStream(byte[] head, int nBufferSize, int nStreamMode, boolean bFlag,
			IInputDataListener listener) {
		return new Handle(false, nStreamMode != 0, nBufferSize, listener);
	}

	/** A frame-stream file, read whole; its end is reported to listener. Null if it cannot be read. */
	public static IPlayHandle openFile(String fileName, IInputDataListener listener) {
		Handle s = new Handle(true, true, 0, listener);
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(fileName));
			StreamFrame f;
			while ((f = StreamFrame.read(in)) != null) {
				s.mFrames.add(f);
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		if (!s.mFrames.isEmpty()) {
			s.mStart = s.mFrames.get(0).time;
			s.mEnd = s.mFrames.get(s.mFrames.size() - 1).time;
		}
		return s;
	}

	/** Starts the play thread, which draws on view (a BasicGLSurfaceView too) and reports to listener. */
	public static boolean play(IPlayHandle h, BasicSurfaceView view, IPlayListener listener) {
		Handle s = (Handle) h;
		if (s == null || view == null || listener == null || s.mListener != null) {
			return false;
		}
		s.mView = view;
		s.mListener = listener;
		new Thread(s, "AVPlaySDK").start();
		return true;
	}

	/** Takes stream bytes (len 0: end of data); false when the buffer is full and the bytes are dropped. */
	public static boolean inputData(IPlayHandle h, byte[] data, int off, int len) {
		Handle s = (Handle) h;
		if (s == null) {
			return false;
		}
		boolean lost = false, writeFailed = false;
		synchronized (s) {
			if (len == 0) {
				if (s.mPos == s.mFrames.size()) {
					s.mNotify = 0;
				}
			} else if (s.mFrames.size() - s.mPos >= s.mBufferSize) {
				s.mRefused = lost = true;
				s.mParser = new StreamFrame.Parser(); // resynchronise after the gap
			} else {
				for (StreamFrame f : s.mParser.feed(data, off, len)) {
					s.mFrames.add(f);
					s.mEnd = f.time;
					writeFailed |= !s.record(f);
				}
			}
			s.notifyAll();
		}
		if (lost && s.mListener != null) {
			s.mListener.onLostFrame(s);
		}
		if (writeFailed && s.mListener != null) {
			PlayEvent event = new PlayEvent();
			event.SDCardFull = true;
			s.mListener.onPlayStatus(event);
		}
		return !lost;
	}

	public static void pause(IPlayHandle h, boolean bPause) {
		Handle s = (Handle) h;
		if (s != null) {
			synchronized (s) {
				s.mPaused = bPause;
				s.notifyAll();
			}
		}
	}

	/** One step faster (nStep > 0) or slower (nStep < 0); false past 4x or 1/4x. */
	public static boolean setPlaySpeed(IPlayHandle h, int nStep) {
		Handle s = (Handle) h;
		if (s == null) {
			return false;
		}
		synchronized (s) {
			int speed = s.mSpeed + Integer.signum(nStep);
			if (speed < 0 || speed >= SPEEDS.length) {
				return false;
			}
			s.mSpeed = speed;
			return true;
		}
	}

	/** -4, -2, 0, 2, 4 for 1/4x, 1/2x, normal, 2x, 4x. */
	public static int getPlaySpeed(IPlayHandle h) {
		Handle s = (Handle) h;
		return s == null ? 0 : SPEEDS[s.mSpeed];
	}

	public static void setPlayOneFrameMode(IPlayHandle h, boolean bOneFrame) {
		Handle s = (Handle) h;
		if (s != null) {
			synchronized (s) {
				s.mOneFrame = bOneFrame;
				if (!bOneFrame) {
					s.mSteps = 0;
				}
				s.notifyAll();
			}
		}
	}

	/** In one-frame mode, plays the next frame (a step asked for just before the mode is set counts too). */
	public static void playOneFrame(IPlayHandle h) {
		Handle s = (Handle) h;
		if (s != null) {
			synchronized (s) {
				s.mSteps++;
				s.notifyAll();
			}
		}
	}

	/** A file goes on from its last I-frame at or before nTime (epoch s); a stream drops what it holds. */
	public static boolean setPlayPos(IPlayHandle h, int nTime) {
		Handle s = (Handle) h;
		if (s == null) {
			return false;
		}
		synchronized (s) {
			if (s.mFile) {
				int pos = -1;
				for (int i = 0; i < s.mFrames.size(); i++) {
					StreamFrame f = s.mFrames.get(i);
					if (f.type == StreamFrame.TYPE_I && (pos < 0 || f.time <= (nTime & 0xFFFFFFFFL))) {
						pos = i;
					}
				}
				s.mPos = Math.max(pos, 0);
			} else {
				s.mFrames.clear();
				s.mParser = new StreamFrame.Parser();
			}
			s.mNext = 0;
			s.notifyAll();
		}
		return true;
	}

	public static void stop(IPlayHandle h) {
		Handle s = (Handle) h;
		if (s != null) {
			synchronized (s) {
				s.mStopped = true;
				s.notifyAll();
			}
			stopRecord(h);
		}
	}

	public static void closeStream(IPlayHandle h) {
		stop(h);
	}

	/** Writes each frame received from now on to fileName. */
	public static boolean startRecord(IPlayHandle h, String fileName) {
		Handle s = (Handle) h;
		if (s == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			synchronized (s) {
				s.mRecord = out;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void stopRecord(IPlayHandle h) {
		Handle s = (Handle) h;
		if (s != null) {
			synchronized (s) {
				s.record(null);
			}
		}
	}

	/** The stand-in has no sound output. */
	public static boolean openAudio(IPlayHandle h) {
		return h != null;
	}

	public static boolean closeAudio(IPlayHandle h) {
		return h != null;
	}

	public static void enableRender(IPlayHandle h, boolean bRender) {
		Handle s = (Handle) h;
		if (s != null) {
			s.mRender = bRender;
		}
	}

	/** Writes the JPEG of the last I-frame shown to fileName (the stand-in keeps its quality). */
	public static boolean snapPicture(IPlayHandle h, String fileName, int nQuality) {
		Handle s = (Handle) h;
		StreamFrame f = s == null ? null : s.mLastI;
		if (f == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(f.payload);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static class Handle implements IPlayHandle, Runnable {
		final boolean mFile, mPaced;
		final int mBufferSize;
		final IInputDataListener mInputListener;
		final List<StreamFrame> mFrames = new ArrayList<StreamFrame>();
		StreamFrame.Parser mParser = new StreamFrame.Parser();
		volatile IPlayListener mListener;
		BasicSurfaceView mView;
		volatile StreamFrame mLastI;
		volatile boolean mRender = true;
		FileOutputStream mRecord;
		boolean mPaused, mOneFrame, mStopped, mRefused;
		int mPos, mSpeed = 2, mSteps, mNotify = -1, mWidth, mHeight;
		long mNext, mStart, mEnd;

		Handle(boolean file, boolean paced, int bufferSize, IInputDataListener listener) {
			mFile = file;
			mPaced = paced;
			mBufferSize = bufferSize;
			mInputListener = listener;
		}

		/** Writes f to the record file, or closes it for null; false when a write fails. */
		boolean record(StreamFrame f) {
			try {
				if (mRecord != null && f != null) {
					mRecord.write(StreamFrame.encode(f.type, f.width, f.height, f.time, f.payload));
				} else if (mRecord != null) {
					mRecord.close();
					mRecord = null;
				}
				return true;
			} catch (IOException e) {
				record(null);
				return false;
			}
		}

		public void run() {
			if (mFile) {
				PlayEvent event = new PlayEvent();
				for (StreamFrame f : mFrames) {
					event.IFrameListSize += f.type == StreamFrame.TYPE_I ? 1 : 0;
				}
				mListener.onPlayStatus(event);
			}
			while (true) {
				StreamFrame f = null;
				int notify;
				long start, end;
				synchronized (this) {
					try {
						while (!mStopped && mNotify < 0) {
							long left = mNext - System.nanoTime() / 1000000;
							boolean ready = !mPaused && (!mOneFrame || mSteps > 0) && mPos < mFrames.size();
							if (ready && left <= 0) {
								break;
							}
							wait(ready ? left : 0);
						}
					} catch (InterruptedException e) {
						return;
					}
					if (mStopped) {
						return;
					}
					notify = mNotify;
					mNotify = -1;
					if (notify < 0) {
						f = mFile ? mFrames.get(mPos++) : mFrames.remove(0);
						mSteps = Math.max(mSteps - (mOneFrame ? 1 : 0), 0);
						int left = mFrames.size() - mPos;
						if (left == 0) {
							mNotify = 0;
						} else if (mRefused && left <= mBufferSize / 2) {
							mRefused = false;
							mNotify = left * INTERVALS[mSpeed];
						}
						mNext = System.nanoTime() / 1000000 + (mPaced ? INTERVALS[mSpeed] : 0);
						if (mStart == 0) {
							mStart = f.time;
						}
					}
					start = mStart;
					end = mEnd;
				}
				if (f == null) {
					if (mInputListener != null) {
						mInputListener.notifyInputData(notify);
					}
				} else if (f.type == StreamFrame.TYPE_I || f.type == StreamFrame.TYPE_P) {
					show(f, start, end);
				} else if (f.type != StreamFrame.TYPE_AUDIO) {
					mListener.onNotSupportStream(this);
				}
			}
		}

		private void show(StreamFrame f, long start, long end) {
			if (f.type == StreamFrame.TYPE_I) {
				mLastI = f;
				if (f.width != mWidth || f.height != mHeight) {
					mWidth = f.width;
					mHeight = f.height;
					mListener.onSolutionChanged(this, f.width, f.height);
				}
				if (mRender) {
					mView.fill();
				}
			}
			mListener.onPlayPosition(this, (int) start, (int) end, (int) f.time);
		}
	}
}
