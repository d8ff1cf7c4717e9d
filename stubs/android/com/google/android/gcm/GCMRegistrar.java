/*
 * Replacement for the GCM client library's GCMRegistrar (not served): the
 * members this app calls. Registration is asked of Google services
 * (com.google.android.gsf); the id comes back to GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

public final class GCMRegistrar {

	static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PROPERTY_REG_ID = "regId";

	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (NameNotFoundException e) {
			throw new UnsupportedOperationException(
					"Device does not have package " + GSF_PACKAGE);
		}
	}

	public static void checkManifest(Context context) {
		String service = context.getPackageName() + ".GCMIntentService";
		try {
			context.getPackageManager().getServiceInfo(
					new ComponentName(context.getPackageName(), service), 0);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("No service " + service
					+ " in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		// Skips the real library's check that clears the id after an app version change.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		// Puts the package name as a string, while the real library puts a PendingIntent here.
		intent.putExtra("app", context.getPackageName());
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm",
				Context.MODE_PRIVATE);
	}
}
