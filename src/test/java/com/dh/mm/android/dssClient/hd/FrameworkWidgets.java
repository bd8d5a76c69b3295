package com.dh.mm.android.dssClient.hd;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own tab and view-switching classes run (named in robolectric.properties, so
 * they hold for the start command and every test). Robolectric's shadows of these replace the
 * framework's code: its getTabHost() gives a new TabHost that is not on the screen, and
 * addTab/setCurrentTab only record, so the live screen showed both tab contents at once and no tab
 * could be chosen; its ViewAnimator keeps a displayed child of its own, so ImageSwitcher put each
 * new photo on the child it did not show and the photo viewer went black.
 */
public class FrameworkWidgets {
	/** TabActivity's own getTabHost(): the TabHost of its layout. */
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	/** TabHost's own addTab, setCurrentTab and tab widget. */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/** TabSpec's own indicator and content. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** ViewAnimator's own displayed child, which ImageSwitcher reads. */
	@Implements(ViewAnimator.class)
	public static class Animator extends ShadowViewGroup {
	}
}
