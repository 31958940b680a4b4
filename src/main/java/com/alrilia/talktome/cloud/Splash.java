/*
 * Shows the splash layout and hands this activity to TalkApplication.startApp, which opens Expert.
 */
package com.alrilia.talktome.cloud;

import android.os.Bundle;

public class Splash extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		((TalkApplication) getApplication()).startApp(this);
	}

}
