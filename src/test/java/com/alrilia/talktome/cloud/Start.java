/*
 * Runs in the same Robolectric sandbox as the tests through AppHost. It writes one labelled line
 * per field to standard output. Toast and Dialog lines appear only when one was shown.
 */
package com.alrilia.talktome.cloud;

import android.widget.EditText;
import android.widget.Spinner;

import com.alrilia.talktome.cloud.tools.Languages;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Not a test: starts the app in its host as a user does, through Splash, and prints the screen
 * that shows. -Dfrom and -Dto choose languages by name, and -Dinput types a text and presses
 * Translate.
 */
public class Start extends AppHost {

	@Test
	public void run() throws Exception {
		Expert expert = launch();
		choose(expert, R.id.from_spinner, System.getProperty("from"));
		choose(expert, R.id.to_spinner, System.getProperty("to"));
		String input = System.getProperty("input");
		if (input != null) {
			((EditText) expert.findViewById(R.id.input_edit)).setText(input);
			click(expert, R.id.translate_button);
			// A toast here means the input was refused and no translation runs, so waiting would
			// time out; otherwise it waits for an error dialog or a result.
			if (ShadowToast.getLatestToast() == null) {
				await(() -> ShadowDialog.getLatestDialog() != null || text(expert, R.id.result_edit).length() > 0);
			}
		}
		System.out.println("Screen: " + expert.getClass().getSimpleName());
		System.out.println("From:   " + ((Spinner) expert.findViewById(R.id.from_spinner)).getSelectedItem());
		System.out.println("To:     " + ((Spinner) expert.findViewById(R.id.to_spinner)).getSelectedItem());
		System.out.println("Input:  " + text(expert, R.id.input_edit));
		System.out.println("Result: " + text(expert, R.id.result_edit));
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast:  " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowDialog.getLatestDialog() != null) {
			System.out.println("Dialog: " + title(latestAlert()));
		}
	}

	/**
	 * Names must match Languages.textAndSpeechLocalesNames exactly; an absent property leaves the
	 * stored choice.
	 */
	private static void choose(Expert expert, int spinner, String language) {
		if (language != null) {
			((Spinner) expert.findViewById(spinner)).setSelection(
					Arrays.asList(Languages.textAndSpeechLocalesNames).indexOf(language));
			// Lets the posted selection callback run, so the spinner listener stores the language.
			ShadowLooper.idleMainLooper();
		}
	}
}
