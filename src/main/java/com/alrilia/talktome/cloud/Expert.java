/*
 * Runs the main translation screen. Two spinners over the same language list pick the source and
 * target, and the input goes out through the inherited translate call. The result comes back in
 * translationDone. ApplicationSettings keeps the screen's state across restarts: both language
 * positions, the last input, the last result and the index of that result's language. The speak,
 * SMS and e-mail actions read the stored result and its index, not the current spinner choice.
 * Speech input leaves as a recognizer intent and returns through onActivityResult, which fills the
 * input and translates it at once.
 */
package com.alrilia.talktome.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;
import com.alrilia.talktome.cloud.tools.Languages;
import com.alrilia.talktome.cloud.tts.AlriLiaTTS;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: translates typed or spoken text between two languages and speaks the result.
 */
public class Expert extends AbstractMainActivity {

	/** Name of the audio file that is sent by e-mail */
	private static final String AUDIO_FILE_NAME = "translation.mp3";

	private Spinner fromSpinner;

	private Spinner toSpinner;

	private EditText inputEdit;

	private EditText resultEdit;

	/**
	 * Shared speech engine from the application context; it both speaks results and renders the
	 * e-mailed audio file.
	 */
	private AlriLiaTTS tts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the window throws; the
		// progress indicator it enables is switched off in translationDone.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.expert);

		// Settings must be initialised before any getter below reads them; the cast throws if the
		// application is of another class.
		ApplicationSettings.get().init((TalkApplication) getApplicationContext());
		tts = AlriLiaTTS.getInstance(getApplicationContext());

		fromSpinner = (Spinner) findViewById(R.id.from_spinner);
		toSpinner = (Spinner) findViewById(R.id.to_spinner);
		inputEdit = (EditText) findViewById(R.id.input_edit);
		resultEdit = (EditText) findViewById(R.id.result_edit);

		fromSpinner.setAdapter(languagesAdapter());
		toSpinner.setAdapter(languagesAdapter());
		// Stored positions index the same array the adapters show, so they must stay within
		// Languages.textAndSpeechLocalesNames.
		fromSpinner.setSelection(ApplicationSettings.get().getExpertFromLang());
		toSpinner.setSelection(ApplicationSettings.get().getExpertToLang());
		inputEdit.setText(ApplicationSettings.get().getExpertIn());
		resultEdit.setText(ApplicationSettings.get().getExpertOut());
		// Sending is enabled from the stored result and its language, so a result from an earlier
		// session can be sent right away.
		enableSending(ApplicationSettings.get().getExpertOut(),
				ApplicationSettings.get().getLastExpertTo());

		fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored at once, so a restart restores it even without a
				// translation; the font follows the locale because the edit shows text in that
				// language.
				ApplicationSettings.get().setExpertFromLang(position);
				Languages.setFontForTextView(Expert.this, inputEdit,
						Languages.textAndSpeechLocales[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Same as the source listener, for the result edit.
				ApplicationSettings.get().setExpertToLang(position);
				Languages.setFontForTextView(Expert.this, resultEdit,
						Languages.textAndSpeechLocales[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		findViewById(R.id.translate_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				translateInput();
			}
		});
		findViewById(R.id.swap_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The old source position is kept before it is overwritten; the listeners then
				// store the swapped pair, e.g. from 8, to 0 becomes from 0, to 8.
				int from = fromSpinner.getSelectedItemPosition();
				fromSpinner.setSelection(toSpinner.getSelectedItemPosition());
				toSpinner.setSelection(from);
			}
		});
		findViewById(R.id.speak_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the language the stored result was translated into, so after the target
				// spinner changes the old result still plays in its own language.
				Locale locale = lastResultLocale();
				if (tts.isLanguageAvailable(locale)) {
					tts.speak(ApplicationSettings.get().getExpertOut(), locale);
				} else {
					Toast.makeText(Expert.this, R.string.toast_output_not_supported,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.listen_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// The recognizer is asked for the source spinner's language, converted to its
					// recognition code.
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Languages
							.getLanguageCodeForSpeechRecognition(Languages.textAndSpeechLocales[fromSpinner
									.getSelectedItemPosition()]));
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				} catch (Exception e) {
					// No activity can handle the recognize-speech intent.
					showDialog(DIALOG_ERROR_SPEECH_INPUT_MESSAGE);
				}
			}
		});
	}

	/**
	 * Each spinner gets its own adapter over the shared names array, so positions in both spinners
	 * index Languages.textAndSpeechLocales.
	 */
	private ArrayAdapter<String> languagesAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Languages.textAndSpeechLocalesNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Translates the input text, or shows a toast when there is none.
	 */
	private void translateInput() {
		String text = inputEdit.getText().toString();
		// The input is stored only when it is non-empty, so pressing Translate on an empty field
		// leaves the stored input as it was.
		if (text.length() == 0) {
			Toast.makeText(this, R.string.toast_empty_input, Toast.LENGTH_SHORT).show();
			return;
		}
		ApplicationSettings.get().setExpertIn(text);
		// The target index is passed along with the locales; translationDone receives an index and
		// stores it as the result's language.
		int toIndex = toSpinner.getSelectedItemPosition();
		translate(text, Languages.textAndSpeechLocales[fromSpinner.getSelectedItemPosition()],
				Languages.textAndSpeechLocales[toIndex], toIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful recognizer result is used; a cancel leaves the input untouched. The
		// first entry is the recognizer's best match.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (result != null && result.size() > 0) {
				inputEdit.setText(result.get(0));
				translateInput();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void translationDone(final String text, final int toIndex) {
		// May be called from a worker thread, so view and settings updates are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
						Window.PROGRESS_VISIBILITY_OFF);
				resultEdit.setText(text);
				// The result and its language are stored together; speak, SMS and e-mail read them
				// from here.
				ApplicationSettings.get().setExpertOut(text);
				ApplicationSettings.get().setLastExpertTo(toIndex);
				enableSending(text, toIndex);
			}
		});
	}

	/**
	 * The language of the stored result.
	 */
	private Locale lastResultLocale() {
		// Valid only while the stored index lies within the locale array.
		return Languages.textAndSpeechLocales[ApplicationSettings.get().getLastExpertTo()];
	}

	/**
	 * SMS needs a text, and e-mail also needs speech in the text's language.
	 */
	private void enableSending(String text, int toIndex) {
		// A non-empty result in a language the engine cannot speak enables SMS only; an empty
		// result disables both.
		boolean hasText = text.length() > 0;
		setSMSEnabled(hasText);
		setEmailEnabled(hasText && tts.isLanguageAvailable(Languages.textAndSpeechLocales[toIndex]));
	}

	@Override
	public void sendAsFileToFriend() {
		// isCardOk decides whether external storage can take the file; nothing is written when it
		// fails.
		if (!isCardOk()) {
			return;
		}
		// The text is read on the UI thread before the worker starts, so a later result cannot
		// change what is synthesised.
		final String text = ApplicationSettings.get().getExpertOut();
		// The name is fixed, so each send overwrites the previous file.
		final File file = new File(Environment.getExternalStorageDirectory(), AUDIO_FILE_NAME);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Synthesis blocks, so it runs on a new thread; the language is set first because
				// synthesizeToFile takes none.
				tts.setLanguage(lastResultLocale());
				final int result = tts.synthesizeToFile(text, file.getAbsolutePath());
				// The outcome goes back to the UI thread for the chooser or the dialog.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Any result other than SUCCESS is reported as a connection error.
						if (result == AlriLiaTTS.SUCCESS) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("audio/mpeg");
							intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
							intent.putExtra(Intent.EXTRA_TEXT, text);
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
							startActivity(Intent.createChooser(intent,
									getString(R.string.email_activity_selection_title)));
						} else {
							showDialog(DIALOG_ERROR_CONNECTION_ERROR);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void sendAsSMSToFriend() {
		// smsto: with no number lets the messaging app ask for the recipient; sms_body prefills
		// the stored result.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", ApplicationSettings.get().getExpertOut());
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused by showDialog; ids not handled here go
		// to the parent.
		switch (id) {
		case DIALOG_ERROR_SPEECH_INPUT_MESSAGE:
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.missing_activity).setMessage(R.string.missing_activity_body)
					.setPositiveButton(R.string.ok_button_label, null).create();
		case DIALOG_ERROR_CONNECTION_ERROR:
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.connection_error).setMessage(R.string.connection_error_body)
					.setPositiveButton(R.string.ok_button_label, null).create();
		default:
			return super.onCreateDialog(id);
		}
	}
}
