package com.allavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: starts the server stand-in, launches the activity that the manifest
 * marks as launcher, prints the texts on its screen and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Each pass idles the main looper once: waitFor with an always-true condition skips its
		// loop and only does its final idle. The sleep then gives background threads 100 ms to
		// post their results.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			TestSupport.waitFor("start", () -> true);
			Thread.sleep(100);
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		print(screen);
		// A Robolectric window is not laid out at a device size, so the decor view is measured and
		// laid out at exactly 480×800 before it is drawn into a bitmap of the same size.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A dialog draws in its own window, outside this decor view, so the picture cannot show
		// it; the line reports only whether one was opened.
		System.out.println("== screen saved to target/screen.png; dialogs: "
				+ (shadowOf(RuntimeEnvironment.getApplication()).getLatestDialog() != null));
	}

	/**
	 * Walks the view tree depth-first. An invisible or gone view is skipped together with its
	 * whole subtree. Buttons and other TextView subclasses print too, and children print in their
	 * index order.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
