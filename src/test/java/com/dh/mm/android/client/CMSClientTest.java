/*
 * Runs CMSClient against loopback platforms under Robolectric. start builds a one-client socket
 * stub that parses requests with DHHttpStack, answers cuLogin itself and hands every other request
 * to the test's handler; PlatformServer serves the fuller scenarios. Each test logs in through
 * login, which returns the CMSClient that DHClientManager holds. Answers copy the request's
 * operation and sequence, and all stub writes go through one synchronized method, since answers
 * come from several threads.
 */
package com.dh.mm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.mm.android.utilty.DeviceStatus;
import com.mm.android.avplaysdk.render.BasicSurfaceView;

import dh.android.protocol.dssprotocol.DHCFLRequest;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.http.DHHttpStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CMSClientTest {
	/**
	 * Output of the stub's single client socket, set by the accept thread before any handler runs.
	 */
	private OutputStream mOut;

	@Test
	public void lateAnswerGives1002AndIsNotTakenForTheNextRequest() throws Exception {
		// Counts cuRequestVideo requests, so the first answer waits 1500 ms and later ones 800 ms.
		AtomicInteger count = new AtomicInteger();
		CMSClient client = login(start(request -> {
			if (!request.getOperation().equals("cuRequestVideo"))
				return; // the manager's heartbeat
			int n = count.incrementAndGet();
			new Thread(() -> {
				// Each delay runs from its own request. With 1000 passed to login, the first
				// answer comes too late and the second comes in time.
				sleep(n == 1 ? 1500 : 800);
				// The path and sessionId both carry n, so the asserts can tell which answer the
				// client kept.
				write(answer(request).put("url", "rtsp://127.0.0.1/" + n + "?a=1").put("sessionId", "" + n).serialize().packetBytes());
			}).start();
		}), 1000);
		StringBuffer url = new StringBuffer();
		int[] session = new int[1];
		// 1002 is the result this test expects when a request's answer does not arrive in time.
		assertEquals(1002, client.getVideoURL("1000001", 1, (byte) 3, 1, url, session));
		// the first answer arrives while the second request waits for its own
		assertEquals(0, client.getVideoURL("1000001", 1, (byte) 3, 1, url, session));
		// The result is 2, not 1: the late first answer arrives about 500 ms into the second wait
		// and is not taken for it.
		assertEquals(2, session[0]);
		assertEquals("rtsp://127.0.0.1/2?a=1", url.toString());
	}

	@Test
	public void pushedDeviceStatusReachesListenerAndStatusMap() throws Exception {
		PlatformServer server = new PlatformServer("2.2.0");
		try {
			CMSClient client = login(server.start(0), 5000);
			BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
			// A dynamic proxy stands in for the listener. It records deviceStatusChange as
			// id=state and returns 0 from int methods and null from the rest.
			client.setNetEventListener((NetEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {NetEventListener.class}, (proxy, method, args) -> {
						if (method.getName().equals("deviceStatusChange"))
							changes.add(args[0] + "=" + args[1]);
						return method.getReturnType() == int.class ? 0 : null;
					}));
			server.setOnline("1000002", false);
			String change; // after the states pushed at login
			// Other changes are skipped. Each poll waits up to 5 s, and a timeout yields null,
			// which fails the assert below.
			do {
				change = changes.poll(5, TimeUnit.SECONDS);
			} while (change != null && !change.equals("1000002=2"));
			assertEquals("1000002=2", change);
			// The same push must also update the shared DeviceStatus map.
			assertEquals(Integer.valueOf(2), DeviceStatus.getInstance().devicesStatus.get("1000002"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void liveRecordStoppedDuringAWriteIsNoFullCard() throws Exception {
		PlatformServer server = new PlatformServer("2.2.0");
		try {
			CMSClient client = login(server.start(0), 5000);
			StringBuffer url = new StringBuffer();
			int[] session = new int[1];
			// Asks the stub for channel 1 of device 1000001; the player is then built on the
			// returned URL and session.
			assertEquals(0, client.getVideoURL("1000001", 1, (byte) 3, 1, url, session));
			Player player = client.createPlayer(url.toString(), new BasicSurfaceView(RuntimeEnvironment.getApplication()), session[0], false);
			AtomicInteger full = new AtomicInteger();
			// Counts every onPlayEvent; the test expects none after a stop that lands inside a
			// write.
			player.setPalyerListener(0, (PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {PlayerListener.class}, (proxy, method, args) -> {
						if (method.getName().equals("onPlayEvent"))
							full.incrementAndGet();
						return method.getReturnType() == int.class ? 0 : null;
					}));
			assertEquals(0, player.play());
			CountDownLatch writing = new CountDownLatch(1);
			File file = File.createTempFile("live", ".dav");
			file.deleteOnExit();
			// Replaces the player's file stream. Each write opens the latch and then takes 300 ms,
			// so stopRecord below runs while a write is in progress.
			player.fs = new FileOutputStream(file) { // a slow card: the stop comes while a packet is written
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					writing.countDown();
					sleep(300);
					super.write(b, off, len);
				}
			};
			// Waits up to 5 s for recording to reach a write.
			assertTrue(writing.await(5, TimeUnit.SECONDS));
			assertTrue(player.stopRecord());
			// Gives the 300 ms write time to finish, and any event time to arrive, before
			// counting.
			sleep(500);
			assertEquals(0, full.get());
			player.stop();
		} finally {
			server.stop();
		}
	}

	@Test
	public void cancelledTreeLoadReturns1102() throws Exception {
		CMSClient client = login(start(request -> {
			// Groups are answered whole. The file answer is cut to half its bytes (the long name
			// makes it large), so the load stalls waiting for the rest.
			if (request.getOperation().equals("cuGetUserGroups")) {
				write(answer(request).addXml("<group id=\"1\"/>").serialize().packetBytes());
			} else if (request.getOperation().equals("cuGetFile")) { // the device file stops halfway
				byte[] file = answer(request).addXml("<department id=\"1\" name=\"" + "x".repeat(4000) + "\"/>")
						.serialize().packetBytes();
				write(Arrays.copyOf(file, file.length / 2));
			}
		}), 10000);
		// Cancels on the first progress callback, while the file is still incomplete.
		client.setGetOrganizationListener((current, total, group, groups) -> {
			client.cancelGetOrganization();
			return 0;
		});
		long start = System.currentTimeMillis();
		// 1102 is the result expected after a cancel, and it must come well within the 10000 given
		// to login.
		assertEquals(1102, client.getDeviceList());
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	private CMSClient login(int port, int timeoutMs) {
		// The login result must be 0; the client is then taken from DHClientManager rather than
		// from the builder.
		assertEquals(0, new CMSClientBuilder().login("127.0.0.1", port, "admin", "admin123", timeoutMs));
		return DHClientManager.getCMSClientSingleInstance();
	}

	/** A platform on loopback for one client, for late and cut answers: answers cuLogin (2.2), hands the rest on. */
	private int start(Consumer<DHCFLRequest> handler) throws Exception {
		// Port 0 lets the system pick a free port, which is returned below for login.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				// Only one client is accepted, and the listening socket closes at once.
				server.close();
				mOut = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[4096];
				// Text builds up across reads as ISO-8859-1, one char per byte. This way getLength
				// counts bytes, and a packet split over reads is kept until it is whole.
				String text = "";
				DHHttpStack packet = new DHHttpStack();
				// The loop ends when the client closes and read returns -1; any exception ends the
				// thread quietly.
				for (int n; (n = in.read(buf)) > 0;) {
					// Each whole packet at the start is handled and cut off; a non-zero parse
					// result stops the loop until more bytes arrive.
					for (text += new String(buf, 0, n, "ISO-8859-1"); packet.parse(text) == 0; text = text.substring(packet.getLength())) {
						DHCFLRequest request = new DHCFLRequest();
						request.deserialize(packet);
						// cuLogin is answered here with userId 1 and version 2.2.0, so handlers
						// see only the requests that come after login.
						if (request.getOperation().equals("cuLogin"))
							write(answer(request).put("userId", "1").put("version", "2.2.0").serialize().packetBytes());
						else
							handler.accept(request);
					}
				}
			} catch (Exception e) {
			}
		}).start();
		return server.getLocalPort();
	}

	/**
	 * Copying the operation and sequence is what lets the client match the answer to its request.
	 */
	private static DHCFLResponse answer(DHCFLRequest request) {
		DHCFLResponse answer = new DHCFLResponse();
		answer.setOperation(request.getOperation());
		answer.setSequence(request.getSequence());
		return answer;
	}

	/**
	 * Synchronized because the delayed-answer threads and the reader thread write to the same
	 * stream; write errors are ignored.
	 */
	private synchronized void write(byte[] data) {
		try {
			mOut.write(data);
		} catch (Exception e) {
		}
	}

	/**
	 * Interrupts are ignored, so the sleep may end early.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
