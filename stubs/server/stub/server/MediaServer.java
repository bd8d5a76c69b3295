// Stand-in for the media side of the platform server: an RTSP server on loopback that sends the
// frame stream (StreamFrame) in RTP over the RTSP connection: live video, recorded files and time
// spans (PLAY, PAUSE, moves by clock or bytes, an empty payload at the end), the 3.0 redirect (a 302
// with Location) and talk (takes audio, sends it back). It keeps a line for what it receives.
package stub.server;

import com.mm.android.avplaysdk.StreamFrame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * URLs (all carry '?'): rtsp://127.0.0.1:port/live?dev=..&num=..&stream=..&w=..&h=.., /file?dev=..
 * &num=..&start=..&end=..&w=..&h=.. (one record), /time?... (the same by time), /talk?dev=.. .
 * In 3.0 mode a live URL is /monitor?cameraid=<dev>$<num>$<stream>: a SETUP with a cameraid is
 * answered 302 with the live URL as Location. Recorded media has one frame per second of
 * [start, end) at 25 frames a second, an I-frame every 5 s; times are epoch seconds, and a clock
 * range is read in local time, as the app writes it.
 */
public class MediaServer {
	private static final byte[] P_FRAME = { 0, 1, 2, 3 };
	private final boolean mVersion3_0;
	private ServerSocket mServer;
	private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mCameras = new ConcurrentHashMap<String, String>();
	private final List<Socket> mSockets = Collections.synchronizedList(new ArrayList<Socket>());
	private final AtomicInteger mSessions = new AtomicInteger();

	public MediaServer(boolean version3_0) {
		mVersion3_0 = version3_0;
	}

	/** port 0 takes a free port; returns the port. */
	public int start(int port) {
		try {
			mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = mServer.accept();
						mSockets.add(socket);
						daemon(new Connection(socket));
					}
				} catch (IOException e) {
					// stopped
				}
			}
		});
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
			synchronized (mSockets) {
				for (Socket socket : mSockets) {
					socket.close();
				}
			}
		} catch (IOException e) {
		}
	}

	/** "SETUP <url>", "PLAY <url>" (+ " Range: <range>"), "PAUSE <url>", ... and "AUDIO <bytes>" per talk packet. */
	public List<String> received() {
		synchronized (mReceived) {
			return new ArrayList<String>(mReceived);
		}
	}

	public String liveUrl(String deviceId, int num, int stream, int width, int height) {
		String url = url("live", deviceId, "&num=" + num + "&stream=" + stream + "&w=" + width + "&h=" + height);
		if (!mVersion3_0) {
			return url;
		}
		String cameraId = deviceId + "$" + num + "$" + stream;
		mCameras.put(cameraId, url);
		return url("monitor", cameraId, "").replace("?dev=", "?cameraid=");
	}

	public String fileUrl(String deviceId, int num, long start, long end, int width, int height) {
		return url("file", deviceId, "&num=" + num + "&start=" + start + "&end=" + end + "&w=" + width + "&h=" + height);
	}

	public String timeUrl(String deviceId, int num, long start, long end, int width, int height) {
		return url("time", deviceId, "&num=" + num + "&start=" + start + "&end=" + end + "&w=" + width + "&h=" + height);
	}

	public String talkUrl(String deviceId) {
		return url("talk", deviceId, "");
	}

	/** Bytes of the frames of a record. */
	public static long fileSize(long start, long end, int width, int height) {
		long size = 0;
		for (long t = start; t < end; t++) {
			size += frame(t, start, width, height).length;
		}
		return size;
	}

	private static byte[] frame(long t, long start, int width, int height) {
		boolean bI = (t - start) % 5 == 0;
		return StreamFrame.encode(bI ? StreamFrame.TYPE_I : StreamFrame.TYPE_P, width, height, t,
				bI ? StreamFrame.jpeg(width, height) : P_FRAME);
	}

	private String url(String kind, String deviceId, String rest) {
		try {
			return "rtsp://127.0.0.1:" + mServer.getLocalPort() + "/" + kind + "?dev="
					+ URLEncoder.encode(deviceId, "UTF-8") + rest;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/** One RTSP connection: reads requests (and talk audio), and streams once played. */
	private class Connection implements Runnable {
		private final Socket mSocket;
		private OutputStream mOut;
		private Map<String, String> mParams;
		private boolean mInterleaved;
		private int mSeq;
		// stream state, guarded by this
		private long mPos, mEnd;
		private boolean mPaused = true, mEnded, mStopped, mSending;

		Connection(Socket socket) {
			mSocket = socket;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run() {
			try {
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				mOut = mSocket.getOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					if (b == '$') {
						in.readByte();
						byte[] packet = new byte[in.readUnsignedShort()];
						in.readFully(packet);
						mReceived.add("AUDIO " + (packet.length - 12));
						rtp(packet, 12, packet.length - 12);
						continue;
					}
					String line = (char) b + in.readLine();
					Map<String, String> heads = new HashMap<String, String>();
					for (String head; (head = in.readLine()) != null && !head.isEmpty();) {
						heads.put(head.substring(0, head.indexOf(':')).trim().toLowerCase(), head.substring(head.indexOf(':') + 1).trim());
					}
					request(line.split(" ")[0], line.split(" ")[1], heads);
				}
			} catch (IOException e) {
			}
			synchronized (this) {
				mStopped = true;
				notifyAll();
			}
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}

		private void request(String method, String url, Map<String, String> heads) throws IOException {
			String range = heads.get("range");
			mReceived.add(method + " " + url + (range != null ? " Range: " + range : ""));
			// DESCRIBE, OPTIONS and every other method that is not SETUP, PLAY, PAUSE or TEARDOWN
			// get this bare 200, with no body. An RTSP server answers DESCRIBE with a session
			// description in its body.
			String answer = "RTSP/1.0 200 OK\r\nCSeq: " + heads.get("cseq") + "\r\n";
			Map<String, String> params = params(url);
			if (method.equals("SETUP") && params.containsKey("cameraid")) {
				String location = mCameras.get(params.get("cameraid"));
				answer = location == null ? answer.replace("200 OK", "404 Not Found")
						: answer.replace("200 OK", "302 Moved Temporarily") + "Location: " + location + "\r\n";
			} else if (method.equals("SETUP")) {
				mParams = params;
				// Only whether the Transport names interleaving is kept. Without it, RTP still
				// comes on this TCP connection (see rtp) and never goes to a UDP client_port that
				// the Transport may give. In RTSP, such a Transport asks for RTP over UDP.
				mInterleaved = heads.get("transport").contains("interleaved");
				answer += "Session: " + mSessions.incrementAndGet() + "\r\nTransport: " + heads.get("transport") + "\r\n";
			} else if (method.equals("PLAY")) {
				play(range);
			} else if (method.equals("PAUSE")) {
				synchronized (this) {
					mPaused = true;
				}
			} else if (method.equals("TEARDOWN")) {
				synchronized (this) {
					mStopped = true;
					notifyAll();
				}
			}
			write((answer + "\r\n").getBytes("ISO-8859-1"));
		}

		private synchronized void play(String range) {
			long start = Long.parseLong(param("start", "0")), end = Long.parseLong(param("end", "0"));
			if (!mSending) {
				mPos = start;
				mEnd = end;
			}
			if (range != null && range.startsWith("clock=")) {
				String[] clock = range.substring(6).split("-");
				mPos = Math.max(start, time(clock[0]));
				mEnd = clock.length > 1 ? Math.min(end, time(clock[1]) + 1) : end;
				mEnded = false;
			} else if (range != null && range.startsWith("bytes=")) {
				long offset = Long.parseLong(range.substring(6).split("-")[0]);
				for (mPos = start; mPos < end - 1; mPos++) {
					if ((offset -= frame(mPos, start, width(), height()).length) < 0) {
						break;
					}
				}
				mEnd = end;
				mEnded = false;
			}
			mPaused = false;
			String kind = param("", "");
			if (!mSending && (kind.equals("live") || kind.equals("file") || kind.equals("time"))) {
				mSending = true;
				daemon(new Runnable() {
					@Override
					public void run() {
						send();
					}
				});
			}
			notifyAll();
		}

		private void send() {
			boolean bLive = param("", "").equals("live");
			long start = Long.parseLong(param("start", "0"));
			try {
				for (int i = 0;; i++) {
					byte[] frame;
					synchronized (this) {
						while (!mStopped && (mPaused || mEnded)) {
							wait();
						}
						if (mStopped) {
							return;
						}
						if (bLive) {
							frame = StreamFrame.encode(i % 25 == 0 ? StreamFrame.TYPE_I : StreamFrame.TYPE_P, width(), height(),
									System.currentTimeMillis() / 1000, i % 25 == 0 ? StreamFrame.jpeg(width(), height()) : P_FRAME);
						} else if (mPos < mEnd) {
							frame = frame(mPos++, start, width(), height());
						} else {
							frame = new byte[0];
							mEnded = true;
						}
					}
					int off = 0;
					do {
						rtp(frame, off, Math.min(1400, frame.length - off));
						off += 1400;
					} while (off < frame.length);
					Thread.sleep(40);
				}
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}

		/** '$'-framed packets when interleaved, else back-to-back packets with the length extension. */
		private void rtp(byte[] data, int off, int len) throws IOException {
			ByteBuffer packet = ByteBuffer.allocate((mInterleaved ? 16 : 20) + len);
			if (mInterleaved) {
				// Interleaved packets always go on channel 0, whichever interleaved= channels the
				// client's Transport named. RTSP sends each stream on the channel that its
				// Transport gives.
				packet.put((byte) '$').put((byte) 0).putShort((short) (12 + len));
			}
			packet.put((byte) (mInterleaved ? 0x80 : 0x90)).put((byte) 96).putShort((short) ++mSeq).putInt(mSeq * 3600).putInt(1);
			if (!mInterleaved) {
				packet.putShort((short) 0).putShort((short) 1).putInt(len);
			}
			write(packet.put(data, off, len).array());
		}

		private void write(byte[] data) throws IOException {
			synchronized (mOut) {
				mOut.write(data);
			}
		}

		private String param(String name, String otherwise) {
			return mParams != null && mParams.containsKey(name) ? mParams.get(name) : otherwise;
		}

		private int width() {
			return Integer.parseInt(param("w", "0"));
		}

		private int height() {
			return Integer.parseInt(param("h", "0"));
		}
	}

	private static Map<String, String> params(String url) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String[] parts = url.split("\\?");
		params.put("", parts[0].substring(parts[0].lastIndexOf('/') + 1));
		for (String pair : parts.length > 1 ? parts[1].split("&") : new String[0]) {
			String[] nameValue = pair.split("=", 2);
			params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
		}
		return params;
	}

	private static long time(String clock) {
		try {
			return new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").parse(clock).getTime() / 1000;
		} catch (ParseException e) {
			throw new IllegalArgumentException(clock);
		}
	}
}
