/*
 * Drives the Expert screen under Robolectric, starting each test from a Splash launch, clicking
 * views and menu items and reading the stored ApplicationSettings. Tests that need a result store
 * the output and its language before launching, because Expert reads them in onCreate. Worker
 * threads run for real, so results are polled with await while the main looper idles.
 */
package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.Spinner;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;
import com.alrilia.talktome.cloud.tts.AlriLiaTTS;
import com.alrilia.talktome.cloud.tts.CacheMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class ExpertTest extends AppHost {

	/**
	 * Positions in Languages.textAndSpeechLocalesNames as the spinners show them; the tests expect
	 * English as the source when none was chosen.
	 */
	private static final int ARABIC = 0, BULGARIAN = 1, ENGLISH = 8, SPANISH = 31;

	private static void choose(Expert expert, int spinner, int position) {
		((Spinner) expert.findViewById(spinner)).setSelection(position);
	}

	/**
	 * Stores a result and its language index before launch, so speak and send act on it without a
	 * translation.
	 */
	private static Expert expertWithResult(String result, int to) {
		ApplicationSettings.get().init(app());
		ApplicationSettings.get().setExpertOut(result);
		ApplicationSettings.get().setLastExpertTo(to);
		return launch();
	}

	/**
	 * Polls until the activity records a started intent, since some send paths start it from a
	 * background callback.
	 */
	private static Intent startedBy(Expert expert) throws InterruptedException {
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(expert).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void translatesTypedTextAndKeepsItAcrossRestart() throws Exception {
		Expert expert = launch();
		// An empty input shows a toast and stores nothing.
		click(expert, R.id.translate_button);
		assertEquals(expert.getString(R.string.toast_empty_input), ShadowToast.getTextOfLatestToast());
		assertEquals("", ApplicationSettings.get().getExpertIn());

		choose(expert, R.id.to_spinner, SPANISH);
		((EditText) expert.findViewById(R.id.input_edit)).setText("hello world");
		click(expert, R.id.translate_button);
		// translationDone posts the result to the UI thread, so the test waits for the edit to
		// fill.
		await(() -> text(expert, R.id.result_edit).length() > 0);
		assertEquals("hola Mundo", text(expert, R.id.result_edit));

		// A second launch must show what the first stored: positions, input and result.
		Expert again = launch();
		assertEquals(ENGLISH, ((Spinner) again.findViewById(R.id.from_spinner)).getSelectedItemPosition());
		assertEquals(SPANISH, ((Spinner) again.findViewById(R.id.to_spinner)).getSelectedItemPosition());
		assertEquals("hello world", text(again, R.id.input_edit));
		assertEquals("hola Mundo", text(again, R.id.result_edit));
	}

	@Test
	public void failedTranslationShowsConnectionErrorAndItsLanguageCannotBeSpoken() throws Exception {
		Expert expert = launch();
		choose(expert, R.id.to_spinner, BULGARIAN);
		((EditText) expert.findViewById(R.id.input_edit)).setText("hello");
		click(expert, R.id.translate_button);
		// A failed Bulgarian translation surfaces as the connection error dialog.
		await(() -> latestAlert() != null && latestAlert().isShowing());
		assertEquals(expert.getString(R.string.connection_error), title(latestAlert()));

		// Once the stored target is Bulgarian, speak uses that language, which the engine cannot
		// speak, and shows the toast.
		await(() -> ApplicationSettings.get().getLastExpertTo() == BULGARIAN);
		click(expert, R.id.speak_button);
		assertEquals(expert.getString(R.string.toast_output_not_supported),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speakFetchesAndPlaysTheResult() throws Exception {
		Expert expert = expertWithResult("hola Mundo", SPANISH);
		AlriLiaTTS tts = AlriLiaTTS.getInstance(app());
		click(expert, R.id.speak_button);
		// speak reports speaking before playback ends; the test then waits for it to stop.
		assertTrue(tts.isSpeaking());
		await(() -> !tts.isSpeaking());
		// The cache key is the language code plus the form-encoded text, with + for the space; the
		// cached file must begin with a RIFF header.
		String path = CacheMap.getInstance(app()).getFilePathForKey("tl=es&q=hola+Mundo");
		assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), 4)));
	}

	@Test
	public void listenFillsTheInputAndTranslatesIt() throws Exception {
		Expert expert = launch();
		choose(expert, R.id.to_spinner, SPANISH);
		click(expert, R.id.listen_button);
		Intent request = shadowOf(expert).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		// The source is still English, so the recognizer is asked for en.
		assertEquals("en", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("good morning", "good mourning")));
		// Two hypotheses arrive; only the first fills the input and is translated.
		shadowOf(expert).receiveResult(request, Expert.RESULT_OK, heard);
		assertEquals("good morning", text(expert, R.id.input_edit));
		await(() -> text(expert, R.id.result_edit).length() > 0);
		assertEquals("buenos días", text(expert, R.id.result_edit));
	}

	@Test
	public void swapExchangesTheLanguages() {
		Expert expert = launch();
		// With English to Arabic, swap must store Arabic as source and English as target through
		// the spinner listeners.
		choose(expert, R.id.to_spinner, ARABIC);
		click(expert, R.id.swap_button);
		assertEquals(ARABIC, ApplicationSettings.get().getExpertFromLang());
		assertEquals(ENGLISH, ApplicationSettings.get().getExpertToLang());
	}

	@Test
	public void menuMailsTheSpeechSendsSmsAndOpensSettings() throws Exception {
		Expert expert = expertWithResult("hola Mundo", SPANISH);
		// Menu item 0 is e-mail; with storage removed it stops at the missing card alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(expert).clickMenuItem(0);
		assertEquals(expert.getString(R.string.missing_card_body), shadowOf(latestAlert()).getMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(expert).clickMenuItem(0);
		// With storage mounted, the mail goes through a chooser wrapping a SEND intent that
		// carries the text and an audio stream starting with RIFF.
		Intent chooser = startedBy(expert);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hola Mundo", mail.getStringExtra(Intent.EXTRA_TEXT));
		File audio = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(audio.toPath()), 4)));

		// Item 1 sends the SMS and item 2 opens Settings.
		shadowOf(expert).clickMenuItem(1);
		Intent sms = startedBy(expert);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("hola Mundo", sms.getStringExtra("sms_body"));

		shadowOf(expert).clickMenuItem(2);
		assertEquals(Settings.class.getName(), startedBy(expert).getComponent().getClassName());
	}
}
