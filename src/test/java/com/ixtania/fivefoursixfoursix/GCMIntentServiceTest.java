/*
 * Tests the app's push handling under Robolectric. Each test delivers a GCM RECEIVE intent
 * straight to GCMIntentService through RunApp and then inspects what the shadow
 * NotificationManager holds. A test backend is started before each test and stopped after it. The
 * push helper checks the title, the text and the tap intent's extras that every push shares, and
 * hands the tap intent back for the case-specific checks.
 */
package com.ixtania.fivefoursixfoursix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.example.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private Backend backend;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		backend = new Backend();
		notifications = (NotificationManager) RunApp.phone(RunApp.DEVICE_ID).getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Intent push(String message, String imageUrl) throws Exception {
		// Old notifications are cleared first, so index 0 below is always the one this push made.
		notifications.cancelAll();
		RunApp.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
				.putExtra("web_url", "http://app.example/news").putExtra("image_url", imageUrl));
		// The notification is not posted at once, so this polls through RunApp.waitFor for up to
		// 10 s.
		RunApp.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Jukebox", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("push", tap.getStringExtra("flow"));
		assertEquals("http://app.example/news", tap.getStringExtra("WEB_URL"));
		return tap;
	}

	@Test
	public void pushNotifiesAndOpensMainWhenOpenElseTheSplash() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With MainActivity resumed and an image URL given, the tap must target MainActivity and
		// the notification must use the big-picture style.
		Intent tap = push("New songs", Backend.BASE + "/API/ads/wifi.png");
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("android.app.Notification$BigPictureStyle", shadowOf(notifications).getAllNotifications()
				.get(0).extras.getString(Notification.EXTRA_TEMPLATE));

		// Once main is paused the app is not in front, so the tap goes to the splash, and with no
		// image there is no template extra.
		main.pause();
		tap = push("Last call", null);
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		assertNull(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void pushWithoutMessageNotifiesNothing() throws Exception {
		RunApp.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("web_url", "http://app.example/news"));
		// An absent notification cannot be waited for, so this sleeps a fixed second and drains
		// the main looper before checking that the list stayed empty.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
