/*
 * Callbacks for disconnecting a device and for loading a file.
 */
package com.fenrira.wifidirect.interfaces;

public interface ListButtonListener {
	public void disconnectClick();
	public void loadFile();
}
