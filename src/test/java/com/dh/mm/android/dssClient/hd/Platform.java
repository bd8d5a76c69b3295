/*
 * Shared by the screen tests: start brings up a PlatformServer on a free port, and login also
 * signs the shared client singleton in and connects it to the DMS. favourite writes one row into
 * the app's favourites database. waitFor polls the main looper while worker threads run. login
 * asserts that each step returns 0, so a test fails at the step that broke.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dh.mm.android.client.CMSClientBuilder;
import com.dh.mm.android.client.DHClientManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stub.server.PlatformServer;

/** Shared by the job tests: the platform stand-in, a logged-in client, waiting on workers. */
class Platform {
	static PlatformServer start(String version) throws Exception {
		PlatformServer server = new PlatformServer(version);
		// 0 asks for a free port; getPort reports the one chosen.
		server.start(0);
		return server;
	}

	/** Logs in as the app does after the login screen: tree loaded, DMS connected. */
	static PlatformServer login(String version) throws Exception {
		PlatformServer server = start(version);
		// 5000 is passed as the login timeout, and 0 is the success result.
		assertEquals(0, new CMSClientBuilder().login("127.0.0.1", server.getPort(), "admin", "admin123", 5000));
		assertEquals(0, DHClientManager.getCMSClientSingleInstance().getDeviceList());
		// Called after getDeviceList, matching the order the app follows after its login screen.
		DHClientManager.getCMSClientSingleInstance().connectToDMS();
		return server;
	}

	/** Stores channel 1000001$0 as a single favourite of admin on 127.0.0.1, under this channel number. */
	static void favourite(String channelNum) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("favorite.db", 0, null);
		// The columns other than id have no declared types, and id counts up by itself.
		db.execSQL("create table favorite(id integer primary key autoincrement, ip, userId, deviceId, channelId, channelNum, channelName)");
		// channelNum is bound as a parameter; every other value is fixed.
		db.execSQL("insert into favorite values(1, '127.0.0.1', 1, '1000001', '1000001$0', ?, 'fav')", new Object[] {channelNum});
		db.close();
	}

	/** Runs the main looper until the condition holds or ten seconds pass. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// idle runs only tasks due now; the sleep below lets worker threads move on between
			// rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// Reached after 10 s of real time without the condition holding.
		fail("condition not reached in time");
	}
}
