/*
 * Watches Wi-Fi P2P connection changes and drives static hooks on MainActivity. It reads the
 * NetworkInfo extra: a disconnect calls MainActivity.resetValue, and a connect calls
 * MainActivity.startValue. Every other action is ignored. The constructor keeps the
 * WifiDirectStopService that registers this receiver.
 */
package com.fenrira.wifidirect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.fenrira.wifidirect.MainActivity;
import com.fenrira.wifidirect.services.WifiDirectStopService;
import com.fenrira.wifidirect.util.Ngelog;

public class WiFiDirectBroadcastServiceReceiver extends  BroadcastReceiver {
	 
	private WifiDirectStopService service;
	 
	public WiFiDirectBroadcastServiceReceiver(WifiDirectStopService service) {
	   this.service = service;
	}
	 
	@Override
	public void onReceive(Context mContext, Intent intent) {

	    String action = intent.getAction();

	    // Only WIFI_P2P_CONNECTION_CHANGED_ACTION is handled. Other actions fall through with no
	    // effect.
	    if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
	        // The code expects this extra to be present, because isConnected is called on it right
	        // away.
	        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);	
	        Ngelog.v("network info : "+networkInfo.isConnected());
	        if(networkInfo.isConnected() == false){
	        	// disconnected from network
	        	Ngelog.v("disconected from network");
	        	MainActivity.resetValue();
	        	
	        } else {
	        	Ngelog.v("connected with network !");
	        	MainActivity.startValue();
	        }
	    }
	}

}
