/*
 * Starts FileReceiveService and WifiDirectStopService whenever a broadcast arrives.
 */
package com.fenrira.wifidirect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrira.wifidirect.services.FileReceiveService;
import com.fenrira.wifidirect.services.WifiDirectStopService;
import com.fenrira.wifidirect.util.Ngelog;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent mIntent) {
		Ngelog.v("ON BOOT");
		
		Intent receiveService = new Intent();
		receiveService.setClass(context, FileReceiveService.class);
		context.startService(receiveService);
		
		// The second service is started right after the first. The code does not wait for the
		// first to be running.
		Intent mIntentService
		             = new Intent(context, WifiDirectStopService.class);
	     context.startService(mIntentService);
	}

}
