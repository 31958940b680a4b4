/*
 * Keeps the user's preferences in a single process-wide object and mirrors them to a private
 * SharedPreferences file. init must run first: it stores the application used by openPrefs, and
 * therefore by every setter, and loads the saved values. Each setter updates one field and then
 * rewrites every key through commit. readAll falls back to its own defaults, which can differ from
 * the field initializers, so values read before init are not the stored ones. The language fields
 * hold array positions into Languages tables, not locales.
 */
package com.alrilia.talktome.cloud.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrilia.talktome.cloud.TalkApplication;
import com.alrilia.talktome.cloud.tts.CacheMap;

public class ApplicationSettings {

	/**
	 * Created eagerly with the private constructor, so get() always returns this same object.
	 */
	private static final ApplicationSettings INSTANCE = new ApplicationSettings(); 
	
	/**
	 * Changing this file name leaves earlier saved values unread, and readAll falls back to its
	 * defaults.
	 */
	private static final String SHARED_PREFS_NAME = "TALKTOME_CLOUD_1.3)";
	
	private static final String KEY_MODE = "key_mode";
	private static final String KEY_WIDGET_FROM_LANG = "key_widget_from_lang";
	private static final String KEY_WIDGET_TO_LANG = "key_widget_to_lang";
	
	private static final String KEY_EXPERT_FROM_LANG = "key_expert_from_lang";
	private static final String KEY_EXPERT_TO_LANG = "key_expert_to_lang";

	private static final String KEY_WARNINGS_ENABLED = "key_warnings";
	private static final String KEY_CACHE_SIZE = "key_cache_size";
	
	private static final String KEY_EXPERT_IN = "key_expert_in";
	private static final String KEY_EXPERT_OUT = "key_expert_out";
	private static final String KEY_LAST_EXPERT_TO = "key_expert_to";
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EXPERT = 1;
	
	private TalkApplication app;
	
	private ApplicationSettings() {
		
	}
	
	private boolean warningsEnabled = true;
	private int mode = MODE_NORMAL;
	private int widgetFromLang = 0;
	private int widgetToLang = 0;
	private int expertToLang = 0;
	private int expertFromLang = 0;
	/**
	 * Applies only before init; with nothing stored, readAll sets 21000 instead.
	 */
	private int cacheSize = 20;
	
	private String expertIn = "";
	private String expertOut = "";
	private int lastExpertTo = 0;
	
	
	/**
	 * @return the cacheSize
	 */
	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * @param cacheSize the cacheSize to set
	 */
	public void setCacheSize(int cacheSize) {
		// The new limit goes to CacheMap before it is stored, and both steps need app, so this
		// must not run before init.
		CacheMap.getInstance(app.getApplicationContext()).setMaxCacheSize(cacheSize);
		this.cacheSize = cacheSize;
		commit();
	}

	public int getLastExpertTo() {
		return lastExpertTo;
	}

	public void setLastExpertTo(int lastExpert) {
		this.lastExpertTo = lastExpert;
		commit();
	}

	public String getExpertIn() {
		return expertIn;
	}

	public void setExpertIn(String expertIn) {
		this.expertIn = expertIn;
		commit();
	}

	public String getExpertOut() {
		return expertOut;
	}

	public void setExpertOut(String expertOut) {
		this.expertOut = expertOut;
		commit();
	}

	public int getWidgetFromLang() {
		return widgetFromLang;
	}

	public void setWidgetFromLang(int widgetFromLang) {
		this.widgetFromLang = widgetFromLang;
		commit();
	}

	/**
	 * @return the warningsEnabled
	 */
	public boolean isWarningsEnabled() {
		return warningsEnabled;
	}

	/**
	 * @param warningsEnabled the warningsEnabled to set
	 */
	public void setWarningsEnabled(boolean warningsEnabled) {
		this.warningsEnabled = warningsEnabled;
		commit();
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
		commit();
	}

	/**
	 * @return the widgetToLang
	 */
	public int getWidgetToLang() {
		return widgetToLang;
	}

	/**
	 * @param widgetToLang the widgetToLang to set
	 */
	public void setWidgetToLang(int widgetToLang) {
		this.widgetToLang = widgetToLang;
		commit();
	}

	public int getExpertToLang() {
		return expertToLang;
	}

	public void setExpertToLang(int position) {
		this.expertToLang = position;
		commit();
	}

	public int getExpertFromLang() {
		return expertFromLang;
	}

	public void setExpertFromLang(int position) {
		this.expertFromLang = position;
		commit();
	}

	/**
	 * Static access method.
	 * @return an ApplicationSettings reference
	 */
	public static final ApplicationSettings get() {
		return INSTANCE;
	}
	
	/**
	 * Init the application settings and sets the parent app reference.
	 * @param app the application reference 
	 */
	public void init(TalkApplication app) {
		// app must be assigned before readAll, because openPrefs reads preferences through it.
		this.app = app;
		readAll();
	}
	
	/**
	 * Commit any value changes to the preferences file.
	 */
	private void commit () {
		SharedPreferences prefs = openPrefs();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(KEY_MODE, mode);
        ed.putInt(KEY_WIDGET_FROM_LANG, widgetFromLang);
        ed.putInt(KEY_WIDGET_TO_LANG, widgetToLang);
        ed.putInt(KEY_EXPERT_FROM_LANG, expertFromLang);
        ed.putInt(KEY_EXPERT_TO_LANG, expertToLang);
        ed.putInt(KEY_CACHE_SIZE, cacheSize);
        ed.putBoolean(KEY_WARNINGS_ENABLED, warningsEnabled);
        ed.putString(KEY_EXPERT_IN, expertIn);
        ed.putString(KEY_EXPERT_OUT, expertOut);
        ed.putInt(KEY_LAST_EXPERT_TO, lastExpertTo);
        // Writes synchronously; its success flag is not checked. All ten keys are rewritten on
        // every setter call, not just the one that changed.
        ed.commit();
	}
	
	/**
	 * Read all values from the preferences file.
	 */
	private void readAll() {
		SharedPreferences prefs = openPrefs();
        mode = prefs.getInt(KEY_MODE, MODE_NORMAL);
        // Defaults are array positions: 3 selects Locale.ENGLISH in speechRecognitionLocales, and
        // 9 selects Locale.FRENCH in speechOnlyLocales, the array Transparent reads for the
        // target.
        widgetFromLang = prefs.getInt(KEY_WIDGET_FROM_LANG, 3);
        widgetToLang = prefs.getInt(KEY_WIDGET_TO_LANG, 9);
        expertFromLang = prefs.getInt(KEY_EXPERT_FROM_LANG, 8);
        expertToLang = prefs.getInt(KEY_EXPERT_TO_LANG, 11);
        cacheSize = prefs.getInt(KEY_CACHE_SIZE, 21000);
        warningsEnabled = prefs.getBoolean(KEY_WARNINGS_ENABLED, true);
        expertIn = prefs.getString(KEY_EXPERT_IN, "");
        expertOut = prefs.getString(KEY_EXPERT_OUT, "");
        lastExpertTo = prefs.getInt(KEY_LAST_EXPERT_TO, 11);
        
	}
	
	/**
	 * Open and gets the reference of the shared preferences for this application
	 * @return the SharedPreferences reference
	 */
	private SharedPreferences openPrefs() {
		// MODE_PRIVATE limits the file to this app's user ID.
		return this.app.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
}
