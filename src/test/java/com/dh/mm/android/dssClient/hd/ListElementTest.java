/*
 * Checks that two rows built with the same id "3" but different fields stay apart in a list. If
 * equals matched them, remove(favourite) would drop the first match, the group, and assertSame
 * would fail.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListElementTest {
	@Test
	public void rowsWithTheSameIdStayApart() {
		// A group "3" and a favourite row "3" share an id; the tree removes rows by identity.
		ListElement group = new ListElement("3", "3", "group", false, true, "-2", 1, false, 1, -1, -1);
		ListElement favourite = new ListElement("3", "3", "cam", true, false, "3", 2, false, 1, -1, -1);
		List<ListElement> rows = new ArrayList<ListElement>();
		rows.add(group);
		rows.add(favourite);
		rows.remove(favourite);
		assertEquals(1, rows.size());
		assertSame(group, rows.get(0));
	}
}
