/*
 * Stand-in for the translation service that the app calls at .../V2/Ajax.svc/Translate (text,
 * from, to, oncomplete). It answers oncomplete("translation"), the translation made by Debian's
 * apertium for that pair of languages; a pair that apertium lacks gets an HTTP error status.
 * Served through Services.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

final class TranslationService {

	private TranslationService() {
	}

	static Services.Response translate(Map<String, String> query) throws Exception {
		String mode;
		try {
			// apertium's modes have three-letter names, such as eng-spa.
			mode = new Locale(query.get("from")).getISO3Language() + "-"
					+ new Locale(query.get("to")).getISO3Language();
		} catch (MissingResourceException | NullPointerException e) {
			return Services.Response.error(400, "unknown language");
		}
		Services.Result result = Services.run(new String[] { "apertium", "-u", mode },
				query.getOrDefault("text", "").getBytes(StandardCharsets.UTF_8));
		if (result.exitCode != 0) {
			return Services.Response.error(502, "apertium has no mode " + mode);
		}
		String translation = new String(result.output, StandardCharsets.UTF_8).trim();
		String callback = query.getOrDefault("oncomplete", "callback");
		return new Services.Response(200, "text/plain; charset=utf-8",
				(callback + "(\"" + translation + "\")").getBytes(StandardCharsets.UTF_8));
	}
}
