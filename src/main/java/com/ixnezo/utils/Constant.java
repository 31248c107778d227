/*
 * Shared constants: the handler message code sent after a download, client type and version
 * strings, banner endpoints and numeric action codes.
 */
package com.ixnezo.utils;

public class Constant {

	/**
	 * DownloadFile sends this code to its handler once a download has been written.
	 */
	public static final int MSG_WHAT = 1193046;

	public static final String APP_CLIENT_TYPE = "android";
	public static final String APP_VERSION = "7.0";

	public static final String GET_BANNERB_GRES_URL =  "http://www.vendor.example/cgi-bin/banner";
	public static final String GET_BANNERB_IMG_DOWNLOAD_URL = "http://www.vendor.example/banner";
	
	public static final int ACTION_QUERY = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_MOD = 2;
	public static final int ACTION_DEL = 3;
	
	public static final int ACTION_PHONE_ADD = 1; 
}
