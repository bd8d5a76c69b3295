/*
 * Drives the help screen and the round menu against a platform server started by Platform.login,
 * which each test stores in mServer for tearDown to stop. One test clicks every help tab and
 * checks two things: the page the web view loads exists among the app's assets, and the tab is
 * then selected. The other test opens the menu on the config screen and on the help screen, and
 * follows the toast or intent each entry produces. The help screen it builds uses the intent the
 * menu started.
 */
package com.dh.mm.android.dssClient.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HelpAndMenuTest {
	private PlatformServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void helpTabsLoadTheirPages() throws Exception {
		mServer = Platform.login("2.2.0");
		Intent intent = new Intent().putExtra("URL", "file:///android_asset/htmls/login.html");
		Activity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		int[] tabs = { R.id.help_live, R.id.help_playback, R.id.help_localConfig, R.id.help_localFile, R.id.help_about, R.id.help_login };
		for (int tab : tabs) {
			help.findViewById(tab).performClick();
			String url = shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl();
			help.getAssets().open(url.substring("file:///android_asset/".length())).close();
			assertTrue(help.findViewById(tab).isSelected());
		}
	}

	@Test
	public void roundMenuMovesBetweenScreens() throws Exception {
		mServer = Platform.login("3.0.0");
		ActivityController<LocalConfigActivity> configScreen = Robolectric.buildActivity(LocalConfigActivity.class).setup().visible();
		Activity config = configScreen.get();
		assertEquals(View.GONE, config.findViewById(R.id.local_config_record_source).getVisibility());
		View button = config.findViewById(R.id.main);
		// The menu button is pressed only after R.id.main has gone, which the screen's own hide
		// thread does some time after it becomes visible.
		Platform.waitFor(() -> button.getVisibility() == View.GONE);
		config.findViewById(R.id.menu_btn).performClick();
		View menu = latestPopup(config).getContentView();
		menu.findViewById(R.id.playback).performClick();
		// On a 3.0.0 login the playback entry only shows this toast and starts no screen.
		assertEquals("暂不支持3.0平台的录像回放功能", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.help).performClick();
		// The help entry's intent is kept and reused below to build WebViewActivity, so the help
		// screen gets the same extras, including its URL.
		Intent next = shadowOf(config).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<WebViewActivity> helpScreen = Robolectric.buildActivity(WebViewActivity.class, next).setup().visible();
		Activity help = helpScreen.get();
		assertEquals("file:///android_asset/htmls/login.html", shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl());
		help.findViewById(R.id.menu_btn).performClick();
		latestPopup(help).getContentView().findViewById(R.id.localfile).performClick();
		assertEquals(LocalFileTabActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		// Starting the local-file screen also finishes the help screen.
		assertTrue(help.isFinishing());
		// their hide threads end with the screens, before they can touch a later test's looper
		helpScreen.destroy();
		configScreen.destroy();
	}

	/**
	 * Popup menus are recorded on the application's shadow, so the latest one is read there,
	 * whichever activity opened it.
	 */
	static PopupWindow latestPopup(Activity activity) {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}
}
