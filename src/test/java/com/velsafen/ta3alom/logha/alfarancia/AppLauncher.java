/*
 * Runs the app's launcher activity under Robolectric and prints a text report of its first screen:
 * the action bar title, the texts of each laid-out row of the recycler list, the texts of the
 * music controls, whether play and pause are visible, whether the seek bar takes input, and where
 * a PNG screenshot was saved. start gets the launch intent from the package manager and has
 * TestHost launch it. texts and shown then read the view tree, and screenshot draws the window's
 * decor view into a bitmap, which needs the native graphics mode set on the class.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command: runs the launcher activity that the manifest names under Robolectric, with
 * the host's part done by TestHost, prints what the screen shows and saves a screenshot.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		// The manifest's launcher activity for this package; getLaunchIntentForPackage gives null
		// when the manifest names none.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		AppCompatActivity activity = new TestHost().launch(launch).get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildCount counts only the rows the RecyclerView has laid out, so rows outside the
		// visible area are not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
		}
		// The controls' own texts come first, then the visibility of the play and pause buttons,
		// then whether the seek bar is enabled.
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)) + "| play "
				+ shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
				+ ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
		System.out.println("Screenshot: " + screenshot(activity, new File("target/screenshot.png")).getAbsolutePath());
	}

	/** The texts of the TextViews under a view, each followed by " | ". */
	private static String texts(View view) {
		// A TextView, and so also a Button, ends the walk with its own text; an adapter row of a
		// label and a subtitle gives "label | subtitle | ".
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " | ";
		}
		StringBuilder result = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup adds nothing.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result.toString();
	}

	private static String shown(Activity activity, int id) {
		// Both INVISIBLE and GONE read as "hidden".
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	private static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws
		// IllegalArgumentException when the width or height is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and mkdirs creates target/
		// when it is missing.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
