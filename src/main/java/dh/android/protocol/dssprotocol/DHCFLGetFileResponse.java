/*
 * Builds the device tree, walls and decoders from SAX start and end events as the body is parsed.
 * mOpen holds the departments whose elements are still open: a department is added to the
 * innermost open one, or to the top-level list when none is open, and it is popped at its end tag.
 * Devices go to the innermost open department, channels to the last device started, screens to the
 * last wall started, and decoders into a map by id. For the example body, department 1 goes to the
 * top level and 2 becomes its child; the device joins department 1 because 2 has already closed.
 */
package dh.android.protocol.dssprotocol;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Answer of cuGetFile (2.x, one per user group): the device file. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;
 * &lt;department id="1" name="总部"&gt;
 *   &lt;department id="2" name="一楼"/&gt;
 *   &lt;device id="1000001" title="大门" typeid="65537" assistStream="1" liveRight="1,2"
 *       ptzRight="1" ptzHeightRight="1" talkRight="ok" playbackRight="1,2"&gt;
 *     &lt;channel id="1000001$0" num="1" title="门口"/&gt;&lt;channel id="1000001$1" num="2" title="车库"/&gt;
 *   &lt;/device&gt;
 * &lt;/department&gt;
 * &lt;tvwall id="1" name="墙一" width="1920" height="1080"&gt;
 *   &lt;screen left="0" top="0" width="960" height="540" decoder="2000001" channelNum="1"/&gt;
 * &lt;/tvwall&gt;
 * &lt;decoder id="2000001" mode="0"/&gt;
 * &lt;/response&gt;
 * </pre>
 * Departments nest departments and devices; devices hold their channels (num is 1-based). A
 * right is a list of 1-based positions of the device's channels; an absent right grants none,
 * talkRight "ok" grants all. Screens are in wall coordinates; channelNum is the decoder's
 * 1-based output. getDepartments() gives the top-level departments, getTvwalls() the walls,
 * getDecoders() the decoders by id.
 */
public class DHCFLGetFileResponse extends DHCFLResponse {
	private Stack<Department> mDepartments = new Stack<Department>();
	/**
	 * Only department end tags pop this stack, so it always mirrors the nesting of the open
	 * department elements.
	 */
	private Stack<Department> mOpen = new Stack<Department>();
	/**
	 * Never cleared at a device's end tag, so a later channel still attaches to the last device
	 * started.
	 */
	private Device mDevice;
	private Tvwall mTvwall;
	private Stack<Tvwall> mTvwalls = new Stack<Tvwall>();
	/**
	 * Keeps decoders in document order; a repeated id replaces the earlier decoder but keeps its
	 * position.
	 */
	private Map<String, Decoder> mDecoders = new LinkedHashMap<String, Decoder>();

	public Stack<Department> getDepartments() {
		return mDepartments;
	}

	public Stack<Tvwall> getTvwalls() {
		return mTvwalls;
	}

	public Map<String, Decoder> getDecoders() {
		return mDecoders;
	}

	@Override
	public void onStartElement(String uri, String localName, String qName, Attributes attributes) {
		Map<String, String> attr = attributes(attributes);
		if (localName.equals("department")) {
			Department department = new Department(attr);
			(mOpen.empty() ? mDepartments : mOpen.peek().mDepartments).push(department);
			// Pushed so that children and devices read before its end tag attach to it.
			mOpen.push(department);
		} else if (localName.equals("device")) {
			mDevice = new Device(attr);
			// A device element must sit inside a department; with none open, peek throws
			// EmptyStackException.
			mOpen.peek().mDevices.push(mDevice);
		} else if (localName.equals("channel")) {
			// A channel before any device finds mDevice null and throws NullPointerException.
			mDevice.mChannels.push(new Channel(attr));
		} else if (localName.equals("tvwall")) {
			mTvwall = new Tvwall(attr);
			mTvwalls.push(mTvwall);
		} else if (localName.equals("screen")) {
			// A screen likewise needs a wall started before it.
			mTvwall.mScreens.push(new Screen(attr));
		} else if (localName.equals("decoder")) {
			Decoder decoder = new Decoder(attr);
			mDecoders.put(decoder.getId(), decoder);
		}
	}

	@Override
	public void onEndElement(String uri, String localName, String qName) {
		// Walls and devices need no end handling; they stay current until the next one starts.
		if (localName.equals("department"))
			mOpen.pop();
	}

	/**
	 * Wraps a department's attribute map; every getter reads the map when called.
	 */
	public static class Department {
		private Map<String, String> mAttr;
		private Stack<Department> mDepartments = new Stack<Department>();
		private Stack<Device> mDevices = new Stack<Device>();

		Department(Map<String, String> attr) {
			mAttr = attr;
		}

		public String getId() {
			return mAttr.get("id");
		}

		public String getName() {
			return mAttr.get("name");
		}

		/**
		 * Returns the live list of child departments, in document order.
		 */
		public Stack<Department> getDepartment() {
			return mDepartments;
		}

		public Stack<Device> getDevice() {
			return mDevices;
		}
	}

	/**
	 * Wraps a device's attribute map plus its channels; numbers are parsed when the getter is
	 * called.
	 */
	public static class Device {
		private Map<String, String> mAttr;
		private Stack<Channel> mChannels = new Stack<Channel>();

		Device(Map<String, String> attr) {
			mAttr = attr;
		}

		public String getId() {
			return mAttr.get("id");
		}

		public String getTitle() {
			return mAttr.get("title");
		}

		/**
		 * Parsed through the base class's toInt on each call.
		 */
		public int getTypeid() {
			return toInt(mAttr.get("typeid"));
		}

		/** 1 when the device has a sub stream. */
		public int getAssistStream() {
			return toInt(mAttr.get("assistStream"));
		}

		/**
		 * Counts the channel elements read, not any attribute value.
		 */
		public int getChannelCount() {
			return mChannels.size();
		}

		public Stack<Channel> getChannel() {
			return mChannels;
		}

		/**
		 * The raw right text, for example "1,2", a list of 1-based channel positions; it is null
		 * when the attribute is absent.
		 */
		public String getLiveright() {
			return mAttr.get("liveRight");
		}

		public String getPtzright() {
			return mAttr.get("ptzRight");
		}

		public String getPtzHeighRight() {
			return mAttr.get("ptzHeightRight");
		}

		/**
		 * The raw text; "ok" grants every channel.
		 */
		public String getTalkRight() {
			return mAttr.get("talkRight");
		}

		public String getPlaybackRight() {
			return mAttr.get("playbackRight");
		}
	}

	/**
	 * Wraps a channel's attribute map; num stays text, for example "1".
	 */
	public static class Channel {
		private Map<String, String> mAttr;

		Channel(Map<String, String> attr) {
			mAttr = attr;
		}

		public String getId() {
			return mAttr.get("id");
		}

		public String getNum() {
			return mAttr.get("num");
		}

		public String getTitle() {
			return mAttr.get("title");
		}
	}

	/**
	 * Wraps a wall's attribute map and its screens, which are in wall coordinates.
	 */
	public static class Tvwall {
		private Map<String, String> mAttr;
		private Stack<Screen> mScreens = new Stack<Screen>();

		Tvwall(Map<String, String> attr) {
			mAttr = attr;
		}

		public String getId() {
			return mAttr.get("id");
		}

		public String getName() {
			return mAttr.get("name");
		}

		public int getWidth() {
			return toInt(mAttr.get("width"));
		}

		public int getHeight() {
			return toInt(mAttr.get("height"));
		}

		public Stack<Screen> getScreen() {
			return mScreens;
		}
	}

	/**
	 * Wraps a screen's attribute map; each position and size is parsed through toInt when read.
	 */
	public static class Screen {
		private Map<String, String> mAttr;

		Screen(Map<String, String> attr) {
			mAttr = attr;
		}

		public int getLeft() {
			return toInt(mAttr.get("left"));
		}

		public int getTop() {
			return toInt(mAttr.get("top"));
		}

		public int getWidth() {
			return toInt(mAttr.get("width"));
		}

		public int getHeight() {
			return toInt(mAttr.get("height"));
		}

		/** Id of the decoder that drives this screen. */
		public String getDecoder() {
			return mAttr.get("decoder");
		}

		/**
		 * The decoder's 1-based output that feeds this screen.
		 */
		public int getChannelNum() {
			return toInt(mAttr.get("channelNum"));
		}
	}

	/**
	 * Wraps a decoder's attribute map; its id is the key in getDecoders.
	 */
	public static class Decoder {
		private Map<String, String> mAttr;

		Decoder(Map<String, String> attr) {
			mAttr = attr;
		}

		public String getId() {
			return mAttr.get("id");
		}

		/** The visitorMode a cuControlMatrix window carries for this decoder. */
		public String getDocoderMode() {
			return mAttr.get("mode");
		}
	}
}
