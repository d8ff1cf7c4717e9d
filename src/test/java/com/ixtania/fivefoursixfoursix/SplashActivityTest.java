/*
 * Checks the splash screen's timed hand-off: MainActivity starts only after 3 s of main-looper
 * time, carrying the push extras, and never starts if the splash is left sooner.
 */
package com.ixtania.fivefoursixfoursix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void opensMainAfterThreeSecondsHandingOnThePush() {
		Intent push = new Intent().putExtra("flow", "push").putExtra("WEB_URL", "http://app.example/a");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
		// 2.5 s is just short of the delay, so nothing may have started yet; the next 0.5 s
		// reaches exactly 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("push", main.getStringExtra("flow"));
		assertEquals("http://app.example/a", main.getStringExtra("WEB_URL"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void leavingWithinThreeSecondsOpensNothing() {
		// Destroyed before the delay ends, the splash must not go on to start MainActivity.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
