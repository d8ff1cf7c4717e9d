/*
 * Receives GCM push events, broadcasts a new registration token to the activity, and turns each
 * incoming message into a system notification. onMessage hands the push intent to ImageDownload,
 * which fetches the optional image off the main thread. Its onPostExecute then builds the
 * notification on the main thread. The notification's tap target depends on
 * IxtaniaApplication.isApplicationOpen: MainActivity when an activity is in the foreground,
 * otherwise SplashActivity. Both targets receive the "flow" and "WEB_URL" extras, which
 * MainActivity reads.
 */
package com.ixtania.fivefoursixfoursix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.InputStream;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {

	public static String ETASeconds;

	public GCMIntentService() {
		// The base service is given the sender ID so it handles messages for that sender.
		super(ApplicationCardinality.GCM_ID);
	}

	@Override
	protected void onError(Context context, String sError) {
		Log.d("GCMBaseIntentService", "Error: " + sError);
	}


	@Override
	protected void onMessage(Context context, Intent intent) {
		
		// Image download and notification building both happen in the async task, so this callback
		// returns at once.
		new ImageDownload().execute(intent);
	}

	@Override
	protected void onRegistered(Context context, String sRegistrationID) {
		Log.d("Device Registered with:", sRegistrationID);
		// Only a non-empty token is broadcast; MainActivity's mGcmReciver listens for this action
		// and sends the token to the server.
		if (!sRegistrationID.equalsIgnoreCase("")) {
			Intent in = new Intent("com.ixtania.call.GCMRECEIVER").putExtra(
					"DeviceToken", sRegistrationID);
			sendBroadcast(in);
		}
	}

	@Override
	protected void onUnregistered(Context context, String s) {
	}

	/**
	 * Downloads the push's "image_url" in the background, then posts the notification with that
	 * picture, or without it if the download yields nothing.
	 */
	private class ImageDownload extends AsyncTask<Intent, Void, Bitmap> {
		private Intent intent;
		private String web_url;

		@Override
		protected Bitmap doInBackground(Intent... params) {

			Bitmap remote_picture = null;
			// Kept in a field so onPostExecute can read the message and URL extras from the same
			// push.
			intent = params[0];
			if (intent != null) {
				String img_url = intent.getExtras().getString("image_url");
				if (img_url != null && !img_url.equalsIgnoreCase("")) {
					try {
						// Any failure to fetch or decode is caught and leaves the bitmap null,
						// which later selects the plain notification layout.
						remote_picture = BitmapFactory
								.decodeStream((InputStream) new URL(img_url)
										.getContent());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return remote_picture;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// True while MainActivity is registered with the application between onResume and
			// onPause, so the tap goes straight to it rather than through the splash screen.
			boolean isApplicationOpen = ((IxtaniaApplication) getApplication())
					.isApplicationOpen();
			if (isApplicationOpen) {
				if (intent != null) {
					
					String message = intent.getExtras().getString("message");
					web_url = intent.getExtras().getString("web_url");
					if (message != null && !message.equalsIgnoreCase("")) {
						// A fixed ID of 1 means each new push replaces the previous notification
						// instead of stacking.
						int NOTIFICATION_ID = 1;
						Intent notificationIntent = new Intent(
								getApplicationContext(), MainActivity.class);
						// With SINGLE_TOP, a running MainActivity receives the tap through
						// onNewIntent and reloads its web view from the new extras.
						notificationIntent
								.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
						// MainActivity logs a "Notification" analytics event when it sees this
						// value.
						notificationIntent.putExtra("flow", "push");

					
						// Attached only when non-empty; MainActivity still checks that it is a
						// network URL before loading it.
						if (web_url != null && !web_url.equalsIgnoreCase("")) {
							notificationIntent.putExtra("WEB_URL", web_url);
						}
						// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending
						// intent, so the tap carries this push's extras rather than stale ones.
						PendingIntent pendingintent = PendingIntent
								.getActivity(getApplicationContext(), 0,
										notificationIntent,
										PendingIntent.FLAG_CANCEL_CURRENT);
						NotificationManager notificationmanager = (NotificationManager) getApplicationContext()
								.getSystemService(NOTIFICATION_SERVICE);
						new RemoteViews(
								getPackageName(),
								R.layout.notification_view);

						Notification.Builder builder = new Notification.Builder(
								GCMIntentService.this);
						builder.setContentTitle("Jukebox")
								.setContentText(message)
								.setSmallIcon(R.drawable.ic_launch)
								.setContentIntent(pendingintent)
								.setLargeIcon(
										BitmapFactory.decodeResource(
												getResources(),
												R.drawable.ic_launch));

						Notification notification;

						// With an image the notification expands to a big-picture view and the
						// message becomes its summary; otherwise it shows only the text.
						if (bitmap != null) {
							notification = new Notification.BigPictureStyle(
									builder).bigPicture(bitmap)
									.setBigContentTitle("Jukebox")
									.setSummaryText(message).build();
						} else {

							notification = builder.build();
						}

						// The notification is removed when tapped and uses the default sound and
						// vibration.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.defaults |= Notification.DEFAULT_VIBRATE;

						notificationmanager.notify(NOTIFICATION_ID,
								notification);
					}
				}
			} else {

				// No activity is in the foreground: the tap opens SplashActivity, which forwards
				// "flow" and "WEB_URL" to MainActivity after its delay.
				if (intent != null) {
					String message = intent.getExtras().getString("message");
					web_url = intent.getExtras().getString("web_url");
					if (message != null && !message.equalsIgnoreCase("")) {
						int NOTIFICATION_ID = 1;
						Intent notificationIntent = new Intent(
								getApplicationContext(), SplashActivity.class);
						notificationIntent.putExtra("flow", "push");
						
						if (web_url != null && !web_url.equalsIgnoreCase("")) {
							notificationIntent.putExtra("WEB_URL", web_url);
						}
						PendingIntent pendingintent = PendingIntent
								.getActivity(getApplicationContext(), 0,
										notificationIntent,
										PendingIntent.FLAG_CANCEL_CURRENT);
						NotificationManager notificationmanager = (NotificationManager) getApplicationContext()
								.getSystemService(NOTIFICATION_SERVICE);
						new RemoteViews(
								getPackageName(),
								R.layout.notification_view);

						Notification.Builder builder = new Notification.Builder(
								GCMIntentService.this);
						builder.setContentTitle("Jukebox")
								.setContentText(message)
								.setSmallIcon(R.drawable.ic_launch)
								.setContentIntent(pendingintent)
								.setLargeIcon(
										BitmapFactory.decodeResource(
												getResources(),
												R.drawable.ic_launch));

						Notification notification;

						if (bitmap != null) {
							notification = new Notification.BigPictureStyle(
									builder).bigPicture(bitmap)
									.setBigContentTitle("Jukebox")
									.setSummaryText(message).build();
						} else {

							notification = builder.build();
						}

						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.defaults |= Notification.DEFAULT_VIBRATE;

						notificationmanager.notify(NOTIFICATION_ID,
								notification);
					}
				}
			}

		}
	}
}
