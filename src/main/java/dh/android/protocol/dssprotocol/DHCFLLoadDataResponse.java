/*
 * Rebuilds the saved TV-wall tasks as a tree of Item objects as the SAX events arrive, and can
 * write any task back to the same XML with toXml. onStartElement keeps the tree in nested stacks:
 * each new task, window, subTv or channel is pushed onto the child stack of the topmost item one
 * level up, so the result depends on document order. Each Item keeps its attributes in a map and
 * names its own tag and children, which lets toXml recurse.
 */
package dh.android.protocol.dssprotocol;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Answer of cuLoadData: the saved TV-wall tasks. Every element keeps its attributes in
 * getMap(); the same XML (Task.toXml()) goes back in a cuControlMatrix request, where the
 * server reads it with this class too. Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;
 * &lt;task id="1" name="任务一" windows="1" tvWallCfgId="1" tasks_idCreator="1"&gt;
 *   &lt;window wndNO="1" decodeId="2000001" tvIdx="0" splitNum="1" visitorMode="0"&gt;
 *     &lt;subTv id="0"&gt;&lt;channel id="1000001$0" subStream="1" timeSpan="10" presetPos="-1"
 *         deviceId="1000001" no="0" devType="65537" alarmType="0"/&gt;&lt;/subTv&gt;
 *   &lt;/window&gt;
 * &lt;/task&gt;
 * &lt;/response&gt;
 * </pre>
 * tvWallCfgId is the id of the wall (DHCFLGetFileResponse.Tvwall), tvIdx the decoder's 0-based
 * output.
 */
public class DHCFLLoadDataResponse extends DHCFLResponse {
	/**
	 * Stack iterates from bottom to top, so iteration and toXml keep document order, while peek
	 * gives the task that is still being filled.
	 */
	private Stack<Task> mTasks = new Stack<Task>();

	public Stack<Task> getTasks() {
		return mTasks;
	}

	/**
	 * Each element is attached to the last-opened element of the level above, which assumes the
	 * nesting task, window, subTv, channel; a window before any task makes peek throw
	 * EmptyStackException, which deserialize catches and reports as false.
	 */
	@Override
	public void onStartElement(String uri, String localName, String qName, Attributes attributes) {
		Item item;
		if (localName.equals("task")) {
			item = mTasks.push(new Task());
		} else if (localName.equals("window")) {
			item = mTasks.peek().getWindow().push(new Window());
		} else if (localName.equals("subTv")) {
			item = mTasks.peek().getWindow().peek().getSubTv().push(new SubTv());
		} else if (localName.equals("channel")) {
			item = mTasks.peek().getWindow().peek().getSubTv().peek().getChannel().push(new Channel());
		} else {
			// The root and unknown tags are skipped, but their children still attach to the
			// current top items.
			return;
		}
		// Attributes are copied in document order under their qualified names, so toXml writes
		// them back in the same order.
		item.getMap().putAll(attributes(attributes));
	}

	/** An element of a task: its attributes, and its child elements. */
	public abstract class Item {
		private Map<String, String> mMap = new LinkedHashMap<String, String>();

		public Map<String, String> getMap() {
			return mMap;
		}

		abstract String tag();

		abstract List<? extends Item> children();

		/** This element with its children, as in the body above; null values are left out. */
		public String toXml() {
			StringBuilder xml = new StringBuilder("<").append(tag());
			for (Map.Entry<String, String> entry : mMap.entrySet()) {
				// An absent value is skipped instead of being written as an empty attribute, and
				// values are escaped, so a name holding & is written with &amp;.
				if (entry.getValue() != null)
					xml.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
			}
			xml.append('>');
			for (Item child : children())
				xml.append(child.toXml());
			return xml.append("</").append(tag()).append('>').toString();
		}
	}

	/**
	 * An inner class, so code outside this response creates one with response.new Task().
	 */
	public class Task extends Item {
		private Stack<Window> mWindows = new Stack<Window>();

		public String getName() {
			return getMap().get("name");
		}

		public String getCfgId() {
			return getMap().get("tvWallCfgId");
		}

		public Stack<Window> getWindow() {
			return mWindows;
		}

		String tag() {
			return "task";
		}

		List<? extends Item> children() {
			return mWindows;
		}
	}

	public class Window extends Item {
		private Stack<SubTv> mSubTvs = new Stack<SubTv>();

		public String getDecodeId() {
			return getMap().get("decodeId");
		}

		public int getTvIdx() {
			// Gives 0 when tvIdx is missing or not a number, through toInt.
			return toInt(getMap().get("tvIdx"));
		}

		public int getSplitNum() {
			return toInt(getMap().get("splitNum"));
		}

		public Stack<SubTv> getSubTv() {
			return mSubTvs;
		}

		String tag() {
			return "window";
		}

		List<? extends Item> children() {
			return mSubTvs;
		}
	}

	public class SubTv extends Item {
		private Stack<Channel> mChannels = new Stack<Channel>();

		public Stack<Channel> getChannel() {
			return mChannels;
		}

		String tag() {
			return "subTv";
		}

		List<? extends Item> children() {
			return mChannels;
		}
	}

	public class Channel extends Item {
		String tag() {
			return "channel";
		}

		List<? extends Item> children() {
			// Returns a new empty list on each call, so a channel is written as <channel
			// ...></channel> with nothing inside.
			return new ArrayList<Item>();
		}
	}
}
