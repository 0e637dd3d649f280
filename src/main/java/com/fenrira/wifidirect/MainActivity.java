/*
 * Shares files between two Android devices over Wi-Fi Direct. It starts helper services, discovers
 * and connects to peers, and moves files over a TCP socket on PORT. An incoming share intent, with
 * one stream or a list, is parked in static fields and sent once a connection exists: either at
 * once in onCreate, or half a second after showConnectedLayout runs, after which onSent walks a
 * multi-file list one item at a time. Receiving runs in ReceiveFileAsyncTask, which accepts one
 * connection, lets receiveFile read a newline-terminated name and then the body, and restarts
 * itself from onPostExecute. Connection and send state lives in static fields that the static send
 * and receive helpers share and that resetValue clears together, while the peer's name, address
 * and IP are kept in private preferences with "empty" marking absence.
 */
package com.fenrira.wifidirect;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrira.wifidirect.adapter.DeviceListAdapter;
import com.fenrira.wifidirect.interfaces.ListButtonListener;
import com.fenrira.wifidirect.interfaces.OnPostSendingFileListener;
import com.fenrira.wifidirect.receiver.WiFiDirectBroadcastReceiver;
import com.fenrira.wifidirect.services.FileTransferService;
import com.fenrira.wifidirect.services.WifiDirectStopService;
import com.fenrira.wifidirect.util.Ngelog;
import com.fenrira.wifidirect.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements ChannelListener, PeerListListener, 
	ConnectionInfoListener,	OnItemClickListener,  ListButtonListener, OnPostSendingFileListener {
	/**
	 * Set through setIsWifiP2pEnabled; while false, the search button sends the user to system
	 * settings instead of starting discovery.
	 */
	private boolean isWifiP2pEnabled = false;
	private boolean retryChannel = false;
	private final IntentFilter intentFilter = new IntentFilter();
    
    /**
     * Request code that loadFile passes to startActivityForResult.
     */
    protected static final int CHOOSE_FILE_RESULT_CODE = 20;
    
    /**
     * Created at class load with no explicit looper, so it posts to the looper of the thread that
     * first loads this class; the static send and receive helpers use it to touch views and show
     * toasts from worker threads.
     */
    private static Handler mainHandler = new Handler();
    
    /**
     * Used both for the receiving ServerSocket and as the go_port extra for outgoing sends, so
     * both peers must agree on it.
     */
    public static int PORT = 8988;
    
    /**
     * True while a ReceiveFileAsyncTask is listening or about to; it keeps
     * onConnectionInfoAvailable and onPostExecute from opening a second server socket on PORT.
     */
    private static boolean server_running = false;
    
    /**
     * Ends with a separator, so received names are appended directly; the directory is created on
     * the first receive.
     */
    public static String mainDirectory = Environment.getExternalStorageDirectory() + "/WiFi_Direct/";
    
    private Intent mIntent;
    
    SharedPreferences preferences;
    /**
     * Preference keys; each holds the string "empty" when nothing is known, as written by
     * hideConnectedLayout and checked in startSendService.
     */
    private static String DEVICE_NAME = "device_name";
    private static String DEVICE_ADDRESS = "device_address";
    
    private static String MAC_ADDRESS = "mac_address";
    private static String CLIENT_IP = "local_ip";
    private String clientIP;
    private String client_mac_fixed;
    
    
    /**
     * Set when a connected peer is seen or connection info reports this device connected, and
     * cleared by resetValue and hideConnectedLayout; onCreate sends a shared file at once only
     * while it is true.
     */
    private static boolean ON_CONNECTED = false;
    
    /**
     * MULTIPLE_SENT marks a multi-file share in progress, and MULTIPLE_SENT_INDEX is the position
     * in parcebleList of the file being sent; onSent advances it.
     */
    private static boolean MULTIPLE_SENT = false;
    private static int MULTIPLE_SENT_INDEX = 0;
    
    /**
     * False from the moment a share intent carries a stream until onSent finishes the last file or
     * a failure resets it; while false, onCreate refuses a new share and showConnectedLayout sends
     * the pending file.
     */
    private static boolean HAS_BEEN_SENT = true;
    /**
     * Name of the file most recently handed to startSendService, used to restore the sending label
     * when the activity is recreated; it is cleared once a send completes.
     */
    private static String fileStaticName = "";
    
    /**
     * Static so the static sendFile can update them from runnables posted to mainHandler; they
     * point at the views of the most recently created activity.
     */
    static ProgressBar progressSent;
    static TextView txtSend,txtSendSize;
    
    private WifiP2pManager manager;
	private Channel channel;
	
	private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private BroadcastReceiver receiver = null;
    /**
     * Static copy of this device's own Wi-Fi Direct state, set by updateThisDevice and read when
     * deciding whether search, cancel or connection handling may go ahead.
     */
    private static WifiP2pDevice device;
    
    private boolean oneShoot = false;
    
    private static MediaScannerConnection msCon;
    
    private static Uri notifSound;
    
    private static Uri receivedUri; //uri yang berhasil didapatkan dari intent
    
    private static ArrayList<Uri>parcebleList; //uri dalam bentuk list, untuk multiple send
    
    
    /**
     * Set to the current activity in onCreate; sendFile calls onSent on it after a successful
     * transfer, and onPostExecute calls onReceived on it to restart listening.
     */
    private static OnPostSendingFileListener onPostSending;
    
    /**
     * Context for scanFile, which is static and has no context of its own.
     */
    private static Context mContext;
    
    private static final int HELP_MENU = 1;
    
    /**
     * VIEW 
     */
    Button btnSearch,btnDisconnect;
    LinearLayout connectedlayout;
    TextView txtListTitle;
    ListView lvDevice;
    
    /**
     * progress dialog
     */
    static ProgressDialog receiveProgressBar, sendProgressBar;
    
    /**
     * Created once in onCreate; every writer calls commit, which writes synchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * If a previous share has not finished (HAS_BEEN_SENT false), the activity shows a toast and
     * closes without setting anything up. Otherwise it starts services, captures any shared
     * stream, and wires up the views and Wi-Fi Direct.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        if(!HAS_BEEN_SENT){
        	Toast.makeText(this, R.string.already_send_file, Toast.LENGTH_LONG).show();
        	MainActivity.this.finish();
        }else{
        	
        	
        	// Start service WifiDirect
        	if(!isWifiDirectServiceRunning()){        		
	        	// Targets the service by action, limited to this app's package, and only when no
	        	// running service has the checked class name.
	        	Intent mIntent = new Intent();
	    		mIntent.setAction("com.fenrira.wifidirect.services.START_SERVICE");
	    		mIntent.setPackage(getPackageName());
	    		startService(mIntent);
        	}else{
        		Ngelog.v("Wifi Direct jalan bro");
        	}
        	
        	//Start service Stop
        	if(!isWifiDirectStopServiceRunning()){
        		// Started by class only when no running service already has
        		// WifiDirectStopService's class name.
        		Intent stopService = new Intent(this,WifiDirectStopService.class);
        		startService(stopService);
        	}else{
        		Ngelog.v("service wifi stop sudah jalan bos");
        	}
        	
        	// These statics now point at this instance, so later send and receive callbacks reach
        	// the newest activity.
        	onPostSending = this;
        	
        	// Reset here so a list from an earlier share is not reused when this intent carries a
        	// single stream.
        	parcebleList = new ArrayList<Uri>();
        	
        	mContext = this;
        	
        	// getPreferences gives storage private to this activity; the editor is reused by every
        	// method that writes connection details.
        	preferences = getPreferences(MODE_PRIVATE);
        	editor = preferences.edit();
        	
        	mIntent = getIntent();
    		
    		String message = (String) mIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    		String action = mIntent.getAction();

    		Bundle extras = mIntent.getExtras();
    		
    		// A missing extra gives null, which equalsIgnoreCase treats as no match, so ordinary
    		// launches fall through to share handling; launches from the send notification carry
    		// "yes" and skip it.
    		if("yes".equalsIgnoreCase(mIntent.getStringExtra(ON_CLICK_FROM_NOTIF))){
    			Ngelog.v("intent : "+mIntent.getStringExtra(ON_CLICK_FROM_NOTIF)+" jangan kirim aku");
    		
    		}else{
    			Ngelog.v("Aku ngirim bro");
    			if(Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(action)){
            		if(extras.containsKey(Intent.EXTRA_STREAM)){

            			parcebleList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
            			
            			for(Uri mUri : parcebleList){
            				Ngelog.v("receivedURI : "+mUri);
            				
            			}
            			
            			// The first Uri becomes receivedUri and the index starts at zero; with
            			// three Uris, item 0 is sent here or from showConnectedLayout, and items 1
            			// and 2 follow from onSent.
            			HAS_BEEN_SENT = false;
            			MULTIPLE_SENT = true;
            			MULTIPLE_SENT_INDEX = 0;
            			
            			receivedUri = parcebleList.get(0);
            			Ngelog.v("receivedURI : "+receivedUri);
            			
            			// If already connected, the file is sent right away and the activity
            			// closes; otherwise the Uri waits in receivedUri until showConnectedLayout
            			// sends it.
            			if(ON_CONNECTED){
            				
            				startSendService(receivedUri);
            				MainActivity.this.finish();
            				Toast.makeText(this, R.string.try_send_file, Toast.LENGTH_LONG).show();
            			}

                	}
                	
            	}else if(Intent.ACTION_SEND.equalsIgnoreCase(action)){
            		if(extras.containsKey(Intent.EXTRA_STREAM)){
            			// A single stream leaves MULTIPLE_SENT untouched, so onSent only marks the
            			// share finished.
            			HAS_BEEN_SENT = false;
            			receivedUri = extras.getParcelable(Intent.EXTRA_STREAM);
            			Ngelog.v("receivedURI : "+receivedUri+" ON_CONNECTED : "+ON_CONNECTED);

                		

            			if(ON_CONNECTED){
            				
            				startSendService(receivedUri);
            				MainActivity.this.finish();
            				Toast.makeText(this, R.string.try_send_file, Toast.LENGTH_LONG).show();
            			}
                	}
            	}
    		}
    		
    		
    		
    		txtInfo = (TextView)findViewById(R.id.txt_info);
    		txtSend = (TextView)findViewById(R.id.txt_send);
    		txtSendSize = (TextView)findViewById(R.id.txt_send_size);
    		progressSent = (ProgressBar)findViewById(R.id.progbar_send);
    		
    		// An empty fileStaticName means no send label to restore.
    		if(fileStaticName.equalsIgnoreCase("")){
    			txtSend.setText("");
    		}else{    			
    			txtSend.setText(getString(R.string.send_file, fileStaticName));
    		}
    		progressSent.setProgress(0);
    		
    		// The filter is filled here, before onResume registers the receiver with it.
    		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    		
    		
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            
            manager = (WifiP2pManager)getSystemService(WIFI_P2P_SERVICE);
            // manager and channel go to the broadcast receiver in onResume and are used for
            // discovery, connect, cancel and removeGroup.
            channel = manager.initialize(this, getMainLooper(), null);
            
            lvDevice = (ListView)findViewById(R.id.lv_device);
            // Item clicks start a connection to the peer at the clicked position.
            lvDevice.setOnItemClickListener(this);
            
            // Horizontal dialog with a 0 to 100 range; the receive dialog below is a spinner that
            // receiveFile dismisses when a file completes.
            sendProgressBar = new ProgressDialog(this);
            sendProgressBar.setCancelable(true);
            sendProgressBar.setMessage("Sending file ...");
            sendProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            sendProgressBar.setProgress(0);
    		sendProgressBar.setMax(100);
    		
            
            receiveProgressBar = new ProgressDialog(this);
            receiveProgressBar.setCancelable(true);
            receiveProgressBar.setMessage("Receiving file ...");
            receiveProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		
          
    		txtListTitle = (TextView)findViewById(R.id.txtss);
            txtInfo = (TextView)findViewById(R.id.txt_info);
            btnSearch = (Button)findViewById(R.id.btn_search);
            btnSearch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Ngelog.v("wifiP2P : "+isWifiP2pEnabled);
					// With Wi-Fi Direct off, the user is sent to the system settings screen and no
					// discovery starts.
					if (!isWifiP2pEnabled) {
	                    Toast.makeText(MainActivity.this, R.string.p2p_off_warning,
	                            Toast.LENGTH_SHORT).show();
	                    Intent intent = new Intent();
				        intent.setClassName
				          ("com.android.settings", "com.android.settings.Settings");
				        startActivity(intent);
	                    return;
	                }
					
					// If this device's state is known and is not AVAILABLE (for example connected
					// or invited), a new search is blocked; if its state is unknown, the search
					// goes ahead.
					if(getDevice()!=null){
						if(getDevice().status != WifiP2pDevice.AVAILABLE){
							Toast.makeText(MainActivity.this, R.string.still_connect, Toast.LENGTH_SHORT)
	                        .show();
						}else{
							// The dialog can be cancelled and stays up until onPeersAvailable
							// dismisses it; cancelling it does not stop discovery.
							progressDialog = ProgressDialog.show(MainActivity.this, getText(R.string.press_back),
	                                getText(R.string.find_peers), true, true,
	                                new DialogInterface.OnCancelListener() {

	                                    @Override
	                                    public void onCancel(DialogInterface dialog) {

	                                    }
	                                });
							discoverChannel();
						}
					}else{
						progressDialog = ProgressDialog.show(MainActivity.this, getText(R.string.press_back),
		                        getText(R.string.find_peers), true, true,
		                        new DialogInterface.OnCancelListener() {

		                            @Override
		                            public void onCancel(DialogInterface dialog) {

		                            }
		                        });
						discoverChannel();
					}
					
					
					
				}
			});
            
            btnDisconnect = (Button)findViewById(R.id.btn_disconnect);
            btnDisconnect.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					disconnect();
				}
			});
            connectedlayout = (LinearLayout)findViewById(R.id.lay_connected);
        }
    }
    
    
    
    /**
     * A new receiver is registered on every resume and unregistered in onPause, so the two calls
     * must stay paired.
     */
    @Override
    public void onResume(){
    	super.onResume();
    	
    	Ngelog.v("On Resume");
        
    	    receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
            registerReceiver(receiver, intentFilter);
            
            
            String devName,devAddress;
            
            devName = preferences.getString(DEVICE_NAME, "empty");
            devAddress = preferences.getString(DEVICE_ADDRESS, "empty");
            
            if(!devName.equalsIgnoreCase("empty"));
            	
            // When not connected, hideConnectedLayout also writes "empty" to all stored peer
            // details.
            if(!ON_CONNECTED){
            	hideConnectedLayout();
            }
           	
         	
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	
    	Ngelog.v("On Pause, peers : "+peers.size());
        unregisterReceiver(receiver);
    }
    
   
	/**
	 * Only starts discovery; the peer list arrives later through onPeersAvailable, which also
	 * closes the search dialog.
	 */
	private void discoverChannel() {
		Ngelog.v("discover channel");
	    manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
	        @Override
	        public void onSuccess() {
	            Toast.makeText(MainActivity.this, "Discovery Initiated",
	                    Toast.LENGTH_SHORT).show();
	            // progress didismiss di onPeersAvailable
	            
	        }

	        @Override
	        public void onFailure(int reasonCode) {
	            Toast.makeText(MainActivity.this, "Discovery Failed : " + reasonCode,
	                    Toast.LENGTH_SHORT).show();
	        }
	    });

		
	}
	
	/**
	 * setelah  available, dilisting di listview
	 */
	 	@Override
	 	public void onPeersAvailable(WifiP2pDeviceList peerList) {
	 		// Rebuilds the list from scratch on every update and replaces the adapter, so list
	 		// positions always match the indexes into peers that onItemClick uses. Any peer
	 		// already CONNECTED sets ON_CONNECTED and has its name and address stored; with
	 		// several connected peers, the last one in the list wins.
	 		if(progressDialog!=null && progressDialog.isShowing()){
	 			progressDialog.dismiss();
	 		}
	 		peers.clear();
	 		
	        peers.addAll(peerList.getDeviceList());
	        devListAdapter  = new DeviceListAdapter(peers, MainActivity.this, this);
	        lvDevice.setAdapter(devListAdapter);
	         
	        for(WifiP2pDevice widev : peers){
	        	if(widev.status==WifiP2pDevice.CONNECTED){
	        		ON_CONNECTED = true;
	        		
	        		editor.putString(DEVICE_NAME, widev.deviceName);
					editor.putString(DEVICE_ADDRESS, widev.deviceAddress);
					editor.commit();
					
	        	}
	        }
	    }

	TextView txtInfo;
	
	/**
	 * Switches the screen to the connected state. The stored DEVICE_NAME takes priority, and
	 * devName is used only when that key has never been written. If a shared file is waiting and
	 * the activity was not opened from the send notification, it is sent 500 ms later and the
	 * activity closes.
	 */
	void showConnectedLayout(String devName,String devAddress){
		
		connectedlayout.setVisibility(View.VISIBLE);
		
		btnSearch.setEnabled(false);
		btnDisconnect.setEnabled(true);
		
		String deviceName = preferences.getString(DEVICE_NAME, ""+devName);
		
		txtInfo.setText(getString(R.string.connected_to, deviceName));
		lvDevice.setVisibility(View.GONE);
		txtListTitle.setText(R.string.list_title_con);
		
		if(!HAS_BEEN_SENT && !"yes".equalsIgnoreCase(mIntent.getStringExtra(ON_CLICK_FROM_NOTIF))){
			
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					startSendService(receivedUri);
					MainActivity.this.finish();
					Toast.makeText(MainActivity.this, R.string.try_send_file, Toast.LENGTH_LONG).show();
					
				}
			}, 500);
		}
		
	}
	
	/**
	 * Writes "empty" to all four stored peer values and clears ON_CONNECTED before restoring the
	 * search view; startSendService then falls back to the live device address.
	 */
	void hideConnectedLayout(){
		editor.putString(DEVICE_NAME, "empty");
		editor.putString(DEVICE_ADDRESS, "empty");
		editor.putString(MAC_ADDRESS, "empty");
		editor.putString(CLIENT_IP, "empty");
		editor.commit();
		
		ON_CONNECTED = false;
		
		connectedlayout.setVisibility(View.GONE);
		lvDevice.setVisibility(View.VISIBLE);
		
		btnSearch.setEnabled(true);
		btnDisconnect.setEnabled(false);
		
		
		txtListTitle.setText(R.string.list_title);
		
	}
	
	 
	 /**
	  * Success only means the request was accepted, and the connecting dialog is closed later by
	  * onConnectionInfoAvailable; on failure the dialog, which onItemClick opened beforehand, is
	  * closed here and the reason code is shown.
	  */
	 private void connect(WifiP2pConfig config) {
	        manager.connect(channel, config, new ActionListener() {
	            @Override
	            public void onSuccess() {
	            	Ngelog.v("Sukses connect!");
	            }
	    
	            @Override
	            public void onFailure(int reason) {
	            	progressConnectingDialog.dismiss();
	                Toast.makeText(MainActivity.this, ""+getText(R.string.connect_failed)+reason,
	                        Toast.LENGTH_SHORT).show();
	                
	            }
	        });
	 }

	 /**
	  * Removes the Wi-Fi Direct group; only on success are the static flags reset and the activity
	  * finished, while a failure is just logged.
	  */
	 private void disconnect() {
	        manager.removeGroup(channel, new ActionListener() {

	            @Override
	            public void onFailure(int reasonCode) {
	                Ngelog.v("Disconnect failed. Reason :" + reasonCode);

	            }

	            @Override
	            public void onSuccess() {
	            	
	            	resetValue();
	            	finish();
	            	
	            }

	        });
	 }
	    
	 /**
	  * Chooses by this device's status: an unknown state or CONNECTED removes the group, AVAILABLE
	  * or INVITED cancels the pending connection, and any other status does neither. Discovery
	  * restarts in every case once a manager exists.
	  */
	 public void cancelConnecting( ) {
		 Ngelog.v("cancel connecting");
	    	if(manager!=null){
	    		if (getDevice() == null
		                    || getDevice().status == WifiP2pDevice.CONNECTED) {
	    			disconnect();
		        } else if (getDevice().status == WifiP2pDevice.AVAILABLE
		                || getDevice().status == WifiP2pDevice.INVITED) {

		            manager.cancelConnect(channel, new ActionListener() {

		                @Override
		                public void onSuccess() {
		                    Toast.makeText(MainActivity.this, "Aborting connection",
		                            Toast.LENGTH_SHORT).show();
		                }

		                @Override
		                public void onFailure(int reasonCode) {
		                    Toast.makeText(MainActivity.this,
		                            "Connect abort request failed. Reason Code: " + reasonCode,
		                            Toast.LENGTH_SHORT).show();
		                }
		            });
		        }
	    		
	    		discoverChannel();
	    	}
	 }

	ProgressDialog progressDialog;
	DeviceListAdapter devListAdapter;
	
	/**
	 * The given address is used unless the wifidirect.server system property is set;
	 * startSendService compares the local address with it to pick the target host.
	 */
	public static final String IP_SERVER = System.getProperty("wifidirect.server", "192.168.49.1");
	
	/**
	 * Shown by onItemClick; closed when connection info arrives or the connect request fails.
	 */
	ProgressDialog progressConnectingDialog;
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// One background receiver is started per listening cycle: server_running is set right
		// after execute and cleared when the task closes its socket.
		if(progressConnectingDialog!=null && progressConnectingDialog.isShowing()){
			progressConnectingDialog.dismiss();
		}
		
        if (!server_running) {
        	new ReceiveFileAsyncTask(this, this).execute();
        	server_running = true;
        }
        
        // Uses this device's own status from the static device field, not the info argument, so
        // updateThisDevice must have run first.
        if(device.status==WifiP2pDevice.CONNECTED){        	
        	showConnectedLayout(device.deviceName, device.deviceAddress);
        	ON_CONNECTED = true;
        }
        
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long index) {
		
		// position comes from the adapter built over peers, so it indexes the same list.
		final WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = (peers.get(position)).deviceAddress;
		
        // Push-button WPS setup.
        config.wps.setup = WpsInfo.PBC;
       
        

        // Any previous connecting dialog is closed first, so only one is showing.
        if (progressConnectingDialog != null && progressConnectingDialog.isShowing()) {
        	progressConnectingDialog.dismiss();
        }
        
        progressConnectingDialog =  ProgressDialog.show(this, null, 
                getText(R.string.connectig) + config.deviceAddress, true,
                true, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	// Cancelling the dialog asks the framework to abort the pending connect;
                    	// the outcome is only reported with a toast.
                    	if(manager!=null){
        	       			 manager.cancelConnect(channel, new ActionListener() {
         				
         				@Override
         				public void onSuccess() {
         					Toast.makeText(mContext, getText(R.string.abort), Toast.LENGTH_SHORT).show();
         					
         				}
         				
         				@Override
         				public void onFailure(int reasonCode) {
         					Toast.makeText(mContext, ""+getText(R.string.abort_failed)+reasonCode, Toast.LENGTH_SHORT).show();
         				}
         			});
                    	}
                    }
                });
        // Called after the dialog exists, because connect's failure path dismisses it.
        connect(config);
	} 
	
	 
	public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
		this.isWifiP2pEnabled = isWifiP2pEnabled;
	}
	
	/**
	 * device is static, so this assignment updates the value every instance and the static helpers
	 * read.
	 */
	public void updateThisDevice(WifiP2pDevice device) {
        this.device = device;
        Ngelog.v("update device : "+device.deviceName+" , device status : "+device.status);
        
    }

	private WifiP2pDevice getDevice() {
            return device; 	
  
    }
	

	/**
	 * Restarts discovery, clears the stored peer and the connected view, then resets the static
	 * flags and cancels the notification.
	 */
	public void afterDisconnected(){
		Ngelog.v("peers : "+peers.size());
		
		discoverChannel();
		hideConnectedLayout();
		resetValue();
		
	}
	
	/**
	 * Same effect as resetValue, so a failed send clears the pending share state and allows a new
	 * share.
	 */
	public static void failOnSending(){
		
		resetValue();
	}
	
	public static void startValue(){
		ON_CONNECTED = true;
	}
	
	/**
	 * Returns the share state to idle: no connection, nothing pending, no multi-file run. The
	 * shared notification is cancelled only if a send or receive has already created the manager.
	 */
	public static void resetValue(){
		ON_CONNECTED = false;
		HAS_BEEN_SENT = true;
		MULTIPLE_SENT = false;
		MULTIPLE_SENT_INDEX = 0;
		
		
		if(mNotifyManager!=null){
			mNotifyManager.cancel(NOTIFY_ME_ID);
		}
		
	}
	
	/**
	 * List-button callback; removes the group the same way the disconnect button does.
	 */
	@Override
	public void disconnectClick() {
		disconnect();
	}
	
	@Override
	public void onChannelDisconnected() {
	}
	
	
	/**
	 * notification
	 * 
	 */
	static int sendSize;
	
	/**
	 * One id serves both the send and receive notifications, so each new notification replaces the
	 * previous one.
	 */
	final static private int NOTIFY_ME_ID=1337;
	/**
	 * Shared by sendFile, notifyID, receiveFile and resetValue; each send or receive creates a new
	 * builder.
	 */
	static NotificationManager mNotifyManager;
	static Builder mBuilder;
	/**
	 * destFile is the name read from the incoming stream and is rebuilt on each receive;
	 * ON_CLICK_FROM_NOTIF is the extra key that marks launches from the send notification.
	 */
	static String destFile = "",ON_CLICK_FROM_NOTIF = "fromNotif";
	
	/**
	 * Returns the text after the last dot: "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz"; a
	 * name with no dot comes back whole, because lastIndexOf returns -1 and the substring starts
	 * at 0.
	 */
	private static String getFileType(String path){
		return (path.substring(path.lastIndexOf(".")+1));
	}
	
	/**
	 * getCanonicalPath collapses ".." and symlinks, and the result must lie under the base plus a
	 * separator. "a.jpg" passes; "../x.jpg" resolves outside and fails; an empty name resolves to
	 * the base itself and fails because the separator is missing.
	 */
	private static boolean isInsideMainDirectory(String name) throws IOException {
		String base = new File(mainDirectory).getCanonicalPath();
		String target = new File(mainDirectory + name).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	/**
	 * Latest send percentage, written by the sending thread and read by runnables posted to the
	 * main thread.
	 */
	static float increament;
	/**
	 * Reads one transfer: a name ending in '\n', then the file body until the peer closes the
	 * connection. The body goes into tempFile through out, and only on success is tempFile renamed
	 * to mainDirectory plus the name and that path returned. Any IOException closes both streams,
	 * posts a failure notification and toast, and returns "" without renaming the temp file. The
	 * progress dialog is touched only inside runnables posted to mainHandler.
	 */
	public static String receiveFile(InputStream inputStream, OutputStream out,File tempFile, final Context context) {
		Ngelog.v("receiving file");

		 mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         mBuilder = new NotificationCompat.Builder(context);
         mBuilder.setContentTitle(context.getText(R.string.download))
	    	    .setSmallIcon(R.drawable.ic_launcher);
         
         final Intent notifyIntent;
      
     
        
        // 1024-byte copy buffer; a read may return fewer bytes, and only len of them are written.
        byte buf[]  = new byte[1024];
        int len;
        // Cleared because destFile is static and the name is built by appending.
        destFile = "";
        try {
        	int c;
        	// the file name comes first, terminated by a newline
            	while((c = inputStream.read())!='\n'){
            		// Each byte becomes one char, so the name is read byte by byte; reaching end
            		// of stream before '\n' aborts with no file.
            		if(c == -1) throw new IOException("connection closed before file name was received");
            		destFile+=(char)c;
            		
            	}
            	
            	// Names that would land outside mainDirectory are rejected before anything is
            	// renamed into place.
            	if(!isInsideMainDirectory(destFile)){
            		throw new IOException("Invalid file name : "+destFile);
            	}
            	
            	String fileType = getFileType(destFile);
            	String mimeType = "*/*";
            	
            	 notifyIntent = new Intent();
            	 notifyIntent.setAction(android.content.Intent.ACTION_VIEW);
            	 	if(fileType.matches("jpg|gif|png"))
            		 mimeType = "image/*";
            	 	else if(fileType.matches("mp3|wma|wav|flac|aac"))
                 		mimeType = "audio/mp3";
                 	else if(fileType.matches("wmv|mp4|flv|3gp|avi"))
                 		mimeType = "video/mp4";
                 	else if(fileType.matches("vcf"))
                 		mimeType = "text/x-vcard";
            	 	
            	 	// The view intent points at the final path, which exists only after the rename
            	 	// at the end.
            	 	notifyIntent.setDataAndType(Uri.parse("file://"+mainDirectory+destFile), mimeType);
            	 	
                // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its
                // extras with these.
                final PendingIntent pendingIntent = PendingIntent.getActivity(
                		context,
                		0,
                		notifyIntent,
                		PendingIntent.FLAG_UPDATE_CURRENT);
                
                mBuilder.setContentText(""+destFile);
                
                mainHandler.post(new Runnable() {
     				
     				@Override
     				public void run() {
     					// Indeterminate progress, since no size is sent ahead of the body.
     					mBuilder.setProgress(0, 0, true);
     					mNotifyManager.notify(NOTIFY_ME_ID, mBuilder.build());
     					
     				}
     			});
                
            	// Copies until read returns -1, which happens only when the sender closes its
            	// side, because the body has no length prefix.
            	while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }  
            	
            	mainHandler.post(new Runnable() {
     				
     				
     				@Override
     				public void run() {
     					// The tap target is attached only on completion, so tapping opens the
     					// finished file.
     					mBuilder.setContentIntent(pendingIntent);
     					 receiveProgressBar.dismiss();
     		                
     		             mBuilder.setProgress(0,0,false);
     		             mBuilder.setContentTitle("Download complete").setContentText(destFile);
     		             mBuilder.setAutoCancel(true);
     		             
     		             notifSound = Uri.parse("android.resource://com.fenrira.wifidirect/" + R.raw.finish_sent);
     		             mBuilder.setSound(notifSound);
     					mNotifyManager.notify(NOTIFY_ME_ID, mBuilder.build());
     					
     				}
     			});
            	
	            // Both streams are closed before the rename below; out is the FileOutputStream on
	            // tempFile.
	            out.close();
	            inputStream.close();
        } catch (final IOException e) {
        	Ngelog.v("error receive File : "+e.toString());
        	// Errors while closing are ignored, so the failure notification still posts.
        	try {
        		out.close();
        		inputStream.close();
        	} catch (IOException closing) {
        	}
        	mainHandler.post(new Runnable() {
				
            	 
            	 
				@Override
				public void run() {
					 Toast.makeText(context,
    	                      "ERROR retrieving file : " + String.valueOf(e),
    	                      Toast.LENGTH_LONG).show();
					 
		             mBuilder.setProgress(0,0,false);
		             mBuilder.setContentText("Download failed");
		            
		             notifSound = Uri.parse("android.resource://com.fenrira.wifidirect/" + R.raw.finish_sent);
		             mBuilder.setSound(notifSound);
		             mBuilder.setAutoCancel(true);
		             
		             mNotifyManager.notify(NOTIFY_ME_ID, mBuilder.build());
					
				}
			});
        	
            return "";
        }
        
        // tempFile and the target are both in mainDirectory, so the move stays within one folder.
        tempFile.renameTo(new File(mainDirectory+destFile));
        
        return mainDirectory+destFile;
    }
	/**
	 * Opens an image picker; the choice comes back in onActivityResult under
	 * CHOOSE_FILE_RESULT_CODE.
	 */
	@Override
	public void loadFile() {
		 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
         intent.setType("image/*");
         startActivityForResult(intent, CHOOSE_FILE_RESULT_CODE);
	}
	String galleryString = "";
	 /**
	  * Sends whatever Uri comes back without checking requestCode or resultCode; only a null data
	  * intent stops it.
	  */
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         
         // no data when the picker was cancelled
         if(data == null){
        	 return;
         }
         
         Uri uri = data.getData();

         
         startSendService(uri);
         
     }
	 
	 
	 /**
	  * Resolves the Uri to a file path, works out where to send, stores the peer's MAC and IP, and
	  * starts FileTransferService with the file's Uri, size, name, host and port. The stored
	  * DEVICE_ADDRESS is used when known, otherwise the live device address; in either case every
	  * "99" in it is replaced by "19" before Utils.getIPFromMac runs. Any exception, such as a
	  * null path or no known device, goes to failOnSending, which clears the pending share.
	  */
	 void startSendService(Uri mUri){
		 
		 try {
			
			 
			 
			 galleryString = getPath(mUri);
	         // Text after the last "/": "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path with no slash
	         // is kept whole.
	         fileStaticName = galleryString.substring(galleryString.lastIndexOf("/")+1);
	         
	         File file = new File(galleryString);
	         
	        client_mac_fixed = preferences.getString(MAC_ADDRESS, "empty");
			clientIP = preferences.getString(CLIENT_IP, "empty");
			
			
			if("empty".equalsIgnoreCase(preferences.getString(DEVICE_ADDRESS, "empty"))){
				client_mac_fixed = device.deviceAddress.replace("99", "19");
			}else{				
				client_mac_fixed = preferences.getString(DEVICE_ADDRESS, "empty").replace("99", "19");
			}
			
			clientIP = Utils.getIPFromMac(client_mac_fixed);
			Ngelog.v("masuk sini : "+clientIP);
			
			editor.putString(MAC_ADDRESS, client_mac_fixed);
			editor.putString(CLIENT_IP, clientIP);
			editor.commit();
	         
	           
	            Intent serviceIntent = new Intent(MainActivity.this, FileTransferService.class);
	            serviceIntent.setAction("com.fenrira.wifidirect.SEND_FILE");
	            
	            serviceIntent.putExtra("file_url", mUri.toString());
	            // The size is cast to int; File.length returns 0 for a file that does not exist.
	            serviceIntent.putExtra("file_size", (int)file.length());
	            serviceIntent.putExtra("file_name", galleryString.substring(galleryString.lastIndexOf("/")+1)); 
	            String localIP = Utils.getLocalIPAddress();
	           
	            Ngelog.v("Local IP : "+clientIP+" jiaaa");
	            // the group owner sends to the client, a client sends to the group owner
	           if(localIP.equals(IP_SERVER)){
	        		 serviceIntent.putExtra("go_host", clientIP); 	   
	           }else{
	        		 serviceIntent.putExtra("go_host", IP_SERVER);
	           }
	            
	            serviceIntent.putExtra("go_port", PORT);
	            startService(serviceIntent);
		} catch (Exception e) {
			Ngelog.v("exception startService : "+e.getLocalizedMessage());
			failOnSending();
		}
	 }
	 

	 public String getPath(Uri uri) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        String result = null;
	        if(cursor!=null){
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            // Only the first row is read.
	            cursor.moveToFirst(); 
	            result =  cursor.getString(column_index);
	        }
	        
	        if(result == null){
	        	result = uri.getPath();
	        }
	        return result;
	    }
	 
	 
	 /**
	  * Posts the sending notification under NOTIFY_ME_ID. Tapping it reopens MainActivity with
	  * ON_CLICK_FROM_NOTIF set to "yes", which onCreate and showConnectedLayout check before
	  * starting another send. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent so the extra
	  * is current.
	  */
	 private static void notifyID(final Context c,String fileName){
		 
       mNotifyManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
       mBuilder = new NotificationCompat.Builder(c);
       
       Intent mIntent = new Intent(c, MainActivity.class);
       mIntent.putExtra(ON_CLICK_FROM_NOTIF, "yes");
       // SINGLE_TOP delivers the intent to an existing top instance instead of creating another.
       mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
       final PendingIntent pendingIntent = PendingIntent.getActivity(
    		    c,
    		    0,
    		    mIntent,
    		    PendingIntent.FLAG_CANCEL_CURRENT);
        
       mBuilder.setContentIntent(pendingIntent);
       mBuilder.setContentTitle(c.getString(R.string.send_file, fileName))
    		    .setContentText(""+fileName)
    		    .setSmallIcon(R.drawable.ic_launcher)
    		    .setAutoCancel(true);
       
       mNotifyManager.notify(NOTIFY_ME_ID, mBuilder.build());
	 }
	 
	 /**
	  * Copies the input to the socket stream in 1024-byte chunks, counting bytes sent against
	  * fileSize. Returns true after both streams close and onSent runs; returns false on any
	  * IOException, which also sets HAS_BEEN_SENT so a new share can start. The notification is
	  * updated from this thread, while view updates go through mainHandler.
	  */
	 public static boolean sendFile(InputStream inputStream, OutputStream out, int fileSize,final Context context, final String fileName) {
		 
		 byte[] buf = new byte[1024];

         int len;
	     int sentSize = 0, oldSentSize = 0;
	     boolean isSuccess = true;
	     
	     notifyID(context, fileName);
         try {
             while ((len = inputStream.read(buf)) != -1) {
            	 
                 out.write(buf, 0, len);
                 
                 sentSize += len;
                 // Percentage of fileSize: 512000 of 1024000 bytes gives 50.0, and sendSize is the
                 // same count in whole KB, here 500.
                 increament =(float)( ((double)sentSize/(double)fileSize)*100);
                 sendSize = sentSize/1024;
                 
                 // The notification is refreshed only after more than 1000 KB since the last
                 // refresh: first at 1001 KB, then next above 2001 KB, which limits notify calls.
                 if(sendSize - oldSentSize>1000){
                	 mBuilder.setProgress(100, (int)increament, false);
                     mNotifyManager.notify(NOTIFY_ME_ID, mBuilder.build());
                	 oldSentSize = sendSize;
                 }
                 
                 
                 // One runnable is posted per chunk, and each reads the static increament and
                 // sendSize when it runs, so it shows the latest values rather than those of its
                 // own chunk.
                 mainHandler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					progressSent.setProgress((int)increament);
    					int sizetxt = fileSize/1024;
    					txtSendSize.setText(sendSize+"/"+sizetxt+" KB");
    					
    					
    				}
    			});
                 
             }
             
             
             // Runs after the last chunk: it clears the send views and replaces the progress
             // notification with a completed one.
             mainHandler.post(new Runnable() {
 				
 				@Override
 				public void run() {
                	mNotifyManager.cancel(NOTIFY_ME_ID);
 					progressSent.setProgress(0);
 					txtSend.setText("");
 					txtSendSize.setText("");
 					
                     mBuilder.setContentTitle(fileName).setContentText("Completely sent");
    			     mBuilder.setProgress(100,100,false);
    			     mBuilder.setAutoCancel(true);
                     mNotifyManager.notify(NOTIFY_ME_ID, mBuilder.build());
                     
                     
                     fileStaticName ="";
                     
                     Toast.makeText(context, fileName+" has been sent.", Toast.LENGTH_SHORT).show();
					
                     increament =0;
 				}
 			});
             
             
             out.close();
             inputStream.close();
             // Continues a multi-file run or marks the share finished.
             onPostSending.onSent();
         } catch (IOException e) {
        	 isSuccess = false;
        	 HAS_BEEN_SENT = true;
             Ngelog.v("SendFile Exception : "+e.toString());
         }
         return isSuccess;
     }



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}



	/**
	 * Starts listening for the next file; onPostExecute calls this once the previous task has
	 * finished and server_running is false.
	 */
	@Override
	public void onReceived() {
		
		Ngelog.v("on posted sending file...");
		new ReceiveFileAsyncTask(this, this).execute();
    	server_running = true;
	}
	
	/**
	 * Listens on PORT for one incoming connection, hands it to receiveFile, and on success opens
	 * the file in a viewer and asks the current activity to start the next listener.
	 */
	public static class ReceiveFileAsyncTask extends AsyncTask<Void, Void, String>{
		final Context context;
		
		public ReceiveFileAsyncTask(Context context, OnPostSendingFileListener onPost) {
			this.context = context;
			
			
			
		}
		@Override
 		protected void onPreExecute() {
     		super.onPreExecute();
     		
     	 }
		 /**
		  * Returns the saved path, "" when receiveFile failed, or null when opening the socket or
		  * the setup threw; onPostExecute acts only on a non-empty path.
		  */
		 @Override
	        protected String doInBackground(Void... params) {
	            ServerSocket serverSocket = null;
	            Socket client = null;
	            try {

	                /** Create a server socket and wait for client connections. This
	                 * call blocks until a connection is accepted from a client */
	                serverSocket = new ServerSocket(MainActivity.PORT);
	                Ngelog.v("Server: Socket opened");
	                // Blocks this background thread until a peer connects.
	                client = serverSocket.accept();
	                Ngelog.v("Server: connection done");

	                /**
	                 * A client has connected; its stream is written to a temp file
	                 * that is renamed once the file name is known
	                 */
	                InputStream inputstream = client.getInputStream();
	                
	                // Every transfer writes to the same .temp file inside mainDirectory.
	                String createdFileName=".temp";
	                File tempFile = new File(mainDirectory + createdFileName);
	                File dirs = new File(tempFile.getParent());
	                
	                // Creates mainDirectory on first use.
	                if (!dirs.exists())
	                    dirs.mkdirs();
	                
	                // createNewFile does nothing if the file exists; the FileOutputStream below
	                // truncates it anyway.
	                tempFile.createNewFile();
	                
	                String filename = receiveFile(inputstream, new FileOutputStream(tempFile), tempFile, context);
	                
	                // Closing the server socket frees PORT before the next task opens it; the
	                // client socket was already closed through its input stream in receiveFile.
	                serverSocket.close();
	                server_running = false;
	                
	               if(!filename.equalsIgnoreCase("")){
	            	   final String newFile = filename;
	            	   mainHandler.post(new Runnable() {
    				
	            		   @Override
	            		   public void run() {
	            			   Toast.makeText(context, "new file has been received :\n" +newFile, Toast.LENGTH_SHORT).show();
								// Rebuilds the path from the external storage root and the part
								// after the last slash: ".../WiFi_Direct/a.jpg" gives "/a.jpg",
								// appended to "/WiFi_Direct".
								scanFile(Environment.getExternalStorageDirectory()+"/WiFi_Direct"+newFile.substring(newFile.lastIndexOf("/")));
	            		   }
	            	   });
	               }
	               
	                Ngelog.v("File destination : @" + filename);
	                return filename;
	            } catch (IOException e) {
	                Ngelog.v("error receiver file : "+e.getMessage());
	                try {
	                	if (serverSocket != null) {
	                		serverSocket.close();
	                	}
	                	if (client != null) {
	                		client.close();
	                	}
	                } catch (IOException closing) {
	                }
	                // Cleared so the next onConnectionInfoAvailable can start a new listener.
	                server_running = false;
	                return null;
	            }
	        }

	        /**
	         * Open the received file with an activity that can handle its type
	         */
	        @Override
	        protected void onPostExecute(String result) {
	            // Opens the received file with ACTION_VIEW using the same kind of extension
	            // mapping as receiveFile, then restarts listening through onPostSending if no
	            // listener is active.
	            if (result != null && !result.equalsIgnoreCase("")) {
	            	
	            	String fileType = getFileType(result);
                	String mimeType = "*/*";
                	
                	 Intent notifyIntent = new Intent();
                	 notifyIntent.setAction(android.content.Intent.ACTION_VIEW);
                	 	if(fileType.matches("jpg|gif|png"))
                		 mimeType = "image/*";
                	 	else if(fileType.matches("mp3|wma|wav|flac|aac"))
                     		mimeType = "audio/mp3";
                     	else if(fileType.matches("wmv|mp4|flv|3gp"))
                     		mimeType = "video/mp4";
                     	else if(fileType.matches("vcf"))
                     		mimeType = "text/x-vcard";
                	 	
	                
	                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    
            	 	notifyIntent.setDataAndType(Uri.parse("file://" + result), mimeType);
            	 	
                    // Started from the context passed to the constructor.
                    context.startActivity(notifyIntent);
                    
                    if (!server_running) {
    		        	onPostSending.onReceived();
    		        }
	                
	                
	            }
	            
	            
	        }
	}
	
	/**
	 * Opens HelpActivity; CLEAR_TOP reuses an instance already on the stack instead of stacking a
	 * new one.
	 */
	public void showMenu(View v){
		
		Intent mIntent = new Intent(MainActivity.this, HelpActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(mIntent);
		
	}
	
	/**
	 * Connects a scanner, scans the file once connected, and disconnects when the scan completes;
	 * the connection is held in static msCon so the callbacks can reach it.
	 */
	public static void scanFile(final String fileName){
		msCon = new MediaScannerConnection(mContext, new MediaScannerConnectionClient(){
            @Override
            public void onMediaScannerConnected(){
                msCon.scanFile(fileName, null);
            }
            
            @Override
            public void onScanCompleted(String path, Uri uri){
                msCon.disconnect();
                msCon = null;
            }
        });
        msCon.connect();
	}
	
	/**
	 * Advances a multi-file run. With three Uris, after item 0 the index becomes 1, which is
	 * within 0 to 2, so item 1 is sent 1000 ms later; after item 2 the index becomes 3 and the run
	 * ends with all flags reset. A single-file send just marks the share finished.
	 */
	public void onSent(){
		if(MULTIPLE_SENT){
			MULTIPLE_SENT_INDEX++;
			if(MULTIPLE_SENT_INDEX<=(parcebleList.size()-1)){
				mainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						// MULTIPLE_SENT_INDEX is read when the runnable runs, not when it was
						// posted.
						startSendService(parcebleList.get(MULTIPLE_SENT_INDEX));
						
					}
				}, 1000);
			}else{
				MULTIPLE_SENT = false;
				MULTIPLE_SENT_INDEX = 0;
				HAS_BEEN_SENT = true;
			}
		}else{
			HAS_BEEN_SENT = true;
		}
	}
	
	/**
	 * Reports whether any running service has the FileReceiveService class name; Integer.MAX_VALUE
	 * asks for every running service.
	 */
	private boolean isWifiDirectServiceRunning() {

	      ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

	      for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

	            String serviceName = "com.fenrira.wifidirect.services.FileReceiveService";

	            if (serviceName.equals(service.service.getClassName()))
	                  return true;
	      }
	      return false;
	}
	
	/**
	 * Same check as above, against WifiDirectStopService's class name.
	 */
	private boolean isWifiDirectStopServiceRunning() {

	      ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

	      for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

	            String serviceName = WifiDirectStopService.class.getName();

	            if (serviceName.equals(service.service.getClassName()))
	                  return true;
	      }
	      return false;
	}

}
