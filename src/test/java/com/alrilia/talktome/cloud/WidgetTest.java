/*
 * Checks under Robolectric that the widget's two buttons start the expected activities. HomeScreen
 * replaces AppWidgetManager so that an update sent for a whole provider reaches the widget the
 * test creates. The test then clicks each button in turn and checks the activity each click
 * started.
 */
package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest extends AppHost {

	/** The home screen applies a provider's update to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget id bound to the provider and applies the views to each one
			// through the per-id overload.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void buttonsOpenTransparentAndSettings() {
		HomeScreen home = Shadow.extract(AppWidgetManager.getInstance(app()));
		View widget = home.getViewFor(home.createWidget(TalkWidget.class, R.layout.widget));

		// getNextStartedActivity takes the started activity off the queue, so each assertion sees
		// only the start from the click just before it.
		widget.findViewById(R.id.listen_button).performClick();
		assertEquals(Transparent.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.settings_button).performClick();
		assertEquals(Settings.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
