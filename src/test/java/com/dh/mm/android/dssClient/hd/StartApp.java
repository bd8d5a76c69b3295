/*
 * Starts the app's launcher activity in Robolectric against a PlatformServer on a free local port.
 * First it writes the saved login fields, so the first screen points at that server. The activity
 * is found through the package manager from a MAIN/LAUNCHER intent, so the run follows whatever
 * the manifest marks as the launcher. The screen's texts are printed and the screen is drawn to a
 * PNG before the server stops.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.server.PlatformServer;

/**
 * Starts the app as its launcher does, with the platform stand-in on loopback; prints the texts on
 * the screen and saves it as target/start.png. Not part of the suite: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class StartApp {
	@Test
	public void start() throws Exception {
		PlatformServer server = new PlatformServer("2.2.0");
		// Port 0 lets the system choose a free port. The port returned is the one written into the
		// preferences and printed.
		int port = server.start(0);
		System.out.println("platform stand-in 2.2.0 on 127.0.0.1:" + port + ", user admin / admin123");
		// The preference file "user" and its keys ip, port and username are the ones the screen
		// reads back.
		Application app = RuntimeEnvironment.getApplication();
		// the fields a previous start kept, so the screen points at the stand-in
		app.getSharedPreferences("user", 0).edit().putString("ip", "127.0.0.1").putString("port", "" + port)
				.putString("username", "admin").commit();

		// setPackage limits the lookup to this app's own activities.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		// setClassName makes the launch intent explicit, naming the activity the lookup found.
		launch.setClassName(info.packageName, info.name);
		// asSubclass throws ClassCastException if the resolved class is not an Activity, rather
		// than failing later.
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		print(screen);
		// After setup the decor view has its size for the xlarge-land qualifiers. NATIVE graphics
		// mode makes draw fill the bitmap with real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// mkdirs creates target if it is missing, so the file can be opened.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}

	/**
	 * Walks the view tree depth first in child order and prints each non-empty TextView text,
	 * including buttons and edit fields. For views that are not groups the loop runs zero times.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
