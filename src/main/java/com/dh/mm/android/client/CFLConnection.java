/*
 * Keeps one TCP connection of the request and answer protocol. connect opens the socket and starts
 * a reader thread that feeds received bytes to the parser. The parser calls onOperation for each
 * complete packet and onParseProgress while a packet is arriving. send posts a request through the
 * shared writer thread, then waits on mWaiting. The wait ends when onOperation fills the slot
 * stored under the request's sequence, when close or cancel notifies, or when the timeout passes
 * with no progress. mWaiting is both the sequence table and the monitor that all three of them
 * notify.
 */
package com.dh.mm.android.client;

import dh.android.protocol.dssprotocol.DHCFLProtocolParser;
import dh.android.protocol.dssprotocol.DHCFLRequest;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.dssprotocol.IDHCFLProtocolListener;
import dh.android.protocol.dssprotocol.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One TCP connection of the platform protocol (the CMS, or a DMS): requests go out as
 * DHCFLRequest packets and are matched to their answers by sequence; pushes (sequence 0) go to
 * DHClientManager.
 */
class CFLConnection implements IDHCFLProtocolListener {
	/**
	 * Local result codes, kept apart from the server status codes that send returns unchanged.
	 */
	static final int CONNECT_FAILED = 1001;
	static final int WAIT_TIMEOUT = 1002;
	static final int NOT_LOGIN = 1101;
	static final int CANCELLED = 1102;
	private static final Charset GBK = Charset.forName("GBK");
	/**
	 * Each received byte becomes one char and back without loss, so the parser sees the raw bytes;
	 * outgoing packets are encoded as GBK.
	 */
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	// every write runs here, so no caller (the UI thread included) touches the network itself
	private static final ExecutorService sWriter = Executors.newSingleThreadExecutor();

	/**
	 * Only the reader thread feeds the parser, which keeps a partial packet between parseStream
	 * calls.
	 */
	private final DHCFLProtocolParser mParser = new DHCFLProtocolParser(this);
	// sequence -> the slot its answer goes into; also the lock the waiting requests wait on
	private final Map<Integer, DHCFLResponse[]> mWaiting = new HashMap<Integer, DHCFLResponse[]>();
	/**
	 * Null before connect and after close; waiters and the writer thread read it without the lock.
	 */
	private volatile Socket mSocket;
	/**
	 * Pre-incremented, so the first request gets sequence 1 and 0 stays free to mark pushes in
	 * onOperation.
	 */
	private int mSequence = 0;
	private int mTimeout;
	/**
	 * Never reset, so after cancel every later send on this connection also returns 1102.
	 */
	private volatile boolean mCancelled = false;
	private volatile long mLastProgress = 0;

	/** 0, or 1001 when the server cannot be reached in timeoutMs, which is also each answer's wait. */
	int connect(String ip, int port, int timeoutMs) {
		mTimeout = timeoutMs;
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), timeoutMs);
			final InputStream in = socket.getInputStream();
			// Published only after the connect succeeded; on failure it stays null and send
			// returns 1101.
			mSocket = socket;
			new Thread("CFL " + ip + ":" + port) {
				@Override
				public void run() {
					read(in);
				}
			}.start();
			return 0;
		} catch (IOException e) {
			return CONNECT_FAILED;
		}
	}

	private void read(InputStream in) {
		byte[] buf = new byte[16 * 1024];
		try {
			int nLen;
			while ((nLen = in.read(buf)) > 0) {
				mParser.parseStream(new String(buf, 0, nLen, ISO_8859_1));
			}
		} catch (IOException e) {
		}
		// close returns true only if nobody closed the socket first, so onLost runs only when the
		// peer or an I/O error ended the link.
		if (close()) {
			onLost();
		}
	}

	/** The connection ended without close() being called. */
	void onLost() {
	}

	/** Closes the socket and ends the waiting requests: true when it was open. */
	boolean close() {
		Socket socket;
		// Clearing mSocket under the lock wakes waiting sends, and they then return 1101.
		synchronized (mWaiting) {
			socket = mSocket;
			mSocket = null;
			mWaiting.notifyAll();
		}
		if (socket == null) {
			return false;
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		return true;
	}

	/** Makes the waiting requests, and all later ones, return 1102 at once. */
	void cancel() {
		synchronized (mWaiting) {
			mCancelled = true;
			mWaiting.notifyAll();
		}
	}

	void heartbeat() {
		post(make("cuHeartbeat"));
	}

	/** A request of the operation with its parameters as name, value pairs. */
	static DHCFLRequest make(String operation, Object... params) {
		DHCFLRequest request = new DHCFLRequest(operation);
		// Pairs are taken in order and a trailing odd value is ignored: ("a", 1, "b") puts only
		// a=1. Values go through String.valueOf, so null is sent as "null".
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.put((String) params[i], String.valueOf(params[i + 1]));
		}
		return request;
	}

	int call(DHCFLResponse[] answer, String operation, Object... params) {
		return send(make(operation, params), answer);
	}

	/**
	 * Sends the request and waits for its answer: 0 (status 200) with answer[0] set, else the
	 * server's status, 1002 when no answer came within the timeout (a large answer that is still
	 * arriving keeps it waiting), 1101 without a connection, 1102 once cancelled.
	 */
	int send(DHCFLRequest request, DHCFLResponse[] answer) {
		DHCFLResponse[] slot = new DHCFLResponse[1];
		long start = System.currentTimeMillis();
		// post and put run under the same lock as onOperation, so an answer cannot arrive before
		// its slot is registered.
		synchronized (mWaiting) {
			int nSequence = post(request);
			mWaiting.put(nSequence, slot);
			try {
				long left;
				while (slot[0] == null && mSocket != null && !mCancelled
						&& (left = Math.max(start, mLastProgress) + mTimeout - System.currentTimeMillis()) > 0) {
					mWaiting.wait(left);
				}
			} catch (InterruptedException e) {
			}
			// After removal a late answer finds no slot and onOperation drops it.
			mWaiting.remove(nSequence);
		}
		if (slot[0] == null) {
			// Precedence: cancel, then lost connection, then timeout.
			return mCancelled ? CANCELLED : mSocket == null ? NOT_LOGIN : WAIT_TIMEOUT;
		}
		if (answer != null) {
			answer[0] = slot[0];
		}
		int nStatus = slot[0].getStatusCode();
		return nStatus == 200 ? 0 : nStatus;
	}

	/** Sends the request without waiting for its answer; returns its sequence. */
	int post(DHCFLRequest request) {
		int nSequence;
		synchronized (mWaiting) {
			nSequence = ++mSequence;
		}
		request.setSequence(nSequence);
		// Serialized on the caller's thread; only the write is deferred to the single writer,
		// which keeps packets in post order.
		final byte[] data = request.serialize().packet().getBytes(GBK);
		sWriter.execute(new Runnable() {
			@Override
			public void run() {
				// Read at write time, so a packet posted just before close is silently not
				// written.
				Socket socket = mSocket;
				try {
					if (socket != null) {
						socket.getOutputStream().write(data);
					}
				} catch (IOException e) {
					// Closing on a write error makes the reader's read fail, and onLost then runs.
					try {
						socket.close();
					} catch (IOException e1) {
					}
				}
			}
		});
		return nSequence;
	}

	@Override
	public void onOperation(Operation operation) {
		DHCFLResponse pdu = (DHCFLResponse) operation.getPDU();
		if (pdu.getSequence() == 0) {
			DHClientManager.instance().onPush(pdu);
			return;
		}
		synchronized (mWaiting) {
			// No slot means the sender already gave up, by timeout or cancel.
			DHCFLResponse[] slot = mWaiting.get(pdu.getSequence());
			if (slot != null) {
				slot[0] = pdu;
				mWaiting.notifyAll();
			}
		}
	}

	@Override
	public void onParseProgress(int nCurrent, int nTotal) {
		mLastProgress = System.currentTimeMillis();
	}
}
