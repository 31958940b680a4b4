/*
 * Base for the main screens. It builds an options menu with email, SMS and settings entries and
 * translates text over HTTP. translate runs a GET request on a new thread and passes the result to
 * the subclass's translationDone on that worker thread. On any failure translationDone gets an
 * empty string. setEmailEnabled and setSMSEnabled can run before the menu exists; they store the
 * state in a flag that onCreateOptionsMenu applies later.
 */
package com.alrilia.talktome.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.alrilia.talktome.cloud.tools.Languages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public abstract class AbstractMainActivity extends AbstractActivity {

	protected static final int DIALOG_ERROR_SPEECH_INPUT_MESSAGE = 0;

	protected static final int DIALOG_ERROR_CONNECTION_ERROR = 1;

	/**
	 * Ids 0 to 2 are used here, and 4 and 5 are left to subclasses.
	 */
	private static final int MENU_EMAIL_TO_A_FRIEND = 0;

	private static final int MENU_SMS_TO_A_FRIEND = 1;

	private static final int MENU_SETTINGS = 2;

	protected static final int MENU_EXPERT_MODE = 4;

	protected static final int MENU_NORMAL_MODE = 5;

	protected MenuItem sendEmailItem;

	protected MenuItem sendSMSItem;

	/**
	 * These hold the enabled state requested before the menu items exist.
	 */
	protected boolean sendEmailItemEnabled;

	protected boolean sendSMSItemEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		sendEmailItem = menu.add(0, MENU_EMAIL_TO_A_FRIEND, 0, R.string.email_menu);
		sendEmailItem.setIcon(android.R.drawable.ic_menu_send);
		// Applies the state stored by setEmailEnabled before the menu was built.
		sendEmailItem.setEnabled(sendEmailItemEnabled);

		sendSMSItem = menu.add(0, MENU_SMS_TO_A_FRIEND, 0, R.string.sms_menu);
		sendSMSItem.setIcon(android.R.drawable.ic_menu_send);
		sendSMSItem.setEnabled(sendSMSItemEnabled);

		menu.add(0, MENU_SETTINGS, 0, R.string.settings_menu).setIcon(android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EMAIL_TO_A_FRIEND:
			// Each action clears closable before it leaves this screen.
			closable = false;
			sendAsFileToFriend();
			break;
		case MENU_SMS_TO_A_FRIEND:
			closable = false;
			sendAsSMSToFriend();
			break;
		case MENU_SETTINGS:
			Intent intent = new Intent(this, Settings.class);
			closable = false;
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes the null safe text to be translated and translates it using from and to as Locales.
	 * 
	 * <BR/>
	 * When done the method translationDone is called.
	 * 
	 * @param text
	 *            - the text to be translated
	 * @param from
	 *            - the language the text to be translated from
	 * @param to
	 *            - the language the text will be translated to
	 */
	protected void translate(final String text, final Locale from, final Locale to,
			final int toIndex) {
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		// The network call runs on its own thread so the UI thread is not blocked.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The one-argument encode uses the platform default charset.
				String encodedText = URLEncoder.encode(text);
				// Fills the three %s slots in order: the encoded text, then the source code, then
				// the target code.
				String urlString = String.format(TRANSLATE_URL, encodedText,
						Languages.getCodeLanguageForTranslation(from),
						Languages.getCodeLanguageForTranslation(to));

				try {
					URL url = new URL(urlString);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.connect();

					InputStream in = c.getInputStream();
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					StringBuilder responseBody = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
						responseBody.append(line);
					}

					// The oncomplete parameter wraps the reply in a doneCallback(...) call. The
					// text between the first and last double quote is taken, so
					// doneCallback("Hola") yields Hola.
					String translation = responseBody.toString().trim();
					if (translation.contains("doneCallback") == true) {
						try {
							// With no quote the end index is -1, and with a single quote the begin
							// index is past the end index. Either case throws, and the catch below
							// handles it.
							line = translation.substring(translation.indexOf('\"') + 1,
									translation.lastIndexOf('\"'));
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							translationDone("", toIndex);
							return;
						}
						// Runs on the worker thread, so implementations must switch to the UI
						// thread before touching views.
						translationDone(line, toIndex);
					} else {
						translationDone("", toIndex);
					}
				} catch (final IOException e) {
					// The dialog has to be shown on the UI thread. translationDone is still called
					// with an empty string right away, without waiting for the dialog.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(DIALOG_ERROR_CONNECTION_ERROR);
						}
					});
					translationDone("", toIndex);
				}
			}
		});
		t.start();
	}

	public abstract void sendAsFileToFriend();

	public abstract void sendAsSMSToFriend();

	public abstract void translationDone(String text, int toIndex);

	/**
	 * Once the menu exists, the item is changed directly. Until then, the value is kept for
	 * onCreateOptionsMenu.
	 */
	public void setEmailEnabled(boolean flag) {
		if (sendEmailItem != null) {
			sendEmailItem.setEnabled(flag);
		} else {
			sendEmailItemEnabled = flag;
		}
	}

	public void setSMSEnabled(boolean flag) {
		if (sendSMSItem != null) {
			sendSMSItem.setEnabled(flag);
		} else {
			sendSMSItemEnabled = flag;
		}
	}

	/**
	 * The query parameters match the three values formatted in translate, and oncomplete names the
	 * callback that translate looks for in the reply.
	 */
	protected final static String TRANSLATE_URL = "http://api.microsofttranslator.com/V2/Ajax.svc/Translate?oncomplete=doneCallback&appId=YOUR_APP_ID&text=%s&from=%s&to=%s";

}
