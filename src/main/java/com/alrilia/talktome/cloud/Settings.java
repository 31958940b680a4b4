/*
 * Screen for editing stored preferences: cache size on a seek bar, a warnings checkbox, and the
 * widget's source and target languages as spinner positions. onCreate loads the values from the
 * ApplicationSettings singleton into the views. onPause writes them all back, so leaving the
 * screen by Done or any other route saves the current view state. Restore defaults changes only
 * the views.
 */
package com.alrilia.talktome.cloud;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;
import com.alrilia.talktome.cloud.tools.Languages;

public class Settings extends AbstractActivity {

	private static final int MENU_DONE = 0;

	private static final int MENU_RESTORE_DEFAULTS = 1;

	private SeekBar cacheSize;

	private Spinner fromSpinner;

	private Spinner toSpinner;

	private CheckBox enableWarnings;

	private boolean shouldDisplayWarning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		cacheSize = (SeekBar) findViewById(R.id.cache_size);

		fromSpinner = (Spinner) findViewById(R.id.from_spinner);
		toSpinner = (Spinner) findViewById(R.id.to_spinner);

		// The target spinner lists the speech-only locale names, and the source spinner lists the
		// speech-recognition locale names. Positions in these lists are what gets stored.
		ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				Languages.getSpeechOnlyLocalesNames()) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each call inflates a fresh row from the dropdown layout, so the closed spinner
				// shows the same one-line style as the open list.
				View row = getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line,
						null);

				TextView text = (TextView) row.findViewById(android.R.id.text1);
				text.setText(getItem(position));
				return row;
			}
		};
		toSpinner.setAdapter(toAdapter);
		ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				Languages.speechRecognitionLocalesNames) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line,
						null);

				TextView text = (TextView) row.findViewById(android.R.id.text1);
				text.setText(getItem(position));
				return row;
			}
		};
		fromSpinner.setAdapter(fromAdapter);

		enableWarnings = (CheckBox) findViewById(R.id.enable_warnings);

		// Settings must be initialised before they are read. The cast requires the application
		// object to be a TalkApplication.
		ApplicationSettings.get().init((TalkApplication) getApplicationContext());

		// The stored size becomes a seek-bar position, for example 21000 becomes (21000 - 1000) /
		// 400 = 50.
		cacheSize.setProgress(getSizeToProgress(ApplicationSettings.get().getCacheSize()));
		enableWarnings.setChecked(ApplicationSettings.get().isWarningsEnabled());
		fromSpinner.setSelection(ApplicationSettings.get().getWidgetFromLang());
		toSpinner.setSelection(ApplicationSettings.get().getWidgetToLang());

		toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				shouldDisplayWarning = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Button eula = (Button) findViewById(R.id.eula);
		eula.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Eula.show(Settings.this, true);
			}
		});
	}

	@Override
	protected void onPause() {
		// Every value is saved here before super.onPause.
		ApplicationSettings.get().setCacheSize(getProgressToSize(cacheSize.getProgress()));
		ApplicationSettings.get().setWarningsEnabled(enableWarnings.isChecked());
		ApplicationSettings.get().setWidgetFromLang(fromSpinner.getSelectedItemPosition());
		ApplicationSettings.get().setWidgetToLang(toSpinner.getSelectedItemPosition());
		super.onPause();
	}

	/**
	 * Converts the seek bar progress to the cache size.
	 */
	private int getProgressToSize(int progress) {
		// Progress 50 gives 21000 and 51 gives 21400, which getSizeToProgress maps back to 51.
		return (int) ((1 + 0.4 * progress) * 1000);
	}

	/**
	 * Converts the cache size to the seek bar progress.
	 */
	private int getSizeToProgress(int size) {
		// Integer division truncates, so any size from 21000 to 21399 gives 50, and a size under
		// 600 gives a negative progress.
		return (size - 1000) / 400;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DONE, 0, R.string.done_button_label).setIcon(
				android.R.drawable.ic_menu_save);
		menu.add(0, MENU_RESTORE_DEFAULTS, 0, R.string.restore_button_label).setIcon(
				android.R.drawable.ic_menu_set_as);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DONE:
			// Finishing triggers onPause, which saves the values.
			finish();
			break;
		case MENU_RESTORE_DEFAULTS:
			// Progress 50 is a cache size of 21000. The spinner values are list positions, the
			// defaults of ApplicationSettings.readAll, and nothing is stored until onPause.
			cacheSize.setProgress(50);
			enableWarnings.setChecked(true);
			toSpinner.setSelection(9);
			fromSpinner.setSelection(3);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
