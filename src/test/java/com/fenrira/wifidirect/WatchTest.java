/*
 * Checks the background parts. A boot broadcast starts FileReceiveService and then
 * WifiDirectStopService, and while WifiDirectStopService exists it keeps a
 * WiFiDirectBroadcastServiceReceiver registered that follows connection changes when MainActivity
 * is not in front.
 */
package com.fenrira.wifidirect;

import static com.fenrira.wifidirect.Broadcasts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;

import com.fenrira.wifidirect.receiver.WiFiDirectBroadcastServiceReceiver;
import com.fenrira.wifidirect.services.FileReceiveService;
import com.fenrira.wifidirect.services.WifiDirectStopService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication.Wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	
	private final Application mApp = RuntimeEnvironment.getApplication();
	
	@Test
	public void bootStartsBothServices() {
		// Started services are asserted in order, with the receive service first.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(FileReceiveService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertEquals(WifiDirectStopService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}
	
	/**
	 * True while any receiver registered on the application is a
	 * WiFiDirectBroadcastServiceReceiver.
	 */
	private boolean watching() {
		for (Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() instanceof WiFiDirectBroadcastServiceReceiver) {
				return true;
			}
		}
		return false;
	}
	
	@Test
	public void watchFollowsTheConnectionWhileItRuns() throws Exception {
		// MainActivity's statics outlive earlier tests, so they are reset first.
		MainActivity.resetValue();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		thisDevice(WifiP2pDevice.CONNECTED);
		// the screen is left: only the watch hears the connection
		controller.pause();
		ServiceController<WifiDirectStopService> watch = Robolectric.buildService(WifiDirectStopService.class).create();
		
		// Sending 10 in-memory bytes puts up notification 1337; with the screen paused, only the
		// watch can remove it on disconnect.
		MainActivity.sendFile(new ByteArrayInputStream(new byte[10]), new ByteArrayOutputStream(), 10, main, "a.bin");
		idle();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1337));
		send(connection(false));
		assertNull(shadowOf(notifications).getNotification(1337));
		
		// After reconnecting, a share is sent at once: the activity finishes and a transfer
		// starts.
		send(connection(true));
		File file = new File(mApp.getCacheDir(), "next.bin");
		new FileOutputStream(file).close();
		MainActivity share = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).create().get();
		assertTrue(share.isFinishing());
		assertNotNull(transferIntent());
		
		// Destroying the service must unregister its receiver.
		watch.destroy();
		assertFalse(watching());
	}
}
