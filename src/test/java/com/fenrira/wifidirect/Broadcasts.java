package com.fenrira.wifidirect;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.fenrira.wifidirect.services.FileTransferService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * What the system and the other phone do in the tests: the Wi-Fi Direct broadcasts, and a
 * sender on 127.0.0.1.
 */
class Broadcasts {
	
	static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers run on the main looper, so it is drained before returning; without this, a
		// check right after send would see the old state.
		idle();
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static void p2pState(int state) {
		send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
	}
	
	static WifiP2pDevice device(String name, String address, int status) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		device.status = status;
		return device;
	}
	
	static void thisDevice(int status) {
		send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("Me", "02:00:00:00:99:01", status)));
	}
	
	/**
	 * The NetworkInfo is of Wi-Fi P2P type and always available. Only its detailed state and
	 * connected flag follow the argument, and that flag picks the receiver's branch.
	 */
	static Intent connection(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
	}
	
	/** The next FileTransferService intent the app asked for, or null. */
	static Intent transferIntent() {
		Intent intent;
		// Started services are consumed from the queue as they are read, so other services queued
		// before the match are dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Intents without a component, such as implicit ones, are skipped.
			if (intent.getComponent() != null && FileTransferService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}
	
	/** A port that nothing on this machine listens on now, for the app's own listener. */
	static int freePort() throws IOException {
		ServerSocket free = new ServerSocket(0);
		free.close();
		// Port 0 lets the system choose. getLocalPort still returns the bound number after close.
		return free.getLocalPort();
	}
	
	/**
	 * The other phone sends raw bytes to the listener on 127.0.0.1 once it listens, then waits
	 * until that listener has closed its port, so that the next send reaches the next listener.
	 */
	static void deliver(int port, byte[] bytes) throws Exception {
		Socket socket = null;
		// Up to 500 tries 10 ms apart, about five seconds. The main looper is idled each time so
		// the app can get its listener up.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", port);
			} catch (IOException notYet) {
				// The assertion fails on the refused try with index 500, the 501st.
				assertTrue("nothing listens on " + port, i < 500);
				idle();
				Thread.sleep(10);
			}
		}
		OutputStream out = socket.getOutputStream();
		out.write(bytes);
		// Closing right after the write gives the listener end of stream just after the bytes.
		socket.close();
		// Binding succeeds only after the listener has released the port. The probe socket is
		// closed at once, so the app can bind the port again.
		for (int i = 0; i < 500; i++) {
			try {
				new ServerSocket(port).close();
				return;
			} catch (IOException open) {
				Thread.sleep(10);
			}
		}
		fail("the listener on " + port + " stays open");
	}
	
	/** Sends a name the receivers refuse, so that a listener ends. */
	static void endListener(int port) throws Exception {
		// Uses the same framing as a named file: the name, a newline, then no content.
		deliver(port, "../end\n".getBytes());
	}
	
	/** Runs the main looper until what the app posts from its background threads has arrived. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times, sleeping 10 ms and then idling. The final assertion reports a
		// failure if the condition never held.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}
}
