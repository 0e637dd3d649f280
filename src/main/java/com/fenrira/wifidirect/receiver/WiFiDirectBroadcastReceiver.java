/*
 * Routes the four Wi-Fi Direct system broadcasts into MainActivity. The enabled flag and this
 * device's details are passed straight on. Peer and connection changes instead make a request to
 * the WifiP2pManager, and the results come back to the activity as its listener. The receiver
 * keeps only the manager, channel and activity it was built with, and has no state of its own.
 */
package com.fenrira.wifidirect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.fenrira.wifidirect.MainActivity;
import com.fenrira.wifidirect.util.Ngelog;

/**
 * Hands the system's Wi-Fi Direct broadcasts on to MainActivity.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
	
	private WifiP2pManager mManager;
	private Channel mChannel;
	private MainActivity mActivity;
	
	public WiFiDirectBroadcastReceiver(WifiP2pManager manager, Channel channel, MainActivity activity) {
		super();
		mManager = manager;
		mChannel = channel;
		mActivity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Ngelog.v("broadcast : " + action);
		
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra gives -1, which is not the enabled state, so it counts as disabled.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			mActivity.setIsWifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// The broadcast carries no peer list, so one is requested; MainActivity receives it as
			// the PeerListListener.
			mManager.requestPeers(mChannel, mActivity);
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// When connected, the group details are requested and come back to MainActivity as the
			// ConnectionInfoListener. Any other state is handled as a disconnect.
			if (networkInfo.isConnected()) {
				mManager.requestConnectionInfo(mChannel, mActivity);
			} else {
				mActivity.afterDisconnected();
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			mActivity.updateThisDevice(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		}
	}
}
