/*
 * Checks two rules of the app's static state: DeviceStatus.clear empties the shared status map in
 * place, and DSSInfo stores a null version as an empty string.
 */
package com.dh.mm.android.utilty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class SharedStateTest {
	@Test
	public void logoutClearsTheStatusMapTheTreeLocks() {
		// The map reference is kept before clear, so its identity can be compared afterwards.
		HashMap<String, Integer> held = DeviceStatus.getInstance().devicesStatus;
		held.put("dev1", 1);
		DeviceStatus.clear();
		// The tree locks on and reads this very map: it must be emptied, not replaced.
		assertSame(held, DeviceStatus.getInstance().devicesStatus);
		assertTrue(held.isEmpty());
	}

	@Test
	public void versionIsNeverNull() {
		// A real version is set first, so a null that is dropped can be told apart from the old
		// value staying.
		DSSInfo.setDssVersion("3.0.1");
		// A login that reports no version must not leave the old one or null behind.
		DSSInfo.setDssVersion(null);
		assertEquals("", DSSInfo.getDssVersion());
	}
}
