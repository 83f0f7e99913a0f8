package com.midato.shopberry.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Convenience class to check for network availability
 */
public final class NetworkChecker {
	
	private static final NetworkChecker instance = new NetworkChecker();
	
	private NetworkChecker(){
		
	}
	
	public static NetworkChecker getInstance() {
		return instance;
	}
	
	/**
	 * Checks if a wifi connection or a non-roaming mobile connection is up
	 * and background data is allowed
	 */
	public static boolean isOnline(Context context) {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	if(info != null && cm.getBackgroundDataSetting()) {
    		int type = info.getType();
    		if(type == ConnectivityManager.TYPE_WIFI) {
    			return info.isConnected();
    		} else {
    			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    			if(type == ConnectivityManager.TYPE_MOBILE && !tm.isNetworkRoaming()) {
    				return info.isConnected();
    			}
    		}
    	}
    	
    	return false;
    }
}
