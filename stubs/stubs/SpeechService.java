/*
 * Stand-in for the speech service that the app calls at /translate_tts (tl, q). It answers with
 * the WAV audio that Debian's espeak-ng makes of q in the language of tl (its part before '_');
 * an espeak-ng failure gets an HTTP error status. Served through Services.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

final class SpeechService {

	private SpeechService() {
	}

	static Services.Response speak(Map<String, String> query) throws Exception {
		String voice = query.getOrDefault("tl", "").split("_")[0];
		File wav = File.createTempFile("speech", ".wav");
		try {
			Services.Result result = Services.run(new String[] { "espeak-ng", "-v", voice, "-w",
					wav.getPath(), query.getOrDefault("q", "") }, null);
			if (result.exitCode != 0) {
				return Services.Response.error(502, "espeak-ng failed");
			}
			return new Services.Response(200, "audio/wav", Files.readAllBytes(wav.toPath()));
		} finally {
			wav.delete();
		}
	}
}
