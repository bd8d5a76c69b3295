// Stand-in for the video-surveillance platform's servers (CMS and DMS; the media side is
// MediaServer): answers the app's requests in the app's wire format (DHCFLRequest in,
// DHCFLResponse out) from the data set in stubs/server/platform-data.xml, keeps every request it
// received, and pushes device status, decoder status and disconnects on a caller's word or a
// console line.
package stub.server;

import com.dh.mm.android.client.NativeHelper;
import com.dh.mm.android.client.PointInfo;
import com.dh.mm.android.client.RecordInfo;

import dh.android.protocol.dssprotocol.DHCFLLoadDataResponse;
import dh.android.protocol.dssprotocol.DHCFLRequest;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.http.DHHttpStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * In-process: new PlatformServer("2.2.0") (or "3.0.0"; data from DATA, relative to the working
 * directory), start(0), getPort(), then log in as admin / admin123; stop() at the end. The DMS is
 * this same server on the same port. received() lists the requests (operation, sequence and
 * parameters in get(key); a cuControlMatrix task as XML in get("task")). setOnline,
 * setDecoderStatus and drop push to the logged-in connections. Error codes: 531 unknown user,
 * 424 wrong password, 1101 not logged in, 432 no such device or device down, 431 no such channel
 * or preset, 549 no talk on the device, 404 no such record or session, 400 unknown operation.
 */
public class PlatformServer {
	public static final String DATA = "stubs/server/platform-data.xml";
	private static final List<String> MEDIA = Arrays.asList("cuRequestVideo", "cuQueryPoint", "cuStartTalk",
			"cuQueryRecord", "cuStartPlayBack", "cuStartTimePlayback");
	private final String mVersion;
	private final Element mData;
	private final MediaServer mMedia;
	private ServerSocket mServer;
	private final List<Connection> mConnections = Collections.synchronizedList(new ArrayList<Connection>());
	private final List<DHCFLRequest> mReceived = Collections.synchronizedList(new ArrayList<DHCFLRequest>());
	private final Map<Integer, String> mSessions = new ConcurrentHashMap<Integer, String>();
	private final AtomicInteger mNextSession = new AtomicInteger();

	public PlatformServer(String version) {
		this(version, DATA);
	}

	public PlatformServer(String version, String dataPath) {
		mVersion = version;
		try {
			mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataPath)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(dataPath, e);
		}
		mMedia = new MediaServer(is3_0());
	}

	/** port 0 takes a free port; returns the port. The media server takes a free port. */
	public int start(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mMedia.start(0);
		Thread accept = new Thread() {
			@Override
			public void run() {
				try {
					while (true)
						new Connection(mServer.accept()).start();
				} catch (IOException e) {
					// stopped
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return getPort();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
		}
		drop();
		mMedia.stop();
	}

	public MediaServer media() {
		return mMedia;
	}

	public List<DHCFLRequest> received() {
		synchronized (mReceived) {
			return new ArrayList<DHCFLRequest>(mReceived);
		}
	}

	public List<DHCFLRequest> received(String operation) {
		List<DHCFLRequest> list = new ArrayList<DHCFLRequest>();
		for (DHCFLRequest q : received())
			if (operation.equalsIgnoreCase(q.getOperation()))
				list.add(q);
		return list;
	}

	/** A device goes online or offline: cuDeviceStatus (1 or 2) to every logged-in client. */
	public synchronized void setOnline(String deviceId, boolean online) {
		Element device = byId("device", deviceId);
		if (device != null)
			device.setAttribute("online", online ? "1" : "0");
		for (Connection c : connections())
			c.deviceStatus(deviceId, online);
	}

	/** A decoder's status (1 up) changes: cuFunMessage 76 to every logged-in client. */
	public synchronized void setDecoderStatus(String decoderId, int status) {
		Element decoder = byId("decoder", decoderId);
		if (decoder != null)
			decoder.setAttribute("online", String.valueOf(status));
		for (Connection c : connections())
			c.decoderStatus(decoderId, status);
	}

	/** Closes every platform connection (the clients see a disconnect). */
	public void drop() {
		for (Connection c : connections())
			c.close();
	}

	/** args: port [version [data file]]; then console lines: offline|online id, decoder id status, drop, quit. */
	public static void main(String[] args) throws IOException {
		PlatformServer server = new PlatformServer(args.length > 1 ? args[1] : "2.2.0", args.length > 2 ? args[2] : DATA);
		System.out.println("platform " + server.mVersion + " on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("offline") || w[0].equals("online"))
				server.setOnline(w[1], w[0].equals("online"));
			else if (w[0].equals("decoder"))
				server.setDecoderStatus(w[1], Integer.parseInt(w[2]));
			else if (w[0].equals("drop"))
				server.drop();
			else if (w[0].equals("quit"))
				break;
			else if (w[0].length() > 0)
				System.out.println("offline <devId> | online <devId> | decoder <id> <status> | drop | quit");
		}
		server.stop();
	}

	private boolean is3_0() {
		return mVersion.startsWith("3.0");
	}

	private List<Connection> connections() {
		synchronized (mConnections) {
			return new ArrayList<Connection>(mConnections);
		}
	}

	/** Computes the answer to one request; its status is the returned code. */
	private synchronized int answer(Connection c, DHCFLRequest q, DHHttpStack packet, DHCFLResponse r) {
		String op = String.valueOf(q.getOperation());
		if (op.equals("cuLogin")) {
			Element user = null;
			for (Element u : children(mData, "user"))
				if (u.getAttribute("name").equals(q.get("user")))
					user = u;
			if (user == null)
				return 531;
			if (!user.getAttribute("password").equals(q.get("password")))
				return 424;
			c.mUser = user;
			r.put("userId", user.getAttribute("id")).put("version", mVersion);
			return 200;
		}
		if (op.equals("cuHeartbeat"))
			return 200;
		if (op.equals("cuPtz") || op.equals("cuCameraOperation")) {
			Element device = device(q.get("deviceId"));
			if (device == null)
				return 432;
			// a 2.x preset names its channel from 0, every other command from 1
			int index = q.get("presetCode") != null && !is3_0() ? q.getInt("channel") : q.getInt("channel") - 1;
			Element channel = channel(device, index);
			if (channel == null)
				return 431;
			return q.get("presetCode") != null && presets(channel, q.getInt("presetCode")).isEmpty() ? 431 : 200;
		}
		if (c.mUser == null)
			return 1101;
		if (op.equals("cuLogout")) {
			c.mUser = null;
			return 200;
		} else if (op.equals("cuGetUserGroups")) {
			for (String id : list(c.mUser.getAttribute("groups")))
				r.addXml("<group id=\"" + id + "\"/>");
		} else if (op.equals("cuGetFile")) {
			if (!list(c.mUser.getAttribute("groups")).contains(q.get("groupId")))
				return 531;
			Element group = byId("group", q.get("groupId"));
			for (String id : list(group.getAttribute("departments")))
				r.addXml(xml(byId("department", id), "department", "device", "channel"));
			List<String> decoders = new ArrayList<String>();
			for (String id : list(group.getAttribute("tvwalls"))) {
				Element wall = byId("tvwall", id);
				r.addXml(xml(wall, "screen"));
				for (Element screen : children(wall, "screen"))
					if (byId("decoder", screen.getAttribute("decoder")) != null && !decoders.contains(screen.getAttribute("decoder")))
						decoders.add(screen.getAttribute("decoder"));
			}
			for (String id : decoders)
				r.addXml(xml(byId("decoder", id)));
		} else if (op.equals("cuGetOrgTree")) {
			for (Element department : departments(c))
				r.addXml(xml(department, "department"));
		} else if (op.equals("cuGetDevTree")) {
			for (Element top : departments(c))
				for (Element department : all(top, "department")) {
					r.addXml("<department id=\"" + department.getAttribute("id") + "\">");
					for (Element device : children(department, "device"))
						r.addXml(xml(device, "channel"));
					r.addXml("</department>");
				}
		} else if (op.equals("cuGetServerList")) {
			r.addXml("<DMSList><DMS Id=\"" + mData.getAttribute("dms") + "\" TcpListenInfo=\"127.0.0.1:" + getPort() + "\"/></DMSList>");
		} else if (op.equals("cuGetDevDms") || op.equals("cuConnectToDMS")) {
			if (op.equals("cuGetDevDms")) {
				if (byId("device", q.get("deviceId")) == null)
					return 432;
				r.put("dmsId", mData.getAttribute("dms"));
			}
			r.put("ip", "127.0.0.1").put("port", String.valueOf(getPort()));
		} else if (op.equals("cuLoadData")) {
			for (Element task : children(mData, "task"))
				r.addXml(xml(task, "window", "subTv", "channel"));
		} else if (op.equals("cuStopVideo") || op.equals("cuStopPlayBack") || op.equals("cuStopTalk")) {
			return mSessions.remove(q.getInt("sessionId")) == null ? 404 : 200;
		} else if (op.equals("cuControlMatrix")) {
			return controlMatrix(q, packet);
		} else if (MEDIA.contains(op)) {
			return media(q, r);
		} else {
			return 400;
		}
		return 200;
	}

	/** The requests about a channel's media: URLs, presets, records. */
	private int media(DHCFLRequest q, DHCFLResponse r) {
		String op = q.getOperation();
		String[] camera = (q.get("cameraId") != null ? q.get("cameraId") : q.get("deviceId") + "$").split("\\$");
		Element device = device(camera[0]);
		if (device == null)
			return 432;
		if (op.equals("cuStartTalk")) {
			if (device.getAttribute("audioType").isEmpty())
				return 549;
			session(r, mMedia.talkUrl(camera[0]));
			r.put("audioBit", device.getAttribute("audioBit")).put("sampleRate", device.getAttribute("sampleRate"))
					.put("audioType", device.getAttribute("audioType"));
			return 200;
		}
		int index = op.equals("cuRequestVideo") ? q.getInt("channel") - 1
				: op.equals("cuQueryPoint") ? q.getInt("channel") : camera.length > 1 ? Integer.parseInt(camera[1]) : -1;
		Element channel = channel(device, index);
		if (channel == null)
			return 431;
		int width = Integer.parseInt(device.getAttribute("width"));
		int height = Integer.parseInt(device.getAttribute("height"));
		if (op.equals("cuRequestVideo")) {
			int stream = q.getInt("streamType");
			if (stream == 2 && !device.getAttribute("subWidth").isEmpty()) {
				width = Integer.parseInt(device.getAttribute("subWidth"));
				height = Integer.parseInt(device.getAttribute("subHeight"));
			}
			session(r, mMedia.liveUrl(camera[0], index + 1, stream, width, height));
			return 200;
		}
		if (op.equals("cuQueryPoint")) {
			List<PointInfo> points = presets(channel, -1);
			r.setBody(NativeHelper.putPoints(points.toArray(new PointInfo[0])));
			return 200;
		}
		List<RecordInfo> records = new ArrayList<RecordInfo>();
		for (RecordInfo record : records(device, index, q.getInt("source"), width, height))
			if (op.equals("cuQueryRecord") ? record.getmEndTime() >= q.getInt("startTime") && record.getmStartTime() <= q.getInt("endTime")
					: op.equals("cuStartPlayBack") ? record.getmFileName().equals(q.get("fileName"))
					: record.getmEndTime() > q.getInt("startTime") && record.getmStartTime() < q.getInt("endTime"))
				records.add(record);
		if (op.equals("cuQueryRecord")) {
			r.setBody(NativeHelper.putRecords(is3_0(), records.toArray(new RecordInfo[0])));
			return 200;
		}
		if (records.isEmpty())
			return 404;
		RecordInfo record = records.get(0);
		if (op.equals("cuStartPlayBack")) {
			session(r, mMedia.fileUrl(camera[0], index + 1, record.getmStartTime(), record.getmEndTime(), width, height));
		} else {
			// by time: from the asked time to the end of the record it falls in (or the next one)
			session(r, mMedia.timeUrl(camera[0], index + 1, Math.max(q.getInt("startTime"), record.getmStartTime()),
					Math.min(q.getInt("endTime"), record.getmEndTime()), width, height));
		}
		return 200;
	}

	/** cmd 0 runs the saved task, 1 sets one screen from the given task, 2 clears a window. */
	private int controlMatrix(DHCFLRequest q, DHHttpStack packet) {
		Element decoder = byId("decoder", q.get("decoderId"));
		if (decoder == null || !decoder.getAttribute("online").equals("1"))
			return 432;
		DHCFLLoadDataResponse tasks = new DHCFLLoadDataResponse();
		tasks.deserialize(packet);
		int cmd = q.getInt("cmd");
		if (cmd == 2)
			return 200;
		if (tasks.getTasks().isEmpty() || cmd > 2)
			return 400;
		DHCFLLoadDataResponse.Task task = tasks.getTasks().get(0);
		q.put("task", task.toXml());
		if (cmd == 0 && byId("task", task.getMap().get("id")) == null)
			return 404;
		for (DHCFLLoadDataResponse.Window window : task.getWindow()) {
			Element windowDecoder = byId("decoder", window.getDecodeId());
			if (windowDecoder == null || !windowDecoder.getAttribute("online").equals("1"))
				return 432;
			for (DHCFLLoadDataResponse.SubTv subTv : window.getSubTv())
				for (DHCFLLoadDataResponse.Channel channel : subTv.getChannel())
					if (device(channel.getMap().get("deviceId")) == null)
						return 432;
		}
		return 200;
	}

	private void session(DHCFLResponse r, String url) {
		int id = mNextSession.incrementAndGet();
		mSessions.put(id, url);
		r.put("url", url).put("sessionId", String.valueOf(id));
	}

	/** The presets of a channel, all (code -1) or the one of that code. */
	private List<PointInfo> presets(Element channel, int code) {
		List<PointInfo> points = new ArrayList<PointInfo>();
		for (Element preset : children(channel, "preset"))
			if (code == -1 || Integer.parseInt(preset.getAttribute("code")) == code)
				points.add(new PointInfo(preset.getAttribute("name"), Integer.parseInt(preset.getAttribute("code"))));
		return points;
	}

	/** The records of one channel (0-based) on the record day, in order. */
	private List<RecordInfo> records(Element device, int index, int source, int width, int height) {
		String day = mData.getAttribute("recordDay");
		LocalDate date = day.equals("today") ? LocalDate.now() : LocalDate.parse(day);
		String id = device.getAttribute("id");
		List<RecordInfo> records = new ArrayList<RecordInfo>();
		int handle = 0;
		for (Element record : children(device, "record")) {
			int start = seconds(date, record.getAttribute("start"));
			int end = seconds(date, record.getAttribute("end"));
			String name = id + "_" + index + "_" + record.getAttribute("start").replace(":", "") + ".dav";
			records.add(new RecordInfo(source, 1, 0, start, end, name, (int) MediaServer.fileSize(start, end, width, height),
					0, 1, 1, ++handle, id, index, 0, "", id + "$" + index));
		}
		return records;
	}

	private static int seconds(LocalDate date, String time) {
		return (int) date.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** The top departments of the user's groups. */
	private List<Element> departments(Connection c) {
		List<Element> list = new ArrayList<Element>();
		for (String group : list(c.mUser.getAttribute("groups")))
			for (String id : list(byId("group", group).getAttribute("departments")))
				list.add(byId("department", id));
		return list;
	}

	/** A device that exists and is online, else null. */
	private Element device(String id) {
		Element device = byId("device", id);
		return device != null && device.getAttribute("online").equals("1") ? device : null;
	}

	private static Element channel(Element device, int index) {
		List<Element> channels = children(device, "channel");
		return index >= 0 && index < channels.size() ? channels.get(index) : null;
	}

	private Element byId(String tag, String id) {
		for (Element e : all(mData, tag))
			if (e.getAttribute("id").equals(id))
				return e;
		return null;
	}

	/** e itself if it is a tag element, and every tag element below it. */
	private static List<Element> all(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		if (e.getTagName().equals(tag))
			list.add(e);
		NodeList nodes = e.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				list.add((Element) n);
		return list;
	}

	private static List<String> list(String text) {
		return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split(","));
	}

	/** The element with its attributes, and those of its children whose tags are named. */
	private static String xml(Element e, String... tags) {
		StringBuilder xml = new StringBuilder("<").append(e.getTagName());
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			xml.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
					.append(attributes.item(i).getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		xml.append('>');
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && Arrays.asList(tags).contains(((Element) n).getTagName()))
				xml.append(xml((Element) n, tags));
		return xml.append("</").append(e.getTagName()).append('>').toString();
	}

	/** One client connection, CMS or DMS: reads packets, answers each, takes pushes. */
	private class Connection extends Thread {
		private final Socket mSocket;
		private OutputStream mOut;
		private volatile Element mUser;

		Connection(Socket socket) {
			mSocket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			mConnections.add(this);
			StringBuilder buffer = new StringBuilder();
			byte[] bytes = new byte[8192];
			try {
				InputStream in = mSocket.getInputStream();
				mOut = mSocket.getOutputStream();
				int n;
				while ((n = in.read(bytes)) > 0) {
					buffer.append(new String(bytes, 0, n, "ISO-8859-1"));
					DHHttpStack packet = new DHHttpStack();
					while (buffer.length() > 0 && packet.parse(buffer.toString()) == 0) {
						buffer.delete(0, packet.getLength());
						if (!packet.isScrap())
							request(packet);
						packet = new DHHttpStack();
					}
				}
			} catch (IOException e) {
				// closed
			}
			close();
		}

		private void request(DHHttpStack packet) {
			DHCFLRequest q = new DHCFLRequest();
			q.deserialize(packet);
			mReceived.add(q);
			DHCFLResponse r = new DHCFLResponse();
			r.setOperation(q.getOperation());
			r.setSequence(q.getSequence());
			int code = answer(this, q, packet, r);
			r.setStatusCode(code);
			r.setReasonPhrase(code == 200 ? "OK" : "Error");
			send(r);
			if ("cuLogin".equals(q.getOperation()) && code == 200) {
				// the state of every device and decoder, as the platform tells a new client
				synchronized (PlatformServer.this) {
					for (Element device : all(mData, "device"))
						deviceStatus(device.getAttribute("id"), device.getAttribute("online").equals("1"));
					for (Element decoder : all(mData, "decoder"))
						decoderStatus(decoder.getAttribute("id"), Integer.parseInt(decoder.getAttribute("online")));
				}
			}
		}

		void deviceStatus(String deviceId, boolean online) {
			push("cuDeviceStatus", "deviceId", deviceId, "status", online ? "1" : "2");
		}

		void decoderStatus(String decoderId, int status) {
			push("cuFunMessage", "subFunId", "76", "msg1", "", "msg2", String.valueOf(status), "msg3", decoderId, "msg4", "");
		}

		private void push(String operation, String... values) {
			if (mUser == null)
				return;
			DHCFLResponse r = new DHCFLResponse();
			r.setOperation(operation);
			for (int i = 0; i < values.length; i += 2)
				r.put(values[i], values[i + 1]);
			send(r);
		}

		private synchronized void send(DHCFLResponse r) {
			try {
				byte[] data = r.serialize().packetBytes();
				// a device file comes in four parts, as a large one does over a network: the client shows its progress
				int part = r.getOperation().equals("cuGetFile") || r.getOperation().equals("cuGetDevTree") ? data.length / 4 + 1 : data.length;
				for (int off = 0; off < data.length; off += part) {
					if (off > 0)
						Thread.sleep(50);
					mOut.write(data, off, Math.min(part, data.length - off));
					mOut.flush();
				}
			} catch (IOException | InterruptedException e) {
				close();
			}
		}

		void close() {
			mConnections.remove(this);
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
