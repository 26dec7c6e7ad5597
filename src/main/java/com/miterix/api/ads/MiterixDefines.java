/*
 * Shared constants: the log tag and the production and test service base addresses.
 */
package com.miterix.api.ads;

public class MiterixDefines {
	
	protected static final String IA = "MiterixAd";
	protected static String HOST_URL = "http://wv.inner-active.mobi/simpleM2M/";
	protected static String TEST_HOST_URL = "http://ia-test.inner-active.mobi:8080/simpleM2M/";
}
