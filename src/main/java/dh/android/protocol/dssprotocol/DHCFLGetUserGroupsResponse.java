/*
 * Collects the id attribute of every group element in document order into a list, and getGroupIds
 * returns that list itself rather than a copy.
 */
package dh.android.protocol.dssprotocol;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Answer of cuGetUserGroups (2.x): the user's groups, each fetched with cuGetFile groupId.
 * Example body:
 * <pre>
 * &lt;?xml version="1.0" encoding="GBK"?&gt;&lt;response&gt;&lt;group id="1"/&gt;&lt;group id="2"/&gt;&lt;/response&gt;
 * </pre>
 */
public class DHCFLGetUserGroupsResponse extends DHCFLResponse {
	private List<String> mGroupIds = new ArrayList<String>();

	public List<String> getGroupIds() {
		return mGroupIds;
	}

	@Override
	public void onStartElement(String uri, String localName, String qName, Attributes attributes) {
		// Matches on localName, which deserialize's namespace-aware parser fills in; a group
		// without an id attribute adds null.
		if (localName.equals("group"))
			mGroupIds.add(attributes.getValue("id"));
	}
}
