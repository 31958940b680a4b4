/*
 * Tests the speech engine and its cache together. A phrase is fetched once and later served from
 * the same file, and synthesizeToFile copies that cached audio. Past the size limit, eviction
 * removes the largest rows along with their files. Two phrases spoken back to back each get their
 * own player. Cached audio lives in the app's private TalkToMe directory.
 */
package com.alrilia.talktome.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrilia.talktome.cloud.tools.ApplicationSettings;
import com.alrilia.talktome.cloud.tts.AlriLiaTTS;
import com.alrilia.talktome.cloud.tts.CacheMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeechCacheTest extends AppHost {

	private static File audioDir() {
		return app().getDir("TalkToMe", Context.MODE_PRIVATE);
	}

	@Test
	public void speechIsFetchedOnceThenPlayedAndCopiedFromTheCache() throws Exception {
		AlriLiaTTS tts = AlriLiaTTS.getInstance(app());
		CacheMap cache = CacheMap.getInstance(app());
		tts.speak("good night", Locale.ENGLISH);
		await(() -> !tts.isSpeaking());
		// The key is the target language code plus the form-encoded phrase.
		String path = cache.getFilePathForKey("tl=en&q=good+night");

		tts.speak("good night", Locale.ENGLISH);
		await(() -> !tts.isSpeaking());
		// A second speak must reuse the same path instead of fetching a new file.
		assertEquals(path, cache.getFilePathForKey("tl=en&q=good+night"));

		File copy = new File(app().getCacheDir(), "copy.wav");
		tts.setLanguage(Locale.ENGLISH);
		assertEquals(AlriLiaTTS.SUCCESS, tts.synthesizeToFile("good night", copy.getPath()));
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(copy.toPath()));
		// One file after two speaks and a copy: the copy went outside the cache directory and
		// nothing was fetched twice.
		assertEquals(1, audioDir().list().length);
	}

	@Test
	public void evictionPastTheLimitRemovesTheLargestRowsAndFiles() throws Exception {
		CacheMap cache = CacheMap.getInstance(app());
		File[] files = new File[3];
		int[] sizes = { 9000, 5000, 3000 };
		// Rows of 9000, 5000 and 3000 are added; the test expects the 9000 row and its file gone
		// at once and the others kept, an evicted key reading back as empty.
		for (int i = 0; i < 3; i++) {
			files[i] = new File(audioDir(), "ttm" + i);
			assertTrue(files[i].createNewFile());
			cache.putFilePathForKey("key" + i, files[i].getAbsolutePath(), sizes[i]);
		}
		assertEquals("", cache.getFilePathForKey("key0"));
		assertFalse(files[0].exists());
		assertEquals(files[1].getAbsolutePath(), cache.getFilePathForKey("key1"));
		assertTrue(files[1].exists());

		ApplicationSettings.get().init(app());
		// Lowering the limit to 4000 must evict the 5000 row but keep the 3000 one.
		ApplicationSettings.get().setCacheSize(4000);
		assertEquals("", cache.getFilePathForKey("key1"));
		assertFalse(files[1].exists());
		assertEquals(files[2].getAbsolutePath(), cache.getFilePathForKey("key2"));
		assertTrue(files[2].exists());

		ApplicationSettings.get().setCacheSize(41000);
		File small = new File(audioDir(), "ttm3");
		assertTrue(small.createNewFile());
		cache.putFilePathForKey("key3", small.getAbsolutePath(), 1500);
		// A 1500 row added under a 41000 limit must go once the limit drops to 1000.
		ApplicationSettings.get().setCacheSize(1000);
		assertEquals("", cache.getFilePathForKey("key3"));
		assertFalse(small.exists());
	}

	@Test
	public void twoPhrasesSpokenAtOnceEachPlayOnTheirOwnPlayer() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every created player is recorded; both phrases must end in their own player in the END
		// state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AlriLiaTTS tts = AlriLiaTTS.getInstance(app());
		tts.speak("good morning", Locale.ENGLISH);
		tts.speak("good evening", Locale.ENGLISH);
		await(() -> players.size() == 2
				&& players.stream().allMatch(shadow -> shadow.getState() == ShadowMediaPlayer.State.END));
	}
}
