package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calvevio.buttonview.Utils.Utilidades;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	private PublisherServer server;

	@Before
	public void setUp() throws Exception {
		server = new PublisherServer(0, new File("stubs/publisher/issues"));
		server.start();
		Utilidades.apiURL = server.apiURL();
		Utilidades.connectTokenUrl = Utilidades.apiURL + "connectToken";
		Utilidades.appInstall = Utilidades.apiURL + "appInstall";
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void smoke() throws Exception {
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity a = c.get();
		for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("MAGS " + a.magazines.size() + " installs " + server.installs());
	}
}
