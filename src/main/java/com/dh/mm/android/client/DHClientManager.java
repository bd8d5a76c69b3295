/*
 * Holds the process-wide state of the platform client: the current CMSClient, the DMS connections
 * keyed by DMS id, a device-to-DMS map for 3.0 platforms and the players that need keep-alives. A
 * daemon timer calls heartbeat every 20 s. It posts a heartbeat on every connection and asks each
 * registered player to send its own. CFLConnection hands every sequence-0 packet to onPush, and
 * CMSClient calls onDisconnect when its link drops; both reach the CMS listener and the DMS
 * listener. DMSClient gets its connection here on its worker thread, because the 3.0 lookup blocks
 * on a platform call.
 */
package com.dh.mm.android.client;

import com.dh.mm.android.dmshelp.DMSInfo;
import com.dh.mm.android.utilty.DecoderStatues;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLDeviceStatusRequest;
import dh.android.protocol.dssprotocol.DHCFLFunMessageRequest;
import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetDMSServerByIdResponse;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.dssprotocol.DHCFLSnapPicDataRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform client's entry: the logged-in CMS client, the DMS connections, and a timer that
 * sends the heartbeats of the connections and of the registered players' media sessions. Pushes
 * and a lost platform connection reach the listeners of setNetEventListener and setDMSListeners.
 */
public class DHClientManager {
	private static final int HEARTBEAT_PERIOD = 20 * 1000;
	private static final int DMS_TIMEOUT = 15 * 1000;
	private static DHClientManager sInstance;
	/**
	 * Starts as an unconnected client so getCMSClientSingleInstance never returns null; its
	 * heartbeats are serialized but never written.
	 */
	private static volatile CMSClient sCMSClient = new CMSClient();

	/**
	 * Copy-on-write lists let the timer thread iterate while screens add and remove players.
	 */
	private final List<Player> mPlayers = new CopyOnWriteArrayList<Player>();
	private final List<PlayBackPlayer> mPlayBackPlayers = new CopyOnWriteArrayList<PlayBackPlayer>();
	private volatile NetEventListener mDMSListener;
	// DMS id ("" for the DMS of a 2.x platform) -> its connection
	private final Map<String, CFLConnection> mDMS = new ConcurrentHashMap<String, CFLConnection>();
	// 3.0: device id -> DMS id, as cuGetDevDms answered
	private final Map<String, String> mDeviceDms = new ConcurrentHashMap<String, String>();

	private DHClientManager(String name) {
		// Daemon thread, so it does not keep the process alive; the first heartbeat comes one
		// period after start.
		new Timer(name, true).schedule(new TimerTask() {
			@Override
			public void run() {
				heartbeat();
			}
		}, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
	}

	/** Starts the manager; its heartbeat thread takes the app's name. */
	public static synchronized void init(String packageName) {
		// Only the first name counts; instance() starts the manager under the class name if init
		// was not called.
		if (sInstance == null) {
			sInstance = new DHClientManager(packageName);
		}
	}

	public static synchronized DHClientManager instance() {
		init(DHClientManager.class.getName());
		return sInstance;
	}

	/** The client of the last login (before any login, one that is not connected). */
	public static CMSClient getCMSClientSingleInstance() {
		return sCMSClient;
	}

	static void setCMSClient(CMSClient client) {
		CMSClient old = sCMSClient;
		sCMSClient = client;
		// The old client is closed after the switch; on a client that was never connected close
		// does nothing.
		old.close();
	}

	public void setDMSListeners(NetEventListener listener) {
		mDMSListener = listener;
	}

	public void addPlayer(Player player) {
		mPlayers.add(player);
	}

	public void removePlayer(Player player) {
		mPlayers.remove(player);
	}

	public void addPlayBackPlayer(PlayBackPlayer player) {
		mPlayBackPlayers.add(player);
	}

	public void removePlayBackPlayer(PlayBackPlayer player) {
		mPlayBackPlayers.remove(player);
	}

	private void heartbeat() {
		sCMSClient.heartbeat();
		for (CFLConnection connection : mDMS.values()) {
			connection.heartbeat();
		}
		for (Player player : mPlayers) {
			player.heartBeat();
		}
		for (PlayBackPlayer player : mPlayBackPlayers) {
			player.heartBeat();
		}
	}

	/** The DMS client of a 2.x platform, null when there is no DMS connection. */
	public DMSClient getDMSClientByDeviecId(String deviceId) {
		// deviceId is not used: an older platform has a single DMS.
		return mDMS.containsKey("") ? new DMSClient(null) : null;
	}

	/** The DMS client of a device of a 3.0 platform; its DMS is looked up when it first sends. */
	public DMSClient getDMSClientByDeviecId3_0(String deviceId) {
		return new DMSClient(deviceId);
	}

	/** Connects to the first address of the DMS that answers. */
	void connectDMS(String dmsId, List<DMSInfo> addresses) {
		// Addresses are tried in order, each for up to 15 s; if none connects nothing is stored,
		// and later lookups return null.
		for (DMSInfo address : addresses) {
			CFLConnection connection = new CFLConnection();
			if (connection.connect(address.getIp(), address.getPort(), DMS_TIMEOUT) == 0) {
				mDMS.put(dmsId, connection);
				return;
			}
		}
	}

	/** On the DMS worker: the 2.x DMS (deviceId null), or the DMS of the device (cuGetDevDms once, connected at need). */
	CFLConnection getDMSConnection(String deviceId) {
		if (deviceId == null) {
			return mDMS.get("");
		}
		String dmsId = mDeviceDms.get(deviceId);
		if (dmsId == null) {
			DHCFLResponse[] answer = new DHCFLResponse[1];
			// A blocking platform call; on failure nothing is cached, so the next command asks
			// again.
			if (sCMSClient.call(answer, "cuGetDevDms", "deviceId", deviceId) != 0) {
				return null;
			}
			DHCFLGetDMSServerByIdResponse dms = (DHCFLGetDMSServerByIdResponse) answer[0];
			dmsId = dms.getDmsId();
			// A DMS already connected for another device is reused.
			if (!mDMS.containsKey(dmsId)) {
				connectDMS(dmsId, Arrays.asList(new DMSInfo(dms.getIp(), dms.getPort())));
			}
			// Cached, so cuGetDevDms is asked once per device until closeDMS clears the map.
			mDeviceDms.put(deviceId, dmsId);
		}
		return mDMS.get(dmsId);
	}

	void closeDMS() {
		for (CFLConnection connection : mDMS.values()) {
			connection.close();
		}
		// Both maps are cleared so that the next session rebuilds them.
		mDMS.clear();
		mDeviceDms.clear();
	}

	// each listener once, also when a screen registered itself for both
	private List<NetEventListener> listeners() {
		// Example: if one screen is both the CMS and the DMS listener, the list holds it once.
		List<NetEventListener> listeners = new ArrayList<NetEventListener>();
		NetEventListener cms = sCMSClient.getNetEventListener();
		NetEventListener dms = mDMSListener;
		if (cms != null) {
			listeners.add(cms);
		}
		if (dms != null && dms != cms) {
			listeners.add(dms);
		}
		return listeners;
	}

	void onDisconnect() {
		for (NetEventListener listener : listeners()) {
			listener.disconnect();
		}
	}

	/** A push of the CMS or a DMS: device status and decoder status are kept, then handed on. */
	void onPush(DHCFLResponse push) {
		if (push instanceof DHCFLDeviceStatusRequest) {
			DHCFLDeviceStatusRequest status = (DHCFLDeviceStatusRequest) push;
			HashMap<String, Integer> devicesStatus = DeviceStatus.getInstance().devicesStatus;
			// The shared status maps are locked on themselves while written.
			synchronized (devicesStatus) {
				devicesStatus.put(status.getDeviceId(), status.getStatus());
			}
			for (NetEventListener listener : listeners()) {
				listener.deviceStatusChange(status.getDeviceId(), status.getStatus());
			}
		} else if (push instanceof DHCFLFunMessageRequest) {
			DHCFLFunMessageRequest message = (DHCFLFunMessageRequest) push;
			// For sub-function 76, msg3 is the key and msg2, parsed as an integer, the value.
			if (message.getSubFunId() == 76) {
				Map<String, Integer> decoderStatus = DecoderStatues.getInstance().decoderStatus;
				synchronized (decoderStatus) {
					decoderStatus.put(message.getMsg3(), Integer.parseInt(message.getMsg2()));
				}
			}
			for (NetEventListener listener : listeners()) {
				listener.funMessage(message.getSubFunId(), message.getMsg1(), message.getMsg2(), message.getMsg3(),
						message.getMsg4());
			}
		} else if (push instanceof DHCFLFunShareVideoResponse) {
			for (NetEventListener listener : listeners()) {
				listener.funShareVideo(((DHCFLFunShareVideoResponse) push).getShareVideos());
			}
		} else if (push instanceof DHCFLSnapPicDataRequest) {
			DHCFLSnapPicDataRequest picture = (DHCFLSnapPicDataRequest) push;
			for (NetEventListener listener : listeners()) {
				// The buffer wraps the picture array without copying it.
				listener.pictureData(picture.getDeviceId(), picture.getChannel(), ByteBuffer.wrap(picture.getPicture()));
			}
		}
	}
}
