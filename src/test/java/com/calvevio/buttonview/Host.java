package com.calvevio.buttonview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.calvevio.buttonview.Utils.Utilidades;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import publisher.PublisherServer;

/**
 * The host's part for tests and the start: the publisher stand-in on 127.0.0.1 with the app
 * pointed at it, the device's network, and waiting for the app's background work.
 */
public class Host {

	public static final File ISSUES = new File("stubs/publisher/issues");

	public static PublisherServer startPublisher(File issues) throws IOException {
		PublisherServer server = new PublisherServer(0, issues);
		server.start();
		Utilidades.apiURL = server.apiURL();
		Utilidades.connectTokenUrl = Utilidades.apiURL + "connectToken";
		Utilidades.appInstall = Utilidades.apiURL + "appInstall";
		return server;
	}

	/**
	 * For a test of the newsstand: the publisher stand-in serving the sample issues, Wi-Fi, and the
	 * app's background tasks run as they are started.
	 */
	public static class Publisher extends ExternalResource {
		public PublisherServer server;

		@Override
		protected void before() throws IOException {
			server = startPublisher(ISSUES);
			network(true, false);
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		}

		@Override
		protected void after() {
			server.stop();
		}

		/** Serves another folder of issues from now on. */
		public void serve(File issues) throws IOException {
			server.stop();
			server = startPublisher(issues);
		}
	}

	/** Wi-Fi and mobile data, each connected or not. */
	public static void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, wifi, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, mobile, mobile));
	}

	/** Runs the main looper until done holds, for up to ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Lets millis of the display's frames go by: the looper runs and the window is drawn. */
	public static void frames(Activity activity, int millis) {
		View window = activity.getWindow().getDecorView();
		Canvas canvas = null;
		for (int i = 0; i < millis; i += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (canvas == null && window.getWidth() > 0) {
				canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
						Bitmap.Config.ARGB_8888));
			}
			if (canvas != null) {
				ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime",
						SystemClock.uptimeMillis());
				window.draw(canvas);
			}
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return context().getSharedPreferences(MenuActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static File cache() {
		return context().getExternalCacheDir();
	}

	/** Copies a folder, as the app would have it after unzipping an issue. */
	public static File copy(File from, File to) throws IOException {
		try (Stream<Path> files = Files.walk(from.toPath())) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to;
	}
}
