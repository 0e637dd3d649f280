/*
 * Callbacks run after a file has been sent or received.
 */
package com.fenrira.wifidirect.interfaces;

public interface OnPostSendingFileListener {
	public void onSent();
	public void onReceived();
}
