/*
 * Runs a one-file-at-a-time TCP receiver. The service starts a background task that listens on
 * MainActivity.PORT and accepts one sender. The task reads a newline-terminated file name and then
 * the file bytes, and stores them under mainDirectory. It writes into a shared temporary file,
 * renames it once the stream ends, and posts notification and toast updates through a static
 * Handler. When the task finishes it calls back onReceived, which launches a fresh task, so the
 * listener keeps restarting until opening the port fails. The static fields server_running,
 * destFile, mBuilder and mNotifyManager are shared by the service, every task and receiveFile.
 */
package com.fenrira.wifidirect.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenrira.wifidirect.MainActivity;
import com.fenrira.wifidirect.R;
import com.fenrira.wifidirect.interfaces.OnPostSendingFileListener;
import com.fenrira.wifidirect.util.Ngelog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Acts as its own OnPostSendingFileListener so each finished task can start the next one; binding
 * is not supported, as onBind returns null.
 */
public class FileReceiveService extends Service implements OnPostSendingFileListener{
	

	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private BroadcastReceiver receiver = null;
	private IntentFilter intentFilter = new IntentFilter();
	private Context context;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		Ngelog.v("receive service is on");

		// The task gets the service both as its Context and as the listener it calls once a
		// transfer ends.
		new FileReceiveAsyncTask(context,this).execute();

		// Set after execute() returns; the background task clears it once it closes its server
		// socket, and onPostExecute checks it before restarting.
		server_running = true;
		
		
	}



	/**
	 * Accepts one connection per execution. It returns the stored path, "" when receiving fails
	 * after the socket opened, or null when the server socket could not be created.
	 */
	public static class FileReceiveAsyncTask extends AsyncTask<Void, Void, String> {
		
		final Context context;
		private final OnPostSendingFileListener onPost;
		/**
		 * Becomes true only after receiveFile returned a non-empty path; onPostExecute opens a
		 * viewer only in that case.
		 */
		private boolean succeedReceive = false;
		
		public FileReceiveAsyncTask(Context context,OnPostSendingFileListener onPost){
			 this.context = context;
			 this.onPost = onPost;

		}
		@Override
		protected String doInBackground(Void... params) {
			String originalFileName = null;
			ServerSocket serverSocket = null;
			Socket client = null;
			
			try {
				/**
				 * Create a server socket and wait for client connections. This
				 * call blocks until a connection is accepted from a client
				 */
				serverSocket = new ServerSocket(MainActivity.PORT);
				Ngelog.v("Server: Socket opened");
				// Blocks this background thread until a sender connects on MainActivity.PORT.
				client = serverSocket.accept();
				Ngelog.v("Server: connection done");

				
				
				/**
				 * If this code is reached, a client has connected.
				 * Save the input stream from the client to a temporary file
				 */
				InputStream inputstream = client.getInputStream();
				// Every transfer writes to the same mainDirectory + ".temp" file, which
				// receiveFile renames after the last byte arrives; parent directories are created
				// first so createNewFile has somewhere to write.
				String createdFileName = ".temp";
	            File f = new File(mainDirectory + createdFileName);
	            File dirs = new File(f.getParent());
	            if (!dirs.exists())
	                dirs.mkdirs();
	            f.createNewFile();





				// receiveFile closes both streams itself and reports failure as an empty string
				// instead of throwing.
				originalFileName = receiveFile(inputstream, new FileOutputStream(f),f,context);
				// Closing the listener and clearing server_running here lets onPostExecute start a
				// new task bound to the same port.
				serverSocket.close();
				server_running = false;
				
				
				if(originalFileName.equalsIgnoreCase("")){
					succeedReceive = false;
				}else{
					
					
					succeedReceive = true;
					
					// Posted through the Handler because a Toast needs a thread with a Looper,
					// which this background thread lacks.
					progressBarHandler.post(new FileReceivedToast(this,originalFileName));
					
					
					Ngelog.v("File destination : @"+originalFileName);
				}
			} catch (IOException e) {
				Ngelog.v("error receiver file : "+e.getMessage());
				// The ServerSocket could not be created, so null tells onPostExecute not to
				// restart the listener.
				if (serverSocket == null) {
					return null;
				}
				try {
					serverSocket.close();
					if (client != null) {
						client.close();
					}
				} catch (IOException closing) {
				}
				server_running = false;
				return "";
			}

			return originalFileName;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result (the port could not be opened) starts no new listener. An empty result
			// still restarts the server but opens no viewer, because succeedReceive stays false.
			if (result != null) {
				String type = getFileType(result);
				
				String mime = "*/*";
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				
				if(type.matches("jpg|gif|png")){
					mime = "image/*";
				}else if(type.matches("mp3|wma|wav|flac|aac")){
					mime = "audio/mp3";
				}else if(type.matches("wmv|mp4|flv|3gp")){
					mime = "video/mp4";
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setDataAndType(Uri.parse("file://" + result), mime);
				
				if(succeedReceive){
					context.startActivity(intent);
				}
				
				// restart the server for the next incoming file
				if (!server_running) {
					onPost.onReceived();
				}
			}

		}

		
		
		
		@Override
		protected void onPreExecute() {
		}


		

	}


	/**
	 * Returns the text after the last dot, so "/x/song.mp3" gives "mp3"; with no dot lastIndexOf
	 * is -1 and the whole path comes back.
	 */
	private static String getFileType(String path){
		return path.substring(path.lastIndexOf(".")+1);
	}
	
	/**
	 * Compares canonical paths so segments like ".." are resolved first. "../x" lands outside the
	 * base and yields false. An empty name resolves to the base itself, which lacks the trailing
	 * separator, so it is rejected too.
	 */
	private static boolean isInsideMainDirectory(String name) throws IOException {
		File base = new File(mainDirectory).getCanonicalFile();
		File target = new File(mainDirectory + name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
	
	/**
	 * Reads the name bytes up to the first newline, then every remaining byte as content until the
	 * sender closes. Returns mainDirectory + name on success, or "" on any IOException. The name
	 * is kept in the static destFile, which the posted runnables and the final rename read.
	 */
	public static String receiveFile(InputStream inputstream, OutputStream out, File f, Context context) {
		
		Ngelog.v("receiving file");
		
		// Builder and manager are static so the runnables posted below update the same
		// notification under NOTIFY_ME_ID.
		mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("File Download")
		    .setContentText("Download in progress")
		    .setSmallIcon(R.drawable.ic_launcher);

		
		byte buf[] = new byte[1024];
		int len;
		// Reset on every call because the name is built by appending one char at a time.
		destFile = "";
		
		try {
			while (true) {
				/*
				 * notice:
				 * inputstream.read() will block if no data return
				 */
				
				if((char)(len = inputstream.read()) == '\n') break;
				if(len == -1) throw new IOException("connection closed before file name was received");
				destFile+= (char) len;
			}
			
			// Checked before any content is read, so a name that escapes mainDirectory aborts the
			// transfer and the catch below reports the failure.
			if (!isInsideMainDirectory(destFile)) {
				throw new IOException("invalid file name : " + destFile);
			}
			
			int r;
			
			String type = getFileType(destFile);
			
			String mime = "*/*";
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			
			if(type.matches("jpg|gif|png")){
				mime = "image/*";
			}else if(type.matches("mp3|wma|wav|flac|aac")){
				mime = "audio/mp3";
			}else if(type.matches("wmv|mp4|flv|3gp")){
				mime = "video/mp4";
			}
			intent.setDataAndType(Uri.parse("file://" + mainDirectory+destFile), mime);
			
			
			// Tapping the notification opens the final path with the MIME type chosen above, even
			// while the bytes are still going to the temp file.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(contentIntent);
			mBuilder.setContentTitle(""+destFile);
			
			progressBarHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Sets an activity indicator for an operation of indeterminate length
					mBuilder.setProgress(0, 0, true);
					// Issues the notification
					mNotifyManager.notify(FileReceiveService.NOTIFY_ME_ID, mBuilder.build());
			        
				}
			});
			
			
			
			// Copies in 1024-byte chunks; read returning -1 when the sender closes is the only end
			// signal, since no length is received.
			while ((r = inputstream.read(buf)) != -1) {
				out.write(buf,0,r);
			}
			
			progressBarHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Removes the progress indicator
			        mBuilder.setProgress(0, 0, false);
			        // Issues the notification
			        mBuilder.setContentText("Download complete");
			        	
			        	
			            
			        // The same sound resource is used for completion and failure.
			        notifSound = Uri.parse("android.resource://com.fenrira.wifidirect/" + R.raw.finish_sent);
			        mBuilder.setSound(notifSound);
			        mBuilder.setAutoCancel(true);
			        
			        mNotifyManager.notify(FileReceiveService.NOTIFY_ME_ID, mBuilder.build());
			        
				}
			});
			
			
			
			out.close();
			inputstream.close();
		} catch (IOException e) {
			Ngelog.v("error receive File : "+e.toString());
			try {
				out.close();
				inputstream.close();
			} catch (IOException closing) {
			}
			progressBarHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// The toast shows the exception text itself, followed by a "Download failed"
					// notification.
					Toast.makeText(context, "ERROR retrieving file : " + e, Toast.LENGTH_LONG).show();
					
					mBuilder.setProgress(0, 0, false);
			        // Issues the notification
			        mBuilder.setContentText("Download failed");

			        notifSound = Uri.parse("android.resource://com.fenrira.wifidirect/" + R.raw.finish_sent);
			        
			        mBuilder.setSound(notifSound);
			        mBuilder.setAutoCancel(true);
			        
				    mNotifyManager.notify(FileReceiveService.NOTIFY_ME_ID, mBuilder.build());
			        
				}
			});
			
			
			
			
			// Returning here skips the rename, so the partial data stays in the temp file.
			return "";
		}
		
		
		// Gives the temp file its received name, so the next transfer starts from a fresh .temp.
		f.renameTo(new File(mainDirectory+destFile));
		
		return mainDirectory+destFile;
	}
	

	
	
	/**
	 * Root for all received files; it ends with '/', so names are appended directly, as in
	 * mainDirectory + "a.jpg".
	 */
	public static String mainDirectory = Environment.getExternalStorageDirectory()
            + "/WiFi_Direct/";
    private static Uri notifSound;
	
	/**
	 * False from the moment a task closes its listener until onReceived starts the next one.
	 */
	private static boolean server_running = false;
	static String destFile = "";
	/**
	 * Created when the class loads, on that thread's Looper; all toasts and notification updates
	 * go through it.
	 */
	private static Handler progressBarHandler = new Handler();
	static NotificationCompat.Builder mBuilder;
	private static final int NOTIFY_ME_ID = 1337;
	static NotificationManager mNotifyManager;
	
	/**
	 * Called from onPostExecute; starts the next listening task so files can arrive one after
	 * another.
	 */
	@Override
	public void onReceived() {
		Ngelog.v("on posted sending file...");
		
		new FileReceiveAsyncTask(this,this).execute();
		
		server_running = true;
		
	}


	@Override
	public void onSent() {
		//nothing to do
	}

	

	
	
	
	
	
}
