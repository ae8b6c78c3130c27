package com.elvato.militarysoundboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: Robolectric is its host. Soundboard is created, started, resumed and made
 * visible as Android would, and a screenshot of its window is written to target/soundboard.png.
 * Run with: mvn test -Dtest=SoundboardLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundboardLauncher {

	@Test
	public void start() throws Exception {
		Soundboard activity = Robolectric.buildActivity(Soundboard.class).setup().get();
		View window = activity.getWindow().getDecorView();
		// createBitmap throws on a width or height of zero, so this depends on setup() having laid
		// out the window. NATIVE graphics mode makes draw() render real pixels.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The relative path resolves against the working directory. FileOutputStream creates no
		// folders, so target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/soundboard.png")) {
			// PNG is lossless, so the quality argument has no effect.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Soundboard started; screenshot: target/soundboard.png");
	}
}
