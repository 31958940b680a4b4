/*
 * Runs one voice-translation round and then closes: once the license is accepted, it opens the
 * platform speech recognizer in the saved source language, takes the first recognized phrase,
 * translates it over HTTP and speaks the result. Control passes from onCreate, or onEulaAgreedTo,
 * to startup, which posts the recognizer launch. onActivityResult fixes the target locale and
 * calls translate, whose worker thread fetches the text and hands it to translationDone.
 * translationDone shows and speaks the text on the UI thread, then a watcher thread finishes the
 * activity once the speech engine stops. currentLocale carries the target locale from
 * onActivityResult to translationDone.
 */
package com.alrilia.talktome.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Window;
import android.widget.Toast;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;
import com.alrilia.talktome.cloud.tools.Languages;
import com.alrilia.talktome.cloud.tts.AlriLiaTTS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class Transparent extends AbstractActivity implements Eula.OnEulaAgreedTo {

	/** URL for Microsoft translation */
	private static final String TRANSLATE_URL = "http://api.microsofttranslator.com/V2/Ajax.svc/Translate?oncomplete=doneCallback&appId=YOUR_APP_ID&text=%s&from=%s&to=%s";

	/** Code for speech recognition */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 0;
	
	/** Code for speech input error */
	private static final int DIALOG_ERROR_SPEECH_INPUT_MESSAGE = 1;
	
	/** Code for connection error */
	private static final int DIALOG_ERROR_CONNECTION_ERROR = 2;

	/** Locale to speak */
	private Locale currentLocale = Locale.FRENCH;

	/** The AlriLiaTTS reference */
	private AlriLiaTTS tts;
	
	/** audio manager */
	private AudioManager audioManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alrilia.talktome.cloud.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call super
		super.onCreate(savedInstanceState);
		
		// set the layout
		this.setContentView(R.layout.transparent);
		
		// check for EULA
		boolean acceptedEula = Eula.isLicenseAccepted(this);
		
		// show the license if necessary
		if(!acceptedEula) {
			// Startup is deferred here; onEulaAgreedTo calls it after agreement, so recognition
			// never starts before the license is accepted.
			Eula.show(this, false);
		}
		else {
			// start the startup
			startup();
		}
	}
	
	/**
	 * Initialization.
	 */
	private final void startup() {
		// init the application settings
		ApplicationSettings.get().init((TalkApplication)this.getApplicationContext());
		
		// audio manager
		audioManager = ((AudioManager) this.getSystemService(Activity.AUDIO_SERVICE));
				
		// get the TTS instance
		tts = AlriLiaTTS.getInstance(this.getApplicationContext());

		// start speech recognition
		new Handler().post(new Runnable() {
			// The Handler was built on the UI thread, so this runs there after startup has
			// returned.
			public void run() {
				try {
					// The prompt names the source language from speechRecognitionLocalesNames and
					// the target from getSpeechOnlyLocalesNames, each picked by its saved index;
					// an index outside its array throws here and lands in the catch below.
					String messageManual = String.format(getString(R.string.toast_use_lang_while_speaking), Languages.speechRecognitionLocalesNames[ApplicationSettings.get().getWidgetFromLang()]);
					Intent intentSR = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intentSR.putExtra(
							RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// The recognizer language tag comes from getLanguageCodeForSpeechRecognition;
					// for example, saved index 3 selects Locale.ENGLISH and gives "en".
					intentSR.putExtra(
							RecognizerIntent.EXTRA_LANGUAGE,
							Languages
									.getLanguageCodeForSpeechRecognition(Languages.speechRecognitionLocales[ApplicationSettings.get().getWidgetFromLang()]));
					intentSR.putExtra(
							RecognizerIntent.EXTRA_PROMPT,
							messageManual
									+ " \n"
									+ getString(R.string.text_translation)
									+ " "
									+ Languages
											.getSpeechOnlyLocalesNames()[ApplicationSettings.get().getWidgetToLang()]
									+ "." );
					// Throws ActivityNotFoundException when no recognizer is installed, which the
					// catch turns into the speech-input error dialog.
					startActivityForResult(intentSR,
							VOICE_RECOGNITION_REQUEST_CODE);
				} catch (Exception e) {
					showDialog(DIALOG_ERROR_SPEECH_INPUT_MESSAGE);
				}
			}
		});
	}
	
	/**
	 * Checks the volume level and shows a warning about it.
	 */
	private void checkSound() {
		// Volume 0 gives the muted toast, 1 or 2 gives the low-volume toast, and anything higher
		// shows nothing; with warnings disabled neither toast appears.
		int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(ApplicationSettings.get().isWarningsEnabled()) {
			if(volumeLevel==0) {
				Toast.makeText(this, R.string.toast_sound_muted, Toast.LENGTH_SHORT).show();
			}
			else if(volumeLevel<=2) {
				Toast.makeText(this, R.string.toast_volume_low, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> result = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first, best-ranked result is used; with an empty list or no TTS
				// instance nothing is translated and the activity stays open.
				if (result.size() > 0 && tts != null) {
					// Locale to language mapping
					Locale fromLang = Languages.speechRecognitionLocales[ApplicationSettings.get().getWidgetFromLang()];
					// The target index reads speechOnlyLocales, a different array from the source,
					// so the same number can name different languages in each.
					Locale toLang = Languages.speechOnlyLocales[ApplicationSettings.get().getWidgetToLang()];
					
					// set current locale property
					currentLocale = toLang;
					// currentLocale is set before translating because translationDone labels the
					// spoken text with it.
					tts.setLanguage(currentLocale);
					String fromText = result.get(0).replace(" i ", " I ");
					if (fromText.startsWith("i ")) {
						fromText = fromText.replaceFirst("i ", "I ");
					}
					Toast.makeText(
							Transparent.this,
							Languages.speechRecognitionLocalesNames[ApplicationSettings.get().getWidgetFromLang()]
									+ ": " + fromText, Toast.LENGTH_SHORT)
							.show();
					translate(
							fromText,
							fromLang,
							toLang);
				}
			}
			else if (resultCode == RESULT_CANCELED) {
				// The user dismissed the recognizer, so the activity closes without translating.
				finish();
			}
			else {
				showDialog(DIALOG_ERROR_SPEECH_INPUT_MESSAGE);
			}
		}

		// call super
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Translates a text.
	 * 
	 * @param text
	 *            the text to translate
	 * @param from
	 *            the source language
	 * @param to
	 *            the target language
	 */
	private void translate(final String text, final Locale from, final Locale to) {
		// Network I/O runs on its own thread to keep the UI thread free; each branch of the try
		// ends in translationDone, with an empty string on failure.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// get text and encode it for url
				String sourceText = URLEncoder.encode(text);

				// get source and target languages for translation
				String sourceLang = Languages.getCodeLanguageForTranslation(from);
				// For example, Locale.SIMPLIFIED_CHINESE becomes "zh-CN" and Locale.FRENCH becomes
				// "fr".
				String destLang = Languages.getCodeLanguageForTranslation(to);

				// format URL for translation
				String translationURL = String.format(TRANSLATE_URL, sourceText, sourceLang, destLang);

				try {
					// get http response for this URL
					URL url = new URL(translationURL);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					InputStream stream = urlConnection.getInputStream();

					// read response stream
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
					}
					String translation = stringBuilder.toString().trim();
					// The body is expected to wrap the result in the doneCallback name passed as
					// oncomplete, with the translated text between the first and last double
					// quote: doneCallback("Bonjour") yields Bonjour.
					if (translation.contains("doneCallback")) {
						try {
							// With no quote, this is substring(0, -1); with a single quote at
							// position p, it is substring(p+1, p); both throw and fall to the
							// empty result.
							translation = translation.substring(translation.indexOf('"')+1, translation.lastIndexOf('"'));
						}
						catch(IndexOutOfBoundsException e) {
							e.printStackTrace();
							translationDone("");
							return;
						}
						translationDone(translation);
					}
					else {
						translationDone("");
					}
				} catch (IOException ioe) {
					// Dialogs must be shown from the UI thread, so the error dialog is posted
					// there.
					runOnUiThread(new Runnable() {
						public void run() {
							showDialog(DIALOG_ERROR_CONNECTION_ERROR);
						}
					});
					translationDone("");
				}
			}
		});
		t.start();
	}

	/**
	 * Notify that the translation work is complete.
	 */
	public void translationDone(final String text) {
		// Called from the worker thread, so all view and toast work is moved to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// hide the progress indicator
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
						Window.PROGRESS_VISIBILITY_OFF);
				
				// checks sound
				checkSound();
				
				// let's show the text and speak it
				Toast.makeText(Transparent.this,
						currentLocale.getDisplayLanguage() + ": " + text,
						Toast.LENGTH_SHORT).show();
				tts.speak(text);
				// Polls isSpeaking every 100 ms on a separate thread so the UI thread is never
				// blocked while waiting to finish.
				new Thread(
						new Runnable() {
							public void run() {
								// the thread waits until the speech will be done
								while (tts.isSpeaking()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ie) {
										ie.printStackTrace();
									}
								}
								// after the speech, we finish the activity
								finish();
							}
						}).start();
			}
		});
	}

	/**
	 * Each dialog is built once per id when showDialog first asks for it; an unknown id yields
	 * null. Both dialogs close the activity on OK or on back-cancel.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ERROR_SPEECH_INPUT_MESSAGE:
			dialog = (new AlertDialog.Builder(this)).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.missing_activity).setMessage(
					R.string.missing_activity_body).setPositiveButton(
					R.string.ok_button_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// dismissDialog throws when the dialog is not showing; finish sits
							// inside the same try, so it is skipped in that case.
							try {
								dismissDialog(DIALOG_ERROR_SPEECH_INPUT_MESSAGE);
								finish();
							} catch (Exception e) {
								// ignore it possible dialog was already closed
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).create();
			break;
		case DIALOG_ERROR_CONNECTION_ERROR:
			dialog = (new AlertDialog.Builder(this)).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.connection_error).setMessage(
					R.string.connection_error_body).setPositiveButton(
					R.string.ok_button_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								dismissDialog(DIALOG_ERROR_CONNECTION_ERROR);
								finish();
							} catch (Exception e) {
								// ignore it possible dialog was already closed
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).create();
			break;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alrilia.talktome.cloud.Eula.OnEulaAgreedTo#onEulaAgreedTo()
	 */
	@Override
	public void onEulaAgreedTo() {
		// Runs only after the user agrees to the license that onCreate showed.
		startup();
	}
}
