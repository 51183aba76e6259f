/*
 * Starts the sample publisher, builds the menu activity under Robolectric, waits for its newsstand
 * to load, then draws the decor view into a bitmap and saves it, printing the file's absolute
 * path.
 */
package com.calvevio.buttonview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dravador.greenbox.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import publisher.PublisherServer;

/**
 * The start (see the README): Robolectric hosts the app, the publisher stand-in serves it the
 * sample issues, and the newsstand is saved as target/newsstand.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		PublisherServer server = Host.startPublisher(Host.ISSUES);
		try {
			Host.network(true, false);
			MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
			// The activity counts as ready once its magazine list and table exist and every
			// magazine has its third preview saved; allMatch is true on an empty list, so with no
			// issues there is no preview wait.
			Host.waitFor(() -> activity.magazines != null && activity.findViewById(R.id.TableLayout) != null
					&& activity.magazines.stream().allMatch(m -> m.getPreviewImage3Saved() != null));
			Host.waitFor(() -> true);
			View window = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			File png = new File("target/newsstand.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality of 100 is ignored.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(png);
		} finally {
			// Stopping here frees the server even when waiting, drawing or writing throws.
			server.stop();
		}
	}
}
