/*
 * Shows a short toast naming the received file, using the Context held by the task that posted it.
 */
package com.fenrira.wifidirect.services;

import android.widget.Toast;

class FileReceivedToast implements Runnable {
	
	private final String newFile;
	final FileReceiveService.FileReceiveAsyncTask task;
	FileReceivedToast(FileReceiveService.FileReceiveAsyncTask task, String newFile) {
	  this.task = task;
	  this.newFile = newFile;
	}
	public void run() {
		Toast.makeText(task.context, "new file has been received :\n"+newFile ,
		Toast.LENGTH_SHORT).show();
	}
}
