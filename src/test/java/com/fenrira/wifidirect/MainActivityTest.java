/*
 * Exercises MainActivity against ShadowWifiP2pRadio, a shadowed Wi-Fi Direct manager that the
 * tests fill with peers in range and failures to return. Broadcasts plays the system's broadcasts.
 * Every test starts from a fresh activity built after MainActivity's static values are reset. The
 * tests follow the screen from the device list to connected and back. They also cover discovery
 * and the saved peer, each status label, failed and cancelled connects, cancelling by this
 * device's status, and disconnect.
 */
package com.fenrira.wifidirect;

import static com.fenrira.wifidirect.Broadcasts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrira.wifidirect.adapter.DeviceListAdapter;
import com.fenrira.wifidirect.services.FileReceiveService;
import com.fenrira.wifidirect.services.WifiDirectStopService;
import com.fenrira.wifidirect.stubs.ShadowWifiP2pRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	private MainActivity mActivity;
	private ShadowWifiP2pRadio mRadio;
	
	@Before
	public void launch() {
		// resetValue is static and runs before the build, so each test starts from the same
		// class-wide values.
		MainActivity.resetValue();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow of the activity's WifiP2pManager is the test radio, whose peers and failures
		// the tests set.
		mRadio = Shadow.extract(mActivity.getSystemService(Context.WIFI_P2P_SERVICE));
	}
	
	private TextView text(int id) {
		return (TextView) mActivity.findViewById(id);
	}
	
	private void search() {
		mActivity.findViewById(R.id.btn_search).performClick();
	}
	
	private void assertListScreen() {
		assertEquals(mActivity.getString(R.string.list_title), text(R.id.txtss).getText().toString());
		assertTrue(mActivity.findViewById(R.id.btn_search).isEnabled());
		assertFalse(mActivity.findViewById(R.id.btn_disconnect).isEnabled());
		assertEquals(View.GONE, mActivity.findViewById(R.id.lay_connected).getVisibility());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.lv_device).getVisibility());
	}
	
	/** Searches with Wi-Fi Direct on and only this peer in range: the list shows it. */
	private ListView listPeer(WifiP2pDevice peer) {
		// Order matters here. The peer is placed before the search, and Wi-Fi Direct is enabled
		// and this device available; otherwise search warns instead of discovering.
		mRadio.placeInRange(peer);
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		thisDevice(WifiP2pDevice.AVAILABLE);
		search();
		// Idling lets the radio's discovery and peer-list callbacks reach the activity.
		idle();
		return (ListView) mActivity.findViewById(R.id.lv_device);
	}
	
	private void connectToPeer() {
		WifiP2pDevice peer = device("Beta", "02:00:00:00:00:02", WifiP2pDevice.AVAILABLE);
		// Row 0 is the only peer, and clicking it starts a connect to that peer.
		shadowOf(listPeer(peer)).performItemClick(0);
		idle();
		// the system then reports the peer connected, and the connection
		peer.status = WifiP2pDevice.CONNECTED;
		thisDevice(WifiP2pDevice.CONNECTED);
		// The peers-changed broadcast makes the receiver request peers again, now with Beta marked
		// connected. The connection broadcast then moves the screen to its connected state.
		send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		send(connection(true));
	}
	
	@Test
	public void startShowsListAndSearchNeedsWifiDirect() {
		// The first started service is checked by resolving its intent, because that intent need
		// not name a class. The second service names WifiDirectStopService directly.
		Intent receive = shadowOf(mActivity).getNextStartedService();
		assertEquals(FileReceiveService.class.getName(),
				mActivity.getPackageManager().resolveService(receive, 0).serviceInfo.name);
		assertEquals(WifiDirectStopService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
		assertListScreen();
		
		// With Wi-Fi Direct off, search shows a warning toast and opens the system settings screen
		// instead of discovering.
		p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		search();
		assertEquals(mActivity.getString(R.string.p2p_off_warning), ShadowToast.getTextOfLatestToast());
		assertEquals("com.android.settings.Settings", shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void searchListsPeersAndKeepsTheConnectedOne() {
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		// While this device is still invited, search only toasts still_connect and opens no
		// progress dialog.
		thisDevice(WifiP2pDevice.INVITED);
		search();
		assertEquals(mActivity.getString(R.string.still_connect), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		
		mRadio.placeInRange(device("Alpha", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE),
				device("Beta", "02:00:00:00:00:02", WifiP2pDevice.CONNECTED));
		thisDevice(WifiP2pDevice.AVAILABLE);
		search();
		// Discovery shows a progress dialog, which closes once the radio delivers the peers on the
		// next idle.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.find_peers), shadowOf(dialog).getMessage().toString());
		idle();
		assertFalse(dialog.isShowing());
		ListView list = (ListView) mActivity.findViewById(R.id.lv_device);
		assertEquals(2, list.getAdapter().getCount());
		// the device list keeps no order: take Beta's row
		int beta = "Beta".equals(((WifiP2pDevice) list.getAdapter().getItem(0)).deviceName) ? 0 : 1;
		View row = list.getAdapter().getView(beta, null, list);
		assertEquals("Beta", ((TextView) row.findViewById(R.id.dev_name)).getText().toString());
		assertEquals("Connected", ((TextView) row.findViewById(R.id.dev_status)).getText().toString());
		// Listing a connected peer saves its name and address in the activity's private
		// preferences.
		assertEquals("Beta", mActivity.getPreferences(Context.MODE_PRIVATE).getString("device_name", null));
		assertEquals("02:00:00:00:00:02", mActivity.getPreferences(Context.MODE_PRIVATE).getString("device_address", null));
	}
	
	@Test
	public void deviceListLabelsEachStatus() {
		// The last value, 99, matches none of the five statuses, so its row must read Unknown.
		int[] statuses = { WifiP2pDevice.AVAILABLE, WifiP2pDevice.INVITED, WifiP2pDevice.CONNECTED,
				WifiP2pDevice.FAILED, WifiP2pDevice.UNAVAILABLE, 99 };
		String[] labels = { "Available", "Invited", "Connected", "Failed", "Unavailable", "Unknown" };
		WifiP2pDevice[] devices = new WifiP2pDevice[statuses.length];
		for (int i = 0; i < statuses.length; i++) {
			devices[i] = device("d" + i, "02:00:00:00:00:0" + i, statuses[i]);
		}
		DeviceListAdapter adapter = new DeviceListAdapter(Arrays.asList(devices), mActivity, mActivity);
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) adapter.getView(i, null, null).findViewById(R.id.dev_status)).getText().toString());
		}
	}
	
	@Test
	public void connectFailsAndIsCancelled() {
		ListView list = listPeer(device("Alpha", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE));
		
		// A row click opens a progress dialog that shows the connecting text followed by the
		// peer's address.
		shadowOf(list).performItemClick(0);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.connectig) + "02:00:00:00:00:01", shadowOf(dialog).getMessage().toString());
		idle();
		// Cancelling the dialog aborts the connect, and the activity toasts abort.
		dialog.cancel();
		idle();
		assertEquals(mActivity.getString(R.string.abort), ShadowToast.getTextOfLatestToast());
		
		// The next radio action fails with BUSY, and the reason code is appended to the
		// connect_failed text.
		mRadio.setNextActionFailure(WifiP2pManager.BUSY);
		shadowOf(list).performItemClick(0);
		idle();
		assertEquals(mActivity.getString(R.string.connect_failed) + WifiP2pManager.BUSY, ShadowToast.getTextOfLatestToast());
		
		shadowOf(list).performItemClick(0);
		idle();
		// This time the connect succeeds. The failure is set for the cancel that follows, so the
		// abort itself fails and ERROR is appended to abort_failed.
		mRadio.setNextActionFailure(WifiP2pManager.ERROR);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(mActivity.getString(R.string.abort_failed) + WifiP2pManager.ERROR, ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void cancelConnectingByThisDevicesStatus() {
		// While this device is invited, cancelConnecting aborts and restarts discovery, and the
		// activity stays open.
		thisDevice(WifiP2pDevice.INVITED);
		mActivity.cancelConnecting();
		idle();
		assertTrue(ShadowToast.showedToast("Aborting connection"));
		assertTrue(ShadowToast.showedToast("Discovery Initiated"));
		assertFalse(mActivity.isFinishing());
		
		// Once this device is connected, the same call finishes the activity.
		thisDevice(WifiP2pDevice.CONNECTED);
		mActivity.cancelConnecting();
		idle();
		assertTrue(mActivity.isFinishing());
	}
	
	@Test
	public void connectedShowsThePeerThenLosingItShowsTheList() throws Exception {
		// A free port is set for the activity's own receive listener, which is listening by the
		// time the connection has been reported.
		MainActivity.PORT = freePort();
		connectToPeer();
		
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.lay_connected).getVisibility());
		assertEquals(mActivity.getString(R.string.connected_to, "Beta"), text(R.id.txt_info).getText().toString());
		assertEquals(View.GONE, mActivity.findViewById(R.id.lv_device).getVisibility());
		assertEquals(mActivity.getString(R.string.list_title_con), text(R.id.txtss).getText().toString());
		assertFalse(mActivity.findViewById(R.id.btn_search).isEnabled());
		assertTrue(mActivity.findViewById(R.id.btn_disconnect).isEnabled());
		// the in-app receive listener is up
		endListener(MainActivity.PORT);
		
		// Losing the connection brings back the list screen and restarts discovery.
		send(connection(false));
		assertListScreen();
		assertEquals("Discovery Initiated", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void disconnectRemovesTheGroupAndFinishes() {
		// Disconnect removes the group through the radio. Idling lets that callback arrive, and
		// the activity then finishes.
		mActivity.findViewById(R.id.btn_disconnect).performClick();
		idle();
		assertTrue(mActivity.isFinishing());
		
		// A second activity calls disconnectClick directly, taking the same path without the
		// button.
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		other.disconnectClick();
		idle();
		assertTrue(other.isFinishing());
	}
}
