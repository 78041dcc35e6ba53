/*
 * Launches the activity returned by LoginOrRegisterActivityTest.launch under Robolectric on a
 * 360x640dp xhdpi screen, with native graphics so drawing produces real pixels. It then drains the
 * main looper, draws the window's decor view into a bitmap saved as target/first-screen.png, and
 * prints the activity name, the action bar title and each visible non-empty text. printTexts walks
 * the view tree depth first.
 */
package com.galmelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (README: start command): the manifest's launcher activity, with the stand-ins
 * running; saves the first screen as target/first-screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = LoginOrRegisterActivityTest.launch();
		// Runs the queued main-thread work so the screen is laid out and filled before it is
		// drawn; Bitmap.createBitmap throws on a zero width or height.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// the target folder is missing.
		File png = new File("target/first-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
		System.out.println("Title: " + activity.getActionBar().getTitle());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is not visible, so hidden fields are left
		// out.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		// Children are visited in index order, so texts print in the order of the view tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
