package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrilia.talktome.cloud.tts.AlriLiaTTS;
import com.alrilia.talktome.cloud.tts.CacheMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Services;

/**
 * The host's parts for a run under Robolectric: the stand-in services, media info for the players,
 * fresh singletons, and the app opened as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	@Before
	public void startHost() throws Exception {
		Services.start();
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// The singletons outlive a test in the sandbox and keep the previous application.
		for (Class<?> type : new Class<?>[] { CacheMap.class, AlriLiaTTS.class }) {
			java.lang.reflect.Field instance = type.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	static TalkApplication app() {
		return (TalkApplication) RuntimeEnvironment.getApplication();
	}

	/** Launches Splash, waits out its delay and opens the screen that it asked for. */
	static Expert launch() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(Expert.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static CharSequence title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle();
	}
}
