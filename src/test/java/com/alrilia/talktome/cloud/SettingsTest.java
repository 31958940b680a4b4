/*
 * Exercises the Settings screen against ApplicationSettings. Values stored beforehand must show in
 * its views, and edits must be written back when the activity is left. Menu item 0 saves and item
 * 1 restores defaults. Each check re-runs init first, so it reads the values that were stored.
 */
package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppHost {

	private static ActivityController<Settings> open() {
		return Robolectric.buildActivity(Settings.class).setup();
	}

	private static int position(Settings settings, int spinner) {
		return ((Spinner) settings.findViewById(spinner)).getSelectedItemPosition();
	}

	@Test
	public void showsEditsAndKeepsTheSettings() {
		ApplicationSettings stored = ApplicationSettings.get();
		stored.init(app());
		stored.setCacheSize(5000);
		stored.setWarningsEnabled(false);
		stored.setWidgetFromLang(5);
		stored.setWidgetToLang(26);

		ActivityController<Settings> controller = open();
		Settings settings = controller.get();
		// The stored 5000 shows as seek bar progress 10; progress 100 is expected to store 41000.
		assertEquals(10, ((SeekBar) settings.findViewById(R.id.cache_size)).getProgress());
		assertFalse(((CheckBox) settings.findViewById(R.id.enable_warnings)).isChecked());
		assertEquals(5, position(settings, R.id.from_spinner));
		assertEquals(26, position(settings, R.id.to_spinner));

		((SeekBar) settings.findViewById(R.id.cache_size)).setProgress(100);
		((CheckBox) settings.findViewById(R.id.enable_warnings)).setChecked(true);
		((Spinner) settings.findViewById(R.id.to_spinner)).setSelection(9);
		// The save item finishes the screen; the values are read only after the test drives pause.
		shadowOf(settings).clickMenuItem(0);
		assertTrue(settings.isFinishing());
		controller.pause();

		stored.init(app());
		assertEquals(41000, stored.getCacheSize());
		assertTrue(stored.isWarningsEnabled());
		assertEquals(5, stored.getWidgetFromLang());
		assertEquals(9, stored.getWidgetToLang());

		// A plain setter followed by init shows the setter persists on its own.
		stored.setWidgetFromLang(7);
		stored.init(app());
		assertEquals(7, stored.getWidgetFromLang());
	}

	@Test
	public void restoreDefaultsStoresReadAllsDefaults() {
		ApplicationSettings.get().init(app());
		ApplicationSettings.get().setCacheSize(1000);
		ApplicationSettings.get().setWarningsEnabled(false);
		ActivityController<Settings> controller = open();
		// The expected defaults are widget languages 3 and 9, cache size 21000 and warnings on.
		shadowOf(controller.get()).clickMenuItem(1);
		controller.visible().pause();

		ApplicationSettings.get().init(app());
		assertEquals(3, ApplicationSettings.get().getWidgetFromLang());
		assertEquals(9, ApplicationSettings.get().getWidgetToLang());
		assertEquals(21000, ApplicationSettings.get().getCacheSize());
		assertTrue(ApplicationSettings.get().isWarningsEnabled());
	}

	@Test
	public void eulaButtonShowsTheAgreement() {
		Settings settings = open().get();
		click(settings, R.id.eula);
		assertEquals(settings.getString(R.string.eula_title), title(latestAlert()));
		assertTrue(latestAlert().isShowing());
	}
}
