/*
 * Builds the platform session on CFLConnection. login connects and sends cuLogin, and stores the
 * platform's version. Each later call sends one named operation with name and value parameters,
 * then unpacks the typed answer into the caller's output arguments: StringBuffer, one-element
 * arrays or lists. getDeviceList gathers the organisation tree, decoders, TV walls and tasks into
 * fields that the getters return. connectToDMS hands the platform's DMS addresses to
 * DHClientManager. The branches between 3.0 and older platforms test the version that login
 * stored, so login must succeed first. Stop operations are posted without waiting and always
 * return 0.
 */
package com.dh.mm.android.client;

import android.view.SurfaceView;

import com.dh.mm.android.dmshelp.ConnectInfo3_0;
import com.dh.mm.android.dmshelp.DMSInfo;
import com.dh.mm.android.utilty.DSSInfo;

import dh.android.protocol.dssprotocol.DHCFLConnectToDMSResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Department;
import dh.android.protocol.dssprotocol.DHCFLGetServerListResponse;
import dh.android.protocol.dssprotocol.DHCFLGetUserGroupsResponse;
import dh.android.protocol.dssprotocol.DHCFLLoadDataResponse;
import dh.android.protocol.dssprotocol.DHCFLLoginResponse;
import dh.android.protocol.dssprotocol.DHCFLQueryPointResponse;
import dh.android.protocol.dssprotocol.DHCFLQueryRecordResponse;
import dh.android.protocol.dssprotocol.DHCFLRequest;
import dh.android.protocol.dssprotocol.DHCFLRequestVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLResponse;
import dh.android.protocol.dssprotocol.DHCFLStartTalkResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The logged-in platform (CMS) client. Its calls block until the platform answers; they return 0
 * or the platform's status code, 1002 when no answer came in time, 1101 without a connection.
 */
public class CMSClient extends CFLConnection {
	private String mIp = "";
	private long mUserId;
	private volatile NetEventListener mNetEventListener;
	private volatile IGetOrganizationListener mOrganizationListener;
	/**
	 * Root of the merged tree, set by the first department that addFile sees.
	 */
	private Department mDepartments;
	/**
	 * Filled by addFile and only added to, so each getDeviceList adds to what an earlier one
	 * loaded.
	 */
	private Stack<DHCFLGetFileResponse.Tvwall> mTvWalls = new Stack<DHCFLGetFileResponse.Tvwall>();
	private Map<String, DHCFLGetFileResponse.Decoder> mDecoders = new HashMap<String, DHCFLGetFileResponse.Decoder>();
	private Stack<DHCFLLoadDataResponse.Task> mTasks = new Stack<DHCFLLoadDataResponse.Task>();
	/**
	 * 1-based group number and group total that onParseProgress hands to the organisation
	 * listener.
	 */
	private volatile int mGroupIndex;
	private volatile int mGroupCount;
	/**
	 * Set before cuLogout so that the platform closing the link afterwards raises no disconnect
	 * event.
	 */
	private volatile boolean mLoggedOut = false;

	/** cuLogin; on success the platform's version becomes DSSInfo's. */
	int login(String ip, int port, String user, String password, int timeoutMs) {
		mIp = ip;
		DHCFLResponse[] answer = new DHCFLResponse[1];
		int nRet = connect(ip, port, timeoutMs);
		// cuLogin is sent only after a successful connect; otherwise the 1001 is returned.
		if (nRet == 0) {
			nRet = call(answer, "cuLogin", "user", user, "password", password);
		}
		if (nRet == 0) {
			DHCFLLoginResponse login = (DHCFLLoginResponse) answer[0];
			mUserId = login.getUserId();
			// Later calls pick their 3.0 or 2.x path from this stored version.
			DSSInfo.setDssVersion(login.getVersion());
		}
		return nRet;
	}

	@Override
	void onLost() {
		// the platform may close the connection once it has answered cuLogout
		if (!mLoggedOut) {
			DHClientManager.instance().onDisconnect();
		}
	}

	public void setNetEventListener(NetEventListener listener) {
		mNetEventListener = listener;
	}

	NetEventListener getNetEventListener() {
		return mNetEventListener;
	}

	public void setGetOrganizationListener(IGetOrganizationListener listener) {
		mOrganizationListener = listener;
	}

	/**
	 * Loads the device tree (2.x: cuGetUserGroups, then cuGetFile per group; 3.0: cuGetOrgTree and
	 * cuGetDevTree) and the TV-wall tasks (cuLoadData), reporting the progress of each large
	 * answer. 1102 once cancelGetOrganization was called.
	 */
	public int getDeviceList() {
		DHCFLResponse[] answer = new DHCFLResponse[1];
		int nRet;
		// Any version string starting with "3.0", such as "3.0.1", takes this path; every other
		// string takes the group-by-group path.
		if (DSSInfo.getDssVersion().startsWith("3.0")) {
			// The 3.0 path counts as one group, so the listener sees group 1 of 1.
			mGroupIndex = mGroupCount = 1;
			nRet = call(answer, "cuGetOrgTree");
			if (nRet == 0) {
				// The organisation tree is merged first, so the departments exist before
				// cuGetDevTree's devices are attached to them by id.
				addFile((DHCFLGetFileResponse) answer[0]);
				nRet = call(answer, "cuGetDevTree");
			}
			if (nRet == 0) {
				for (Department department : ((DHCFLGetFileResponse) answer[0]).getDepartments()) {
					// Devices of a department that the tree does not contain are dropped.
					Department to = find(mDepartments, department.getId());
					if (to != null) {
						to.getDevice().addAll(department.getDevice());
					}
				}
			}
		} else {
			nRet = call(answer, "cuGetUserGroups");
			// On failure the list is empty, so the count is 0, the loop is skipped and the error
			// is kept.
			List<String> groups = nRet == 0 ? ((DHCFLGetUserGroupsResponse) answer[0]).getGroupIds() : Collections.<String>emptyList();
			mGroupCount = groups.size();
			// Stops at the first failing group; the groups merged before it stay.
			for (int i = 0; nRet == 0 && i < groups.size(); i++) {
				// With 3 groups the listener sees group 1/3, then 2/3, then 3/3.
				mGroupIndex = i + 1;
				nRet = call(answer, "cuGetFile", "groupId", groups.get(i));
				if (nRet == 0) {
					addFile((DHCFLGetFileResponse) answer[0]);
				}
			}
		}
		if (nRet == 0) {
			nRet = call(answer, "cuLoadData");
		}
		if (nRet == 0) {
			// Replaces the earlier tasks, whereas TV walls and decoders accumulate.
			mTasks = ((DHCFLLoadDataResponse) answer[0]).getTasks();
		}
		return nRet;
	}

	// The first top department is the root: one with the root's id adds its content to it, others go under it.
	private void addFile(DHCFLGetFileResponse file) {
		for (Department department : file.getDepartments()) {
			if (mDepartments == null) {
				mDepartments = department;
			} else if (mDepartments.getId().equals(department.getId())) {
				mDepartments.getDepartment().addAll(department.getDepartment());
				mDepartments.getDevice().addAll(department.getDevice());
			} else {
				mDepartments.getDepartment().push(department);
			}
		}
		mTvWalls.addAll(file.getTvwalls());
		// A decoder id that is already present is replaced by the later one.
		mDecoders.putAll(file.getDecoders());
	}

	private static Department find(Department department, String id) {
		// Depth-first search that returns the first match; a null tree gives null.
		if (department == null || department.getId().equals(id)) {
			return department;
		}
		for (Department child : department.getDepartment()) {
			Department found = find(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public void onParseProgress(int nCurrent, int nTotal) {
		// super moves the waiting request's deadline on; the listener is read once because another
		// thread may replace it.
		super.onParseProgress(nCurrent, nTotal);
		IGetOrganizationListener listener = mOrganizationListener;
		if (listener != null) {
			listener.onGetOrganizationProgress(nCurrent, nTotal, mGroupIndex, mGroupCount);
		}
	}

	/** Ends a getDeviceList in progress, which then returns 1102. */
	public void cancelGetOrganization() {
		// The cancel is permanent: every later call on this client also returns 1102.
		cancel();
	}

	/** Connects to the DMS servers: 2.x the one of cuConnectToDMS, 3.0 those of cuGetServerList. */
	@SuppressWarnings("unchecked")
	public int connectToDMS() {
		DHCFLResponse[] answer = new DHCFLResponse[1];
		if (DSSInfo.getDssVersion().startsWith("3.0")) {
			int nRet = call(answer, "cuGetServerList", "type", 4);
			if (nRet == 0) {
				for (ConnectInfo3_0 info : (List<ConnectInfo3_0>) ((DHCFLGetServerListResponse) answer[0]).getSeverList()) {
					// Servers are connected one after another; each address may block for the
					// manager's DMS timeout.
					DHClientManager.instance().connectDMS(info.getDmsId(), info.getDmsInfos());
				}
			}
			return nRet;
		}
		int nRet = call(answer, "cuConnectToDMS");
		if (nRet == 0) {
			DHCFLConnectToDMSResponse dms = (DHCFLConnectToDMSResponse) answer[0];
			// The one DMS of an older platform is stored under id "", which the manager's 2.x
			// lookup checks.
			DHClientManager.instance().connectDMS("", Arrays.asList(new DMSInfo(dms.getIp(), dms.getPort())));
		}
		return nRet;
	}

	/** cuLogout, then closes this connection and the DMS connections. */
	public int logout() {
		mLoggedOut = true;
		// The answer's status is ignored; logout always returns 0.
		call(null, "cuLogout");
		close();
		DHClientManager.instance().closeDMS();
		return 0;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getIp() {
		return mIp;
	}

	/** The root of the organisation tree, null before it is loaded. */
	public Department getMDepartments() {
		return mDepartments;
	}

	public Map<String, DHCFLGetFileResponse.Decoder> getDecoders() {
		return mDecoders;
	}

	public Stack<DHCFLGetFileResponse.Tvwall> getTvWalls() {
		return mTvWalls;
	}

	public Stack<DHCFLLoadDataResponse.Task> getTasks() {
		return mTasks;
	}

	/** cuRequestVideo: the live URL and its session. */
	public int getVideoURL(String deviceId, int channel, byte transType, int streamType, StringBuffer url, int[] sessionId) {
		return callForUrl(new DHCFLResponse[1], url, sessionId, "cuRequestVideo", "deviceId", deviceId, "channel", channel,
				"transType", transType, "streamType", streamType);
	}

	private int callForUrl(DHCFLResponse[] answer, StringBuffer url, int[] sessionId, String operation, Object... params) {
		// The URL is appended, so the caller passes an empty buffer; sessionId[0] is set only on
		// success.
		int nRet = call(answer, operation, params);
		if (nRet == 0) {
			DHCFLRequestVideoResponse video = (DHCFLRequestVideoResponse) answer[0];
			url.append(video.getUrl());
			sessionId[0] = video.getSessionId();
		}
		return nRet;
	}

	public Player createPlayer(String url, SurfaceView view, int sessionId, boolean highVersion) {
		return new Player(url, view, sessionId, highVersion);
	}

	/** cuStopVideo, not waited for. */
	public int stopURLRequest(int sessionId, String reserved) {
		post(make("cuStopVideo", "sessionId", sessionId));
		return 0;
	}

	/** cuQueryPoint: adds the camera's presets to points. */
	public int queryPoint(int channel, String cameraId, String deviceId, List<PointInfo> points) {
		DHCFLResponse[] answer = new DHCFLResponse[1];
		int nRet = call(answer, "cuQueryPoint", "deviceId", deviceId, "cameraId", cameraId, "channel", channel);
		PointInfo[] infos = nRet == 0 ? ((DHCFLQueryPointResponse) answer[0]).getPointInfos() : null;
		// On failure, or when the answer has no presets, points is left unchanged.
		if (infos != null) {
			points.addAll(Arrays.asList(infos));
		}
		return nRet;
	}

	/** cuStartTalk: the talk URL, its session, and audio bits, sample rate and audio type. */
	public int startTalk(String cameraId, int talkType, int transType, int channel, StringBuffer url, int[] sessionId, int[] audio) {
		DHCFLResponse[] answer = new DHCFLResponse[1];
		int nRet = callForUrl(answer, url, sessionId, "cuStartTalk", "cameraId", cameraId, "talkType", talkType,
				"transType", transType, "channel", channel);
		if (nRet == 0) {
			DHCFLStartTalkResponse talk = (DHCFLStartTalkResponse) answer[0];
			// audio needs at least 3 elements: bits, sample rate, audio type.
			audio[0] = talk.getAudioBit();
			audio[1] = talk.getSampleRate();
			audio[2] = talk.getAudioType();
		}
		return nRet;
	}

	/** cuStopTalk, not waited for. */
	public int stopTalk(String cameraId, int sessionId) {
		post(make("cuStopTalk", "cameraId", cameraId, "sessionId", sessionId));
		return 0;
	}

	public Talker creatTalker(String url, String cameraId, int sessionId, int audioBit, int sampleRate, int audioType) {
		return new Talker(url, cameraId, sessionId, audioBit, sampleRate, audioType);
	}

	/** cuQueryRecord: adds the camera's records between the epoch seconds to records. */
	public int getQueryRecord(int startTime, int endTime, String cameraId, int source, int recordType, String cardNo,
			List<RecordInfo> records) {
		DHCFLResponse[] answer = new DHCFLResponse[1];
		// A null cardNo is sent as the text "null" because make uses String.valueOf.
		int nRet = call(answer, "cuQueryRecord", "cameraId", cameraId, "source", source, "startTime", startTime,
				"endTime", endTime, "recordType", recordType, "cardNo", cardNo);
		RecordInfo[] infos = nRet == 0 ? ((DHCFLQueryRecordResponse) answer[0]).getmRecordInfos() : null;
		if (infos != null) {
			records.addAll(Arrays.asList(infos));
		}
		return nRet;
	}

	/** cuStartPlayBack: the URL of one record file and its session. */
	public int getPlayBackurl(int source, int ssId, int fileHandle, int diskId, String cameraId, String fileName,
			StringBuffer url, int[] sessionId) {
		return callForUrl(new DHCFLResponse[1], url, sessionId, "cuStartPlayBack", "cameraId", cameraId, "source", source,
				"ssId", ssId, "fileHandle", fileHandle, "diskId", diskId, "fileName", fileName);
	}

	/** cuStartTimePlayback: the URL of the camera's records from beginTime to endTime, and its session. */
	public int getPlayBackurlByTime(int source, String cameraId, int endTime, int beginTime, StringBuffer url, int[] sessionId) {
		// The signature takes endTime before beginTime; beginTime is sent as startTime.
		return callForUrl(new DHCFLResponse[1], url, sessionId, "cuStartTimePlayback", "cameraId", cameraId, "source", source,
				"startTime", beginTime, "endTime", endTime);
	}

	public PlayBackPlayer createPlayBackPlayer(String url, SurfaceView view, int sessionId, boolean highVersion, int fileLength) {
		return new PlayBackPlayer(url, view, sessionId, highVersion, fileLength);
	}

	/** cuStopPlayBack, not waited for. */
	public int stopPlaybackRequest(int sessionId) {
		post(make("cuStopPlayBack", "sessionId", sessionId));
		return 0;
	}

	public FilePlayer creatFilePlayer(SurfaceView view, boolean highVersion, String filePath) {
		return new FilePlayer(view, highVersion, filePath);
	}

	/** cuControlMatrix: cmd 0 runs the task, 1 shows the task's channels on a screen, 2 clears a window. */
	public int controlMatrix(String decoderId, int cmd, int tvIdx, int param, int splitNum, DHCFLLoadDataResponse.Task task) {
		DHCFLRequest request = make("cuControlMatrix", "decoderId", decoderId, "cmd", cmd, "tvIdx", tvIdx, "param", param,
				"splitNum", splitNum);
		if (task != null) {
			// The task's XML is added after the parameters; send waits for the answer but only its
			// status is returned.
			request.addXml(task.toXml());
		}
		return send(request, null);
	}
}
