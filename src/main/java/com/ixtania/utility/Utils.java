/*
 * Small Android helpers for the app's private preferences file, for checking that a network is
 * connected, and for showing a dialog whose one OK button only dismisses it.
 */
package com.ixtania.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtania.constants.Constants;

public class Utils {

	public static SharedPreferences getAppPreferences(Context context) {
		return context.getSharedPreferences(Constants.SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// With no active network, info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static void showMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
