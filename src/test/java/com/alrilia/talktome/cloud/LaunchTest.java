/*
 * Checks the Splash delay. On a first start nothing is launched at 1900 ms, and once the looper
 * reaches 2000 ms Expert has been started and Splash is finishing. A second Splash in the same
 * test starts Expert at once.
 */
package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class LaunchTest extends AppHost {

	@Test
	public void splashOpensExpertAfterTwoSecondsThenAtOnce() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Expert.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// No idling here: the intent is already recorded right after setup.
		Activity again = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(Expert.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
