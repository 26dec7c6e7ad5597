/*
 * Callback through which an ad view asks its full-screen host to close itself.
 */
package com.miterix.api.ads;

public interface IaInternalListener {

	
	// Close the Full Screen
	public void closeFullScreen();
}
