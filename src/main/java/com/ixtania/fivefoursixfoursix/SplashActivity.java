/*
 * Shows a splash layout for three seconds, then starts MainActivity and finishes. It forwards the
 * "push" flow marker and any WEB_URL from its launching intent, so a notification tap that opens
 * the app cold still loads the pushed page.
 */
package com.ixtania.fivefoursixfoursix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

	private static long SPLASH_TIME = 3000;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler.postDelayed(runnable, SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable keeps MainActivity from starting after the splash screen
		// is already destroyed.
		handler.removeCallbacks(runnable);
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Intent callMain = new Intent(SplashActivity.this, MainActivity.class);
			callMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Only the "push" value is copied; any other flow is not forwarded.
			if (getIntent().getStringExtra("flow") != null && getIntent().getStringExtra("flow").equals("push")) {
				callMain.putExtra("flow", "push");
			}
			if (getIntent() != null && getIntent().getStringExtra("WEB_URL") != null) {
				String web_Url = getIntent().getStringExtra("WEB_URL");
				callMain.putExtra("WEB_URL", web_Url);
			}
			startActivity(callMain);
			finish();
		}
	};
}
