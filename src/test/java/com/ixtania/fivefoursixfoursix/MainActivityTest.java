/*
 * Robolectric tests for MainActivity against the test backend. They cover page loading and its
 * spinner, the no-network error, GCM registration and the user upload, the ad banner and its
 * click, error toasts, downloads and analytics logging. Each test starts a fresh Backend and a
 * phone with a fixed device id, and stops the backend afterwards. Registration only completes when
 * a test calls RunApp.answerRegistration, which answers the REGISTER request and feeds an id back.
 * Results from the network arrive later, so tests poll with RunApp.waitFor before asserting.
 */
package com.ixtania.fivefoursixfoursix;

import static com.ixtania.fivefoursixfoursix.RunApp.DEVICE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import app.example.Backend;

import com.ixtania.constants.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Backend backend;
	private Application app;

	@Before
	public void setUp() throws Exception {
		backend = new Backend();
		app = RunApp.phone(DEVICE_ID);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private static MainActivity start(Intent intent) {
		// setup() runs the lifecycle up to resume, so the activity is in front when it is
		// returned.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView webView(MainActivity main) {
		return main.findViewById(R.id.webView1);
	}

	@Test
	public void loadsTheGivenPageOrTheDefaultShowingTheSpinnerWhileLoading() {
		WebView webView = webView(start(new Intent().putExtra("WEB_URL", "http://app.example/page")));
		assertEquals("http://app.example/page", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(Constants.DEFAULT_URL, shadowOf(webView(start(new Intent()))).getLastLoadedUrl());
		// A file URL is not loaded: the activity falls back to DEFAULT_URL, just as it does with
		// no WEB_URL extra.
		MainActivity main = start(new Intent().putExtra("WEB_URL", "file:///sdcard/page.html"));
		webView = webView(main);
		assertEquals(Constants.DEFAULT_URL, shadowOf(webView).getLastLoadedUrl());

		// The shadow WebView loads no pages and fires no callbacks, so the client's start and
		// finish callbacks are called by hand to check the spinner swap.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, Constants.DEFAULT_URL, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar_web_view).getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		client.onPageFinished(webView, Constants.DEFAULT_URL);
		assertEquals(View.GONE, main.findViewById(R.id.progress_bar_web_view).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void withoutNetworkShowsTheErrorAndRegistersNothing() {
		// With no active network, the activity must show the error dialog and skip registration.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(new Intent());
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Error", alert.getTitle());
		assertEquals("Please check your network connection", alert.getMessage());
		// Registering would start a REGISTER service intent, so having none shows registration
		// never began.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void newPhoneRegistersStoresItsUserThenShowsAndOpensTheAd() throws Exception {
		MainActivity main = start(new Intent());
		// Answers the REGISTER request the activity started, which sends the id back through
		// GCMIntentService.
		String regId = RunApp.answerRegistration();
		ImageView ad = main.findViewById(R.id.img_ad);
		// Once the ad image is set, the user upload and the ad request are expected to have
		// happened too, so the checks below read the backend's state.
		RunApp.waitFor(() -> ad.getDrawable() != null);
		assertEquals(regId, backend.users.get(DEVICE_ID).getString("registration_id"));
		assertEquals("1", backend.users.get(DEVICE_ID).getString("network_type"));
		// The same network type must be in the backend's stored user and in the app's own
		// preferences.
		assertEquals("1", main.getSharedPreferences(Constants.SHARED_PREFERENCES, 0).getString("networkType", null));
		// getAddUrl is the exact ad request URL, so the backend's request log must hold it as a
		// GET.
		assertTrue(backend.requests.contains("GET " + main.getAddUrl()));
		assertTrue(ad.getDrawable() != null);

		ad.performClick();
		Intent click = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		// The backend builds this click URL for the registered device, and a tap opens it in a
		// VIEW intent.
		assertEquals(Backend.BASE + "/API/click.php?ad=mobile&deviceid=" + DEVICE_ID, click.getDataString());
	}

	@Test
	public void registeredPhoneSendsAtOnceWithItsNetworkType() throws Exception {
		start(new Intent());
		RunApp.answerRegistration();
		// Waiting for the stored user makes sure the first registration finished before the
		// network switches to wifi.
		RunApp.waitFor(() -> backend.users.containsKey(DEVICE_ID));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// With a registration id already stored, this start must not ask GCM again and must send
		// the user straight away.
		start(new Intent());
		assertNull(shadowOf(app).getNextStartedService());
		// Wifi must be sent as network_type "2", the value for which the backend answers with the
		// wifi ad.
		RunApp.waitFor(() -> backend.users.get(DEVICE_ID).optString("network_type").equals("2"));
		assertEquals("2", backend.users.get(DEVICE_ID).optString("network_type"));
	}

	@Test
	public void loadingDialogClosesWhenTheIdCameWhilePausedOrTheNetworkIsNeitherWifiNorMobile() throws Exception {
		// The id arrives while the activity is paused, and the loading dialog must still close
		// after the resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
		RunApp.answerRegistration();
		controller.resume();
		RunApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// According to the test's name, this leaves a network that is neither wifi nor mobile, and
		// the dialog must not stay open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, null);
		start(new Intent());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void serverRefusalShowsItsMessage() throws Exception {
		// A null device id must end in the backend's refusal, and its message must reach a toast.
		RunApp.phone(null);
		start(new Intent());
		RunApp.answerRegistration();
		RunApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("device_id is missing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adErrorsShowTheirMessages() throws Exception {
		MainActivity main = start(new Intent());
		// Before any ad has loaded there is no click URL, so a tap only shows a toast and opens
		// nothing.
		main.findViewById(R.id.img_ad).performClick();
		assertEquals("Url not get, Please try again", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// An unknown device makes the backend answer with errorCode 404 and its message, which
		// must become the second toast.
		main.loadAdds(Constants.API_GET_AD_DETAILS + "?deviceid=unknown&networktype=1");
		RunApp.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Unknown device unknown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadIsEnqueuedAndItsCompletionOpensTheDownloads() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Calls the listener with a content disposition that names the file; the enqueued request
		// must save under Download with that name.
		shadowOf(webView(controller.get())).getDownloadListener().onDownloadStart(Backend.BASE + "/files/menu.pdf",
				"WebView", "attachment; filename=\"menu.pdf\"", "application/pdf", 1024);
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
				.getRequest(0);
		assertEquals("application/pdf", shadowOf(request).getMimeType());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/menu.pdf"));

		// While the activity is started, the completion broadcast opens the downloads list; after
		// pause and stop the same broadcast must start nothing.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
		controller.pause().stop();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void eachStartLogsItsFlowToAnalytics() {
		start(new Intent().putExtra("flow", "push"));
		start(new Intent());
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged += item.msg + "; ";
		}
		// init is logged once for the application. Each start then logs a session and one flow
		// event: Notification for a flow of push, Appflow otherwise.
		assertEquals("init " + IxtaniaApplication.API_KEY + "; onStartSession MainActivity; logEvent Notification; "
				+ "onStartSession MainActivity; logEvent Appflow; ", logged);
	}
}
