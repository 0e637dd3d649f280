/*
 * Unlike a real radio, discoverPeers here answers its listener and broadcasts
 * WIFI_P2P_PEERS_CHANGED_ACTION at once without scanning, requestPeers posts only the devices
 * given to placeInRange, and cancelConnect just answers.
 */
package com.fenrira.wifidirect.stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for the Wi-Fi Direct radio, for Robolectric: it adds to ShadowWifiP2pManager the calls
 * the app makes that Robolectric lacks. Discovery "finds" the peers a caller placed in range.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
	
	private final List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();
	
	public void placeInRange(WifiP2pDevice... peers) {
		mPeers.addAll(Arrays.asList(peers));
	}
	
	@Implementation
	protected void discoverPeers(Channel channel, ActionListener listener) {
		answer(listener);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}
	
	@Implementation
	protected void requestPeers(Channel channel, final PeerListListener listener) {
		final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(mPeers));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPeersAvailable(list);
			}
		});
	}
	
	@Implementation
	protected void cancelConnect(Channel channel, ActionListener listener) {
		answer(listener);
	}
	
	/** onSuccess, or onFailure with the reason set by setNextActionFailure, as for connect. */
	private void answer(ActionListener listener) {
		ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
				ClassParameter.from(ActionListener.class, listener));
	}
}
