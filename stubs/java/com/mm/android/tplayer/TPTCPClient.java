// Stand-in for the TCP client of the outside TCP client library (tplayer): one connection on a
// java.net socket and a receive thread that hands what it reads to the subclass.
package com.mm.android.tplayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import dh.android.protocol.rtsp.IRTSPCommandListener;
import dh.android.protocol.rtsp.RTSPCommand;

public class TPTCPClient {
	private volatile Socket mSocket;
	private volatile boolean mClosed;
	private final Object mWriteLock = new Object();

	/** Connects and starts the receive thread: 0, or -1 when the connection fails. */
	public int connect(String ip, int port, int timeoutMs) {
		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), timeoutMs);
		} catch (IOException e) {
			return -1;
		}
		mSocket = socket;
		mClosed = false;
		new Thread("TPTCPClient") {
			@Override
			public void run() {
				receive(socket);
			}
		}.start();
		return 0;
	}

	/** Sends on the one connection of this client (any nConnId): 0, or -1 when that fails. */
	public int write(int nConnId, byte[] data) {
		Socket socket = mSocket;
		if (socket == null) {
			return -1;
		}
		synchronized (mWriteLock) {
			try {
				socket.getOutputStream().write(data);
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	public void close() {
		mClosed = true;
		Socket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Bytes received: the tail left over by the last call, then what was read. Returns how many
	 * bytes at the end were not taken; they come back at the start of the next call, at once if
	 * some bytes were taken. By default a subclass that listens for RTSP commands gets each answer.
	 */
	public int onData(int nConnId, byte[] buffer, int nLen) {
		if (this instanceof IRTSPCommandListener) {
			return nLen - RTSPCommand.parse((IRTSPCommandListener) this, buffer, nLen);
		}
		return 0;
	}

	/** The peer or the network ended the connection (not after close()). */
	public void onDisconnect(int nConnId) {
	}

	private void receive(Socket socket) {
		byte[] buffer = new byte[65536];
		int nKeep = 0;
		try {
			InputStream in = socket.getInputStream();
			int n;
			while ((n = in.read(buffer, nKeep, buffer.length - nKeep)) > 0) {
				n += nKeep;
				while ((nKeep = onData(0, buffer, n)) > 0 && nKeep < n) {
					System.arraycopy(buffer, n - nKeep, buffer, 0, nKeep);
					n = nKeep;
				}
				if (nKeep == buffer.length) {
					buffer = Arrays.copyOf(buffer, buffer.length * 2);
				}
			}
		} catch (IOException e) {
		}
		if (!mClosed) {
			onDisconnect(0);
		}
	}
}
