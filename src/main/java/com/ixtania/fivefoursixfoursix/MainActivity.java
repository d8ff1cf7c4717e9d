/*
 * Hosts the main web view, registers the device for GCM push, reports the device to the server and
 * then shows an ad image. initData loads the page, shows a progress dialog, registers mGcmReciver
 * and calls getGCMToken. A token already stored starts AddUpdateUserAsync at once; a new one
 * arrives later through the GCMRECEIVER broadcast from GCMIntentService.onRegistered.
 * AddUpdateUserAsync saves the device ID, token and network type in preferences and posts them to
 * the server. On status 200, getAddUrl builds the ad URL from those preferences and loadAdds
 * fetches it with Volley. The progress dialog is dismissed on every ending path.
 */
package com.ixtania.fivefoursixfoursix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.ixtania.constants.Constants;
import com.ixtania.datamodel.AdInfoDataModel;
import com.ixtania.http.ServiceHandler;
import com.ixtania.utility.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private WebView webView;
	/**
	 * Tracks whether mGcmReciver is registered, so it is neither registered twice nor unregistered
	 * when absent.
	 */
	public boolean isRegistered = false;
	/**
	 * Same guard for the download-complete receiver, which is created on the first download.
	 */
	boolean isDownloadRegistered = false;
	public static final String API_KEY = "YOUR_FLURRY_ACTIVITY_API_KEY";
	private ProgressDialog dialog;
	private SharedPreferences pref;
	private ProgressBar progressBarWebView;
	ProgressBar progressBar;
	private AdInfoDataModel mAdInfoDataModel;
	private ImageView mAdImageView;
	DownLoadComplte mDownload;
	TelephonyManager telephonyManager;
	private RequestQueue queue;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		initData(getIntent());
		setListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, API_KEY);
		// The value "push" arrives from a notification tap, either directly or forwarded by
		// SplashActivity.
		if (getIntent().getStringExtra("flow") != null
				&& getIntent().getStringExtra("flow").equals("push")) {
			FlurryAgent.logEvent("Notification");

		} else {
			FlurryAgent.logEvent("Appflow");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((IxtaniaApplication) getApplication()).registeredActivity(this);
		// The receiver was dropped in onPause; it is re-registered only if registration was still
		// in progress, shown by the dialog still showing.
		if (!isRegistered && dialog != null && dialog.isShowing()) {
			registerReceiver(mGcmReciver, new IntentFilter(
					"com.ixtania.call.GCMRECEIVER"));
			isRegistered = true;
			getGCMToken(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FlurryAgent.onStartSession(this, API_KEY);
		// The new intent is read here because an intent delivered through SINGLE_TOP reaches the
		// activity via this callback.
		if (intent.getStringExtra("flow") != null
				&& intent.getStringExtra("flow").equals("push")) {
			FlurryAgent.logEvent("Notification");

		} else {
			FlurryAgent.logEvent("Appflow");
		}

		// Reloads the page from the new intent's WEB_URL and repeats the token and server
		// registration.
		initData(intent);
	}

	private void initView() {
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mAdImageView = (ImageView) findViewById(R.id.img_ad);
		progressBarWebView = (ProgressBar) findViewById(R.id.progress_bar_web_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		webView = (WebView) findViewById(R.id.webView1);

	}

	private void initData(Intent intent) {
		pref = Utils.getAppPreferences(this);
		// Only http or https URLs are accepted; anything else, or no extra, falls back to the
		// default page.
		if (intent != null && intent.getStringExtra("WEB_URL") != null
				&& URLUtil.isNetworkUrl(intent.getStringExtra("WEB_URL"))) {
			String web_url = intent.getStringExtra("WEB_URL");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(web_url);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(Constants.DEFAULT_URL);
		}

		// Without a connection no dialog is shown and registration is skipped; only an error
		// message appears.
		if (Utils.isConnected(this)) {
			// An already visible dialog is reused, so repeated calls from onNewIntent don't stack
			// dialogs.
			if (dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(this, "Loading...", "Please wait");
			}
			if (!isRegistered) {
				this.registerReceiver(mGcmReciver, new IntentFilter(
						"com.ixtania.call.GCMRECEIVER"));
				isRegistered = true;
			}
			getGCMToken(this);
		} else {

			Utils.showMessage(this, "Error",
					"Please check your network connection");
		}
	}

	private void setListeners() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The web view stays hidden behind the spinner until the page finishes loading.
				progressBarWebView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBarWebView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});

		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// The file name comes from the URL, the Content-Disposition header and the MIME
				// type.
				String fileName = URLUtil.guessFileName(url, contentDisposition,
						mimetype);

				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
				File destinationFile = new File(
						Environment.getExternalStorageDirectory(), fileName);
				request.setMimeType(mimetype);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setVisibleInDownloadsUi(true);
				request.setDestinationUri(Uri.fromFile(destinationFile));
				// This call also sets the destination and comes after setDestinationUri, so the
				// file goes to the public Downloads directory.
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, fileName);

				DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(request);
				// The completion receiver is registered once per start and removed again in
				// onStop.
				if (!isDownloadRegistered) {
					mDownload = new DownLoadComplte();
					registerReceiver(mDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					isDownloadRegistered = true;
				}
			}
		});

		mAdImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the ad's click URL in an external viewer; before an ad has loaded, only a
				// toast is shown.
				if (mAdInfoDataModel != null
						&& mAdInfoDataModel.getClickUrl() != null
						&& !mAdInfoDataModel.getClickUrl()
								.equalsIgnoreCase("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(mAdInfoDataModel.getClickUrl()));
					startActivity(intent);
				} else {
					Toast.makeText(MainActivity.this,
							"Url not get, Please try again",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	BroadcastReceiver mGcmReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String token = intent.getStringExtra("DeviceToken");
			// A token is sent only while Wi-Fi or mobile data is up; otherwise the dialog is
			// closed so the screen doesn't stay blocked.
			if (token != null && chkStatus() != 0) {
				AddUpdateUserAsync mAsync = new AddUpdateUserAsync();
				mAsync.execute(token, String.valueOf(chkStatus()));
			} else if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Returns the stored registration ID, or tries to read it again after starting a new
	 * registration. Registration is asynchronous, so the new token normally arrives later through
	 * onRegistered and mGcmReciver.
	 */
	public String getGCMToken(Context context) {
		String SENDER_ID = ApplicationCardinality.GCM_ID;
		String regId = "";
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String storedRegId = GCMRegistrar.getRegistrationId(context);
		if (storedRegId.equals("")) {
			GCMRegistrar.register(context, SENDER_ID);
			regId = GCMRegistrar.getRegistrationId(context);
		} else {
			regId = storedRegId;
			// A known token is sent to the server right away, since no registration broadcast will
			// follow.
			if (chkStatus() != 0) {
				AddUpdateUserAsync mAsync = new AddUpdateUserAsync();
				mAsync.execute(regId, String.valueOf(chkStatus()));
			} else if (dialog != null) {
				dialog.dismiss();
			}
		}
		return regId;
	}

	/**
	 * Returns 2 for Wi-Fi, 1 for mobile and 0 for neither; with both connected, Wi-Fi wins and 2
	 * is returned.
	 */
	int chkStatus() {
		final ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final android.net.NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final android.net.NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifi != null && wifi.isConnected()) {
			return 2;
		} else if (mobile != null && mobile.isConnected()) {
			return 1;
		} else
			return 0;
	}

	private class AddUpdateUserAsync extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String deviceId = "";
			// The device ID stays an empty string if no telephony manager is available.
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}

			String registrationId = params[0];
			String networkType = params[1];

			// Saved before the server call, so getAddUrl can build the ad URL from these values
			// whatever the server answers.
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("device_id", deviceId);
			editor.putString("registration_id", registrationId);
			editor.putString("networkType", networkType);
			editor.commit();

			JSONObject dataObject = new JSONObject();
			try {
				dataObject.put("device_id", deviceId);
				dataObject.put("registration_id", registrationId);
				dataObject.put("network_type", networkType);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The server receives a single "data" form field holding the JSON text with device_id,
			// registration_id and network_type.
			parameters.add(new BasicNameValuePair("data", dataObject.toString()));

			return ServiceHandler.makeServiceCall(Constants.API_ADD_UPDATE_USER,
					2, parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is closed whatever the result, so a failed call never leaves the screen
			// blocked.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
			}
			if (result != null) {
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					if (obj != null) {
						// Status 200 goes on to the ad request; any other status shows the
						// server's message. A missing "message" throws JSONException, which is
						// caught and only printed.
						if (obj.optInt("status") == 200) {
							obj.getString("message");
							if (getAddUrl() != null) {
								loadAdds(getAddUrl());
							}

						} else {
							String message = obj.getString("message");
							Toast.makeText(MainActivity.this, message,
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the ad description and shows its image; the Volley queue is created lazily and
	 * reused across calls.
	 */
	public void loadAdds(String url) {
		progressBar.setVisibility(View.VISIBLE);
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
		}

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						progressBar.setVisibility(View.GONE);
						if (result != null) {
							try {
								JSONObject obj = new JSONObject(result);
								if (obj != null) {
									// This endpoint reports success in "errorCode" and not in
									// "status"; on 200 the ad model is replaced and Picasso loads
									// the image into the ad view asynchronously.
									if (obj.optInt("errorCode") == 200) {
										JSONObject adsDatajObj = obj
												.optJSONObject("adsData");
										if (adsDatajObj != null) {
											mAdInfoDataModel = new AdInfoDataModel();
											mAdInfoDataModel
													.setImageUrl(adsDatajObj
															.optString("imageURL"));
											mAdInfoDataModel
													.setClickUrl(adsDatajObj
															.optString("clickURL"));

											Picasso.with(MainActivity.this)
													.load(mAdInfoDataModel
															.getImageUrl())
													.into(mAdImageView);
										}
									} else {
										String message = obj
												.optString("message");
										Toast.makeText(MainActivity.this,
												message, Toast.LENGTH_LONG)
												.show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(MainActivity.this,
									"Error occur, Please try again",
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request only hides the spinner, so the previous ad, if any,
						// stays clickable.
						progressBar.setVisibility(View.GONE);

					}
				});

		queue.add(stringRequest);
	}

	/**
	 * Returns null until AddUpdateUserAsync has stored both values. For device ID "123" on Wi-Fi
	 * it returns the ad-details endpoint with the query "?deviceid=123&networktype=2".
	 */
	public String getAddUrl() {
		String url = null;
		String deviceId = pref.getString("device_id", null);
		String networkType = pref.getString("networkType", null);
		if (deviceId != null && networkType != null) {
			Uri builtUri = Uri.parse(Constants.API_GET_AD_DETAILS)
					.buildUpon()
					.appendQueryParameter("deviceid", deviceId)
					.appendQueryParameter("networktype", networkType).build();
			url = builtUri.toString();
		}
		return url;
	}

	@Override
	protected void onPause() {
		super.onPause();
		((IxtaniaApplication) getApplication()).unRegisteredActivity(this);
		if (isRegistered) {
			// Failures are swallowed; if unregistering throws, the flag stays true.
			try {
				unregisterReceiver(mGcmReciver);
				isRegistered = false;
			} catch (IllegalArgumentException e) {
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the download receiver; the next download registers a new one.
		if (isDownloadRegistered) {
			unregisterReceiver(mDownload);
			isDownloadRegistered = false;
		}
		FlurryAgent.onEndSession(this);
	}

	class DownLoadComplte extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any completed download opens the system's downloads list.
			if (intent.getAction().equalsIgnoreCase(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Intent viewDownloads = new Intent();
				viewDownloads.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
				startActivity(viewDownloads);
			}
		}
	}

}
