/*
 * Starts the analytics agent at process start and keeps a list of registered activities. Push
 * handling reads that list to tell whether the app is in the foreground. MainActivity adds itself
 * in onResume and removes itself in onPause.
 */
package com.ixtania.fivefoursixfoursix;

import android.app.Activity;
import android.app.Application;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class IxtaniaApplication extends Application{

	public static final String API_KEY = "YOUR_FLURRY_APPLICATION_API_KEY";
	private ArrayList<Activity> registerdList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.init(this, API_KEY);
	}

	/**
	 * True when at least one activity is registered; an empty list sends push taps through the
	 * splash screen.
	 */
	public boolean isApplicationOpen() {
		return !(registerdList == null || registerdList.size() <= 0);
	}

	public void registeredActivity(Activity context) {
		if (registerdList != null) {
			int index = registerdList.indexOf(context);
			// indexOf guards against duplicates, so repeated onResume calls leave one entry per
			// activity.
			if (index < 0) {
				registerdList.add(context);
			}
		}
	}

	public void unRegisteredActivity(Activity context) {
		if (registerdList != null && registerdList.size() > 0) {
			registerdList.remove(context);
		}
	}
}
