/*
 * Holds static locale tables for speech input, text-and-speech and speech-only output, plus name
 * arrays filled in the same order at class load. An index saved in settings therefore selects both
 * a locale and its label. Helper methods map a locale to a speech-recognizer tag or a translation
 * code, and choose a font, size and alignment for a TextView by script.
 */
package com.alrilia.talktome.cloud.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

public class Languages {

	/**
	 * Positions are stored in settings, so inserting or reordering entries changes which language
	 * a saved index picks.
	 */
	public static final Locale[] speechRecognitionLocales = { 
		Locale.CHINESE, 
		new Locale ("CS"), 
		new Locale ("NL"), 
		Locale.ENGLISH, 
		Locale.FRENCH, 
		Locale.GERMAN, 
		new Locale ("ID"), 
		Locale.ITALIAN, 
		Locale.JAPANESE, 
		Locale.KOREAN,
		new Locale ("PL"), 
		new Locale ("PT"), 
		new Locale ("RU"), 
		new Locale ("ES"), 
		new Locale ("TR") };

	public static final Locale[] textAndSpeechLocales = {
		new Locale ("AR"), 
		new Locale ("BG"), 
		new Locale ("CA"), 
		Locale.SIMPLIFIED_CHINESE, 
		Locale.TRADITIONAL_CHINESE, 
		new Locale ("CS"), 
		new Locale ("DA"), 
		new Locale ("NL"), 
		Locale.ENGLISH, 
		new Locale ("ET"), 
		new Locale ("FI"), 
		Locale.FRENCH, 
		Locale.GERMAN, 
		new Locale ("EL"), 
		new Locale ("HT"), 
		new Locale ("HE"), 
		new Locale ("HI"), 
		new Locale ("HU"), 
		new Locale ("ID"), 
		Locale.ITALIAN, 
		Locale.JAPANESE, 
		Locale.KOREAN,
		new Locale ("LV"), 
		new Locale ("LT"), 
		new Locale ("NO"), 
		new Locale ("PL"), 
		new Locale ("PT"), 
		new Locale ("RO"), 
		new Locale ("RU"), 
		new Locale ("SK"), 
		new Locale ("SL"), 
		new Locale ("ES"), 
		new Locale ("SV"), 
		new Locale ("TH"), 
		new Locale ("TR"), 
		new Locale ("UK"), 
		new Locale ("VI") };

	/**
	 * Not final; speechOnlyLocalesNames is built once at class load, so assigning a new array here
	 * later leaves the names stale.
	 */
	public static Locale[] speechOnlyLocales = {
		new Locale ("AR"), 
		new Locale ("CA"), 
		Locale.SIMPLIFIED_CHINESE, 
		Locale.TRADITIONAL_CHINESE, 
		new Locale ("CS"), 
		new Locale ("DA"), 
		new Locale ("NL"), 
		Locale.ENGLISH, 
		new Locale ("FI"), 
		Locale.FRENCH, 
		Locale.GERMAN, 
		new Locale ("EL"), 
		new Locale ("HT"), 
		new Locale ("HI"), 
		new Locale ("HU"), 
		new Locale ("ID"), 
		Locale.ITALIAN, 
		Locale.JAPANESE, 
		Locale.KOREAN,
		new Locale ("LV"), 
		new Locale ("NO"), 
		new Locale ("PL"), 
		new Locale ("PT"), 
		new Locale ("RO"), 
		new Locale ("RU"), 
		new Locale ("SK"), 
		new Locale ("ES"), 
		new Locale ("SV"), 
		new Locale ("TR"),
		new Locale ("VI")};

	/**
	 * Static initializers run in source order; the locale arrays above are ready before this
	 * length is read.
	 */
	public static final String[] textAndSpeechLocalesNames = new String[Languages.textAndSpeechLocales.length];

	static {
		for (int i = 0; i < Languages.textAndSpeechLocales.length; i++) {
			// getDisplayName uses the default locale at class load, so the names are in the device
			// language at that moment.
			Languages.textAndSpeechLocalesNames[i] = Languages.textAndSpeechLocales[i].getDisplayName();
		}
	}

	public static String[] speechOnlyLocalesNames;

	static {
		speechOnlyLocalesNames = new String[Languages.speechOnlyLocales.length];
		for (int i = 0; i < Languages.speechOnlyLocales.length; i++) {
			Languages.speechOnlyLocalesNames[i] = Languages.speechOnlyLocales[i].getDisplayName();
		}
	}

	public static final String[] speechRecognitionLocalesNames = new String[speechRecognitionLocales.length];

	static {
		for (int i = 0; i < speechRecognitionLocales.length; i++) {
			speechRecognitionLocalesNames[i] = speechRecognitionLocales[i].getDisplayName();
		}
	}

	/**
	 * The first branches compare by identity, so they match only the exact constant objects. A
	 * separately built locale that is equal, such as new Locale("en"), reaches the final else and
	 * yields "". The later branches use equals, so new Locale("RU") gives "ru_RU".
	 */
	public static String getLanguageCodeForSpeechRecognition(Locale locale) {
		String result = "";
		if (locale == Locale.US 
				|| locale == Locale.UK
				|| locale == Locale.ENGLISH) {
			result = "en";
		}
		else if (locale == Locale.JAPANESE) {
			result = "ja_JP";
		}
		else if (locale == Locale.SIMPLIFIED_CHINESE
				|| locale == Locale.CHINESE
				|| locale == Locale.TRADITIONAL_CHINESE) {
			// No difference Mandarin vs Cantonese (simp)
			result = "zh_CN";
		}
		else if (locale == Locale.GERMAN) {
			// German
			result = "de_DE";
		}
		else if (locale == Locale.FRENCH 
				|| locale == Locale.CANADA_FRENCH) {
			// French
			result = "fr_FR";
		} else if (locale == Locale.ITALIAN) {
			// Italian 
			result = "it_IT";
		}
		else if (locale.equals(new Locale ("ES"))) {
			result = "es_ES";
		}
		else if (locale.equals(new Locale ("AF"))) {
			result = "af_ZA";
		}
		else if (locale.equals(new Locale ("RU"))) {
			result = "ru_RU";
		}
		else if (locale.equals(new Locale ("CS"))) {
			result = "cs_CZ";
		}
		else if (locale.equals(new Locale ("NL"))) {
			result = "nl_NL";
		}
		else if (locale.equals(new Locale ("TR"))) {
			// Turkish
			result = "tr_TR";
		}
		else if (locale.equals(new Locale ("PL"))) {
			result = "pl_PL";
		}
		else if (locale.equals(new Locale ("MS"))) {
			// Malaysian
			result = "ms_MY";
		}
		else if (locale.equals(new Locale ("ID"))) {
			// Bahasa Indonesia
			result = "id_ID";
		}
		else if (locale.equals(new Locale ("PT"))) {
			// Plain Portuguese and Portuguese (Brazil) both map to the Brazilian tag.
			result = "pt_BR";
		}
		else if (locale.equals(new Locale ("PT", "BR"))) {
			result = "pt_BR";
		}
		else if (locale.equals(Locale.KOREAN)) {
			// Korean 
			result = "ko_KR";
		}
		else {
			result = "";
		}
		
		return result;
	}

	/**
	 * Adjust the TextView font depending on the language.
	 * 
	 * @param context
	 * @param textView
	 * @param locale
	 */
	public static void setFontForTextView(Context context, TextView textView,
			Locale locale) {
		Typeface typeface;
		// Each branch sets a font asset, a size in dip and a gravity. Arabic-script languages are
		// the only ones aligned right, at 24 dip; the fallback is the default typeface at 18 dip,
		// aligned left.
		if (new Locale("YI").equals(locale) || new Locale("HE").equals(locale)) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/DejaVuSans.ttf");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else if (new Locale("AR").equals(locale)
				|| new Locale("FA").equals(locale)
				|| new Locale("UR").equals(locale)) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/urdu.ttf");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		} else if (new Locale("HI").equals(locale)) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/MANGAL.TTF");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else if (new Locale("HY").equals(locale)
				|| new Locale("AZ").equals(locale)) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/DejaVuSans.ttf");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else if (new Locale("KA").equals(locale)) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/DejaVuSans.ttf");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		else if (new Locale("TH").equals(locale)) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/garuda.ttf");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		else {
			typeface = Typeface.DEFAULT;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}

		// Every branch above assigns typeface, so it is always set when applied here.
		textView.setTypeface(typeface);
	}

	/**
	 * @return the speechOnlyLocalesNames
	 */
	public static String[] getSpeechOnlyLocalesNames() {
		return speechOnlyLocalesNames;
	}

	/**
	 * Gets the language code for translation normalized.
	 * @return the code of the language
	 */
	public static String getCodeLanguageForTranslation(Locale locale) {
		// Identity check on the two constants; toString gives "zh_CN" or "zh_TW", and the
		// underscore becomes a hyphen: "zh-CN".
		if (locale == Locale.TRADITIONAL_CHINESE
				|| locale == Locale.SIMPLIFIED_CHINESE) {
			return locale.toString().replace('_', '-');
		}
		else if (locale.equals(new Locale ("ID"))) {
			// Returns the literal "id" rather than whatever getLanguage reports for this locale.
			return "id";
		}
		// All other locales use the bare language: Locale.GERMAN gives "de", and new Locale("ES")
		// gives "es".
		return locale.getLanguage();
	}
}
