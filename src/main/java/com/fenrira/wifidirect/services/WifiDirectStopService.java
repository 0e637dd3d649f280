/*
 * Keeps a WiFiDirectBroadcastServiceReceiver registered for connection-change broadcasts for
 * exactly the service's lifetime, from onCreate to onDestroy. The service is only started, never
 * bound.
 */
package com.fenrira.wifidirect.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;

import com.fenrira.wifidirect.receiver.WiFiDirectBroadcastServiceReceiver;
import com.fenrira.wifidirect.util.Ngelog;

/**
 * Watches the Wi-Fi Direct connection while it runs, so that MainActivity's state follows it.
 */
public class WifiDirectStopService extends Service {
	
	private WiFiDirectBroadcastServiceReceiver mReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Ngelog.v("stop service is on");
		mReceiver = new WiFiDirectBroadcastServiceReceiver(this);
		registerReceiver(mReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
	}
	
	@Override
	public void onDestroy() {
		// This pairs with the registration in onCreate; a receiver still registered when the
		// service is destroyed is reported by Android as leaked.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
