/*
 * Walks the whole app through one scripted run under Robolectric and prints what each step
 * produced, and also supplies the helpers the other tests share. phone prepares the emulated
 * device. answerRegistration and deliver act as the push service by feeding intents straight into
 * GCMIntentService, and waitFor gives background work time to finish. The run goes through the
 * splash, the main page, registration, the ad and its click, a download, pushes with the app open
 * and closed, and finally the no-network error. A Backend must be built first, because the app's
 * HTTP reaches it through the JVM proxy settings it sets.
 */
package com.ixtania.fivefoursixfoursix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;

import app.example.Backend;

import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: plays the hosts (the phone, the push service, the WebView,
 * the DownloadManager) around the app and the backend stand-in, and prints what
 * each job showed. Run it with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	/**
	 * Fixed id given to the phone; tests look up the backend's stored user by it.
	 */
	static final String DEVICE_ID = "356938035643809";

	/** The phone: Google services installed, permissions granted at install, a device id; URL.getContent gives the stream, as on Android. */
	static Application phone(String deviceId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(own.requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		// A bare package under this name is enough for GCMRegistrar.checkDevice, which only looks
		// the package up.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		try {
			// The content handler factory can be set only once per JVM, and a second call throws
			// an Error. That Error is swallowed so phone can run before every test.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
		return app;
	}

	/** The push service: answers the app's REGISTER request with a new registration id. */
	static String answerRegistration() {
		// Takes the oldest started service intent not yet read, which must be the REGISTER
		// request. If none was started, request is null and the next line throws.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The package name from the request's app extra and a nanoTime stamp make each call's id
		// new, for example APA91-<package>-<hex>.
		String regId = "APA91-" + request.getStringExtra("app") + "-" + Long.toHexString(System.nanoTime());
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
		return regId;
	}

	/** The push service hands an intent of Google services to the app's GCMIntentService. */
	static void deliver(Intent intent) {
		// create then startCommand starts the service for this one intent; its effects may show up
		// later, so callers wait for them.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** Lets the main looper and the worker threads run until done holds, at most 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of a 50 ms sleep, which lets real threads move on, plus 50 ms of
		// main-looper time for posted work. On timeout it returns silently, and callers assert
		// afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static void print(String line) {
		System.out.println("[RunApp] " + line);
	}

	@Test
	public void run() throws Exception {
		Backend backend = new Backend();
		Application app = phone(DEVICE_ID);

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		print("SplashActivity shows " + splash.get().getResources().getResourceEntryName(R.layout.activity_splash));
		// Three seconds of looper time fire the splash's delayed start of MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		print("   after 3 s it starts " + next.getComponent().getShortClassName() + ", finishing: " + splash.get().isFinishing());

		// The splash's outgoing intent is passed on, so MainActivity sees the same extras.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		WebView webView = main.get().findViewById(R.id.webView1);
		print("MainActivity's WebView loads " + shadowOf(webView).getLastLoadedUrl());
		// The shadow WebView loads nothing, so the page callbacks are fired by hand to show the
		// spinner swap.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
		print("   while the page loads, spinner shown: " + main.get().findViewById(R.id.progress_bar_web_view).isShown());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		print("   when it has finished, WebView shown: " + webView.isShown());

		String regId = answerRegistration();
		print("the push service gave the registration id " + regId);
		ImageView ad = main.get().findViewById(R.id.img_ad);
		// The ad image being set is taken as the end of the upload and the ad request, so the
		// backend's state is printed after it.
		waitFor(() -> ad.getDrawable() != null);
		print("   the backend stored the user " + backend.users.get(DEVICE_ID));
		print("ad details asked at " + main.get().getAddUrl());
		print("   requests the backend saw: " + backend.requests);
		print("   img_ad holds the image: " + (ad.getDrawable() != null));
		ad.performClick();
		print("a click on the banner starts " + shadowOf(app).getNextStartedActivity().getDataString());

		shadowOf(webView).getDownloadListener().onDownloadStart(Backend.BASE + "/files/menu.pdf", "WebView",
				"attachment; filename=\"menu.pdf\"", "application/pdf", 1024);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		print("enqueued " + shadowOf(request).getUri() + " as " + shadowOf(request).getMimeType() + " to "
				+ shadowOf(request).getDestination());
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		print("   its completion starts " + shadowOf(app).getNextStartedActivity().getAction());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New songs tonight")
				.putExtra("web_url", Backend.BASE + "/API/landing.php?page=songs")
				.putExtra("image_url", Backend.BASE + "/API/ads/wifi.png"));
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		print("notification \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\": "
				+ notification.extras.getString(Notification.EXTRA_TEXT) + " ("
				+ notification.extras.getString(Notification.EXTRA_TEMPLATE) + ")");
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Hands the tap to the running activity as a new intent, and the WebView's last URL then
		// shows what it loaded.
		main.newIntent(tap);
		print("   tapped with the app open: " + tap.getComponent().getShortClassName() + " loads "
				+ shadowOf(webView).getLastLoadedUrl());

		// Destroying main makes the app count as closed, so the next tap is expected to target the
		// splash.
		main.pause().stop().destroy();
		// Cleared so that index 0 below is the new notification.
		nm.cancelAll();
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Last call")
				.putExtra("web_url", Backend.BASE + "/API/landing.php?page=last"));
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		splash = Robolectric.buildActivity(SplashActivity.class, tap).setup();
		// Again three seconds, for the splash's delay before MainActivity follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
		print("   tapped with the app closed: " + tap.getComponent().getShortClassName() + " -> MainActivity loads "
				+ shadowOf((WebView) main.get().findViewById(R.id.webView1)).getLastLoadedUrl());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		print("with no network: " + alert.getTitle() + " / " + alert.getMessage());
		// The Flurry calls only write to the log, so they are read back from it.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			print("Flurry: " + item.msg);
		}

		backend.stop();
	}
}
