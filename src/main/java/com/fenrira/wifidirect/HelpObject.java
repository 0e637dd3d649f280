/*
 * Holds one help page as two resource ids, a text and an image, that HelpListAdapter reads when it
 * fills a page view.
 */
package com.fenrira.wifidirect;

/**
 * One help page: a string resource and an image resource.
 */
public class HelpObject {
	private int mString;
	private int mImage;
	
	public int getString() {
		return mString;
	}
	
	public void setString(int string) {
		mString = string;
	}
	
	public int getImage() {
		return mImage;
	}
	
	public void setImage(int image) {
		mImage = image;
	}
}
