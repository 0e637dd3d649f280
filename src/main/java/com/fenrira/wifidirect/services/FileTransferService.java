/*
 * Sends one file per ACTION_SEND_FILE intent. It connects a TCP socket to the host and port from
 * the extras and opens the file URI through the ContentResolver. The name, a newline and the
 * content then go to MainActivity.sendFile as one stream. IOException or IllegalArgumentException
 * is reported through MainActivity.failOnSending, and the bound socket is closed afterwards.
 */
package com.fenrira.wifidirect.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrira.wifidirect.MainActivity;
import com.fenrira.wifidirect.util.Ngelog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A service that process each file transfer request i.e Intent by opening a
 * socket connection with the WiFi Direct Group Owner and writing the file
 */
public class FileTransferService extends IntentService {

	/**
	 * Connect timeout in milliseconds; if no connection is made within 5 s, connect throws and the
	 * send is reported as failed.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	public static final String ACTION_SEND_FILE = "com.fenrira.wifidirect.SEND_FILE";
	public static final String EXTRAS_FILE_PATH = "file_url";
	public static final String EXTRAS_FILE_NAME = "file_name";
	/**
	 * Read with getInt, so a missing value reads as 0.
	 */
	public static final String EXTRAS_FILE_SIZE = "file_size";
	public static final String EXTRAS_ADDRESS = "go_host";
	public static final String EXTRAS_PORT = "go_port";

	public FileTransferService(String name) {
		super(name);

	}

	/**
	 * The no-argument constructor is the one the platform uses when it creates the service.
	 */
	public FileTransferService() {
		super("FileTransferService");
	}
	Context context;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// onHandleIntent runs on the IntentService worker thread, handling queued intents one at a
		// time.
		context = getApplicationContext();
		
		if (intent.getAction().equals(ACTION_SEND_FILE)) {
			String fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
			String fileName = intent.getExtras().getString(EXTRAS_FILE_NAME);
			int fileSize = intent.getExtras().getInt(EXTRAS_FILE_SIZE);
			String host = intent.getExtras().getString(EXTRAS_ADDRESS);
			Ngelog.v("HOST BOSS : "+intent.getExtras().getString(EXTRAS_ADDRESS));
			Socket socket = new Socket();
			int port = intent.getExtras().getInt(EXTRAS_PORT);
			
			try {
				Ngelog.v("Opening client socket - "+fileSize);
				// Binding with null picks an ephemeral local port, so isBound() is true in finally
				// even when connect fails.
				socket.bind(null);
				// InetSocketAddress throws IllegalArgumentException for a port outside 0–65535,
				// which the second catch handles.
				socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);
				Ngelog.v("Client socket - " + socket.isConnected());
				OutputStream stream = socket.getOutputStream();
				ContentResolver cr = context.getContentResolver();
				InputStream is = null;
				try {
					is = cr.openInputStream(Uri.parse(fileUri));
				} catch (FileNotFoundException e) {
					Ngelog.v(e.toString());
					// Rethrown so the outer catch reports the failure through failOnSending.
					throw e;
				}
				
				// the file name followed by a newline is sent ahead of the file content
				List<InputStream> mList = Arrays.asList(new ByteArrayInputStream((fileName+"\n").getBytes()),is);
				
				// SequenceInputStream yields the name header to its end and then the file, so
				// sendFile sees one stream. The name must not contain a newline, because the
				// receiver stops reading the name at the first one.
				MainActivity.sendFile(new SequenceInputStream(Collections.enumeration(mList)), stream, fileSize, context, fileName);
				
				
				Ngelog.v("Client: Data written");
			} catch (IOException e) {
				Ngelog.v("exception on sending service : "+e.getMessage());
				
				MainActivity.failOnSending();
					
			}catch (IllegalArgumentException e) {
				Ngelog.v("exception on sending service : "+e.getMessage());
				
				MainActivity.failOnSending();
					
			}finally {
				if (socket != null) {
					// A bound socket is closed here, connected or not.
					if (socket.isBound()) {
						try {
							socket.close();
						} catch (IOException e) {
							// Give up
							e.printStackTrace();
						}
					}
				}
			}

		}
	}
}
