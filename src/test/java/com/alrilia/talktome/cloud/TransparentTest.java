/*
 * Drives the Transparent activity, which starts behind the licence dialog. Refusing finishes it,
 * and accepting stores the acceptance and starts speech recognition in the widget's source
 * language. A recognized phrase is toasted, translated and spoken, and then the activity finishes,
 * even when playback fails. A cancelled recognizer finishes it at once. A failed translation shows
 * the connection error dialog instead.
 */
package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.RecognizerIntent;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;
import com.alrilia.talktome.cloud.tts.CacheMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class TransparentTest extends AppHost {

	/**
	 * Positions in the widget's language list, which is not the list ExpertTest indexes.
	 */
	private static final int ENGLISH = 3, ARABIC = 0, SPANISH = 26;

	/** Stores the widget's languages as Settings stores them, then opens Transparent. */
	private static Transparent open(int from, int to) {
		ApplicationSettings.get().init(app());
		ApplicationSettings.get().setWidgetFromLang(from);
		ApplicationSettings.get().setWidgetToLang(to);
		return Robolectric.buildActivity(Transparent.class).setup().get();
	}

	private static void answerEula(int button) {
		// Clicks the dialog button and idles so the listener's effects are visible.
		latestAlert().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the pending recognizer request with the given result code and phrases.
	 */
	private static void hear(Transparent transparent, int resultCode, String... phrase) {
		Intent request = shadowOf(transparent).getNextStartedActivityForResult().intent;
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList(phrase)));
		shadowOf(transparent).receiveResult(request, resultCode, data);
	}

	@Test
	public void eulaGatesTheStart() {
		Transparent refused = open(ENGLISH, SPANISH);
		assertEquals(refused.getString(R.string.eula_title), title(latestAlert()));
		answerEula(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertTrue(refused.isFinishing());
		// Refusing stores nothing, so the dialog shows again on the next open.
		assertFalse(Eula.isLicenseAccepted(app()));

		Transparent accepted = open(ENGLISH, SPANISH);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Eula.isLicenseAccepted(app()));
		Intent recognize = shadowOf(accepted).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
		// The request uses the widget source language, English here.
		assertEquals("en", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
	}

	@Test
	public void translatesAndSpeaksThePhraseThenCloses() throws Exception {
		Transparent transparent = open(ENGLISH, SPANISH);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		hear(transparent, Activity.RESULT_OK, "hello world");
		// The heard phrase is toasted with its language name before translation, and the result
		// after it.
		assertTrue(ShadowToast.showedToast("English: hello world"));
		await(transparent::isFinishing);
		assertTrue(ShadowToast.showedToast("Spanish: hola Mundo"));
		// The spoken translation left a cached file.
		assertFalse(CacheMap.getInstance(app()).getFilePathForKey("tl=es&q=hola+Mundo").isEmpty());
	}

	@Test
	public void speechThatThePlayerRefusesStillCloses() throws Exception {
		// With no media info, the shadow player cannot play any source, yet the activity must
		// still finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		Transparent transparent = open(ENGLISH, SPANISH);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		hear(transparent, Activity.RESULT_OK, "hello world");
		await(transparent::isFinishing);
	}

	@Test
	public void cancelledRecognizerCloses() {
		Transparent transparent = open(ENGLISH, SPANISH);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		hear(transparent, Activity.RESULT_CANCELED);
		// A cancel finishes at once, with no waiting.
		assertTrue(transparent.isFinishing());
	}

	@Test
	public void failedTranslationShowsItsErrorAndMutedSoundWarns() throws Exception {
		Transparent transparent = open(ENGLISH, ARABIC);
		answerEula(DialogInterface.BUTTON_POSITIVE);
		((AudioManager) app().getSystemService(Activity.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		hear(transparent, Activity.RESULT_OK, "hello world");
		await(() -> latestAlert() != null && latestAlert().isShowing()
				&& ShadowToast.showedToast(transparent.getString(R.string.toast_sound_muted)));
		assertEquals(transparent.getString(R.string.connection_error), title(latestAlert()));
	}
}
