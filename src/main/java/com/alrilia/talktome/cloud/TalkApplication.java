/*
 * startApp loads settings, then opens Expert and finishes the given activity. It waits two seconds
 * on the first launch and acts at once on later launches. appStartOrdered blocks a second timer
 * while one is pending.
 */
package com.alrilia.talktome.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;

public class TalkApplication extends Application {

	private boolean appStartOrdered;

	private boolean appStarted;

	private ApplicationSettings settings;

	private Activity iActivity;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void startApp(Activity activity) {
		iActivity = activity;

		settings = ApplicationSettings.get();
		settings.init(this);

		if (appStartOrdered == false) {
			if (appStarted) {
				Intent intent = new Intent(iActivity, Expert.class);
				iActivity.startActivity(intent);
				iActivity.finish();
				iActivity = null;

				appStartOrdered = false;
			} else {
				appStartOrdered = true;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// iActivity is read when the timer fires, so a startApp call made during
						// the delay replaces it, and only that newer activity is finished.
						Intent intent = new Intent(iActivity, Expert.class);
						iActivity.startActivity(intent);
						iActivity.finish();
						iActivity = null;

						appStartOrdered = false;
						appStarted = true;
					}
				}, 2 * 1000);
			}
		}
	}

}
