/*
 * Turns text into speech by fetching audio from a remote text-to-speech URL built from a locale
 * code and the URL-encoded text, and reuses earlier downloads through CacheMap. The cache key is
 * the URL with its fixed prefix removed, i.e. "tl=...&q=...". speak schedules a Timer task that
 * builds a fresh MediaPlayer, resolves a file (from the cache, otherwise the server) and starts
 * playback; the completion and error callbacks clear isSpeaking and release the player.
 * synthesizeToFile resolves the file the same way on the calling thread and copies it to the given
 * filename. synthesizeToFile and speak(String) read currentLocale, which only setLanguage assigns.
 */
package com.alrilia.talktome.cloud.tts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each new player registers this object for both callbacks, so whichever player is playing reports
 * back here.
 */
public class AlriLiaTTS implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	
	private MediaPlayer mp;	
	/**
	 * ERROR and SUCCESS are the only values synthesizeToFile returns.
	 */
	public static final int ERROR = -1;
	public static final int SUCCESS = 4;
	private final String TRANSLATE_URL_STATIC = "https://translate.google.com/translate_tts?";
	/**
	 * The two slots take the language then the encoded text; for example Locale.FRENCH and
	 * "bonjour le monde" give "tl=fr&q=bonjour+le+monde".
	 */
	private final String TRANSLATE_URL = TRANSLATE_URL_STATIC + "tl=%s&q=%s";
	private static AlriLiaTTS INSTANCE;
	/**
	 * Locale lowercases its language argument, so new Locale("AR") prints as "ar"; the two Chinese
	 * constants carry a country and print as "zh_CN" and "zh_TW".
	 */
	private static Locale[] supportedLanguagesArray = {
			new Locale("AR"), new Locale("CA"), Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, 
			new Locale("HR"), new Locale("CS"), new Locale("DA"), new Locale("NL"), Locale.ENGLISH,
			new Locale("FI"), Locale.FRENCH, Locale.GERMAN, new Locale("EL"), new Locale("HT"), 
			new Locale("HI"), new Locale("HU"), new Locale("ID"), Locale.ITALIAN, Locale.JAPANESE,
			Locale.KOREAN, new Locale("LV"), new Locale("NO"), new Locale("PL"), new Locale("PT"), 
			new Locale("RO"), new Locale("RU"), new Locale("SK"), new Locale("ES"), new Locale("SV"), 
			new Locale("TR"), new Locale("VI") };

	/**
	 * Membership uses Locale.equals, so a locale with a country, such as en_US, does not match
	 * ENGLISH.
	 */
	public static List<Locale> supportedLanguages = Arrays.asList(supportedLanguagesArray);
	private Context context;
	
	private boolean isSpeaking;
	
	private Locale currentLocale;	

	/**
	 * One Timer gives one background thread, so speak tasks run one at a time in order; a task
	 * ends once start() returns, so the next one can begin while earlier audio still plays.
	 */
	private Timer timer = new Timer();
	
	private AlriLiaTTS(Context context) {
		this.context = context;
	}
		
	/**
	 * The Context from the first call is kept; later arguments are ignored.
	 */
	public static AlriLiaTTS getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new AlriLiaTTS(context);
		}
		return INSTANCE;
	}
	
	/**
	 * On a cache miss the download runs on the calling thread.
	 */
	public int synthesizeToFile(String text, String filename) {
		int result = ERROR;
		
		try {
			String fullUrl = String.format(TRANSLATE_URL, currentLocale.toString(), URLEncoder.encode(text,"utf-8"));
			
			// The key is built exactly as getFileFromServer builds it, so lookups find the rows it
			// stores.
			String url = fullUrl.replace(TRANSLATE_URL_STATIC, "");
			String path = getFileFromCache(url);
			
			// CacheMap returns "" when no row holds the key.
			if ("".equals(path)) {
				path = getFileFromServer(fullUrl);
			}
			
			File f = new File(path);			
			// A cached row can point to a file already deleted from disk, so it is downloaded
			// again.
			if (!f.exists()) {
				path = getFileFromServer(fullUrl);
				f = new File(path);
			}

			File outFile = new File(filename);
			
			// copy tmp file to output file
			InputStream in = new FileInputStream(f);
	        OutputStream out = new FileOutputStream(outFile);

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
			
			// Reached only when the whole copy finished without an exception.
			result = SUCCESS;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = ERROR;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			result = ERROR;
		}
		
		return result;
	}
	
	public boolean isSpeaking() {
		return isSpeaking;
	}
	
	private void initMediaPlayer() {
		mp = null;
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
	}
	
	/**
	 * Returns immediately, because download and playback run on the timer thread. isSpeaking goes
	 * false in onCompletion or onError, or when the download or the player fails.
	 */
	public void speak(String text, Locale aLanguage) {
		isSpeaking = true;
		        
        try {
        	final String fullUrl = String.format(TRANSLATE_URL, aLanguage.toString(), URLEncoder.encode(text,"utf-8"));
        	        	        	
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                	// Each task makes its own player when it runs, and the previous reference is
                	// dropped.
                	initMediaPlayer();
                	grabAndPlay(fullUrl);
                }
            };
            
            // A delay of 0 runs the task as soon as the timer thread is free.
            timer.schedule(tt,0);
            
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	}
	
	public void speak(String text) {
		speak(text, currentLocale);
	}
	
	
	/**
	 * Runs on the timer thread, using the player that the same task just created.
	 */
	private void grabAndPlay(String fullUrl) {
		try {
			String url = fullUrl.replace(TRANSLATE_URL_STATIC, "");
			String path = getFileFromCache(url);
			if ("".equals(path)) {
				path = getFileFromServer(fullUrl);
			}
			
			File file = new File(path);			
			if (!file.exists()) {
				path = getFileFromServer(fullUrl);
				file = new File(path);
			}
		    
			FileInputStream fis = new FileInputStream(file) ;
		    mp.setDataSource(fis.getFD()) ;
		    // The player has what it needs once setDataSource returns, so the stream can be closed
		    // before prepare.
		    fis.close();
		    // prepare blocks until the player is ready; start returns at once and the end of
		    // playback arrives in onCompletion.
		    mp.prepare();
		    mp.start();
		    
		} catch(Exception e) {
			e.printStackTrace();
			isSpeaking = false;
			// On any failure, network ones included, the player is released and the field cleared.
			if (mp != null){
				stopAndRelease(mp);
				mp = null;
			}
		}		
	}

	/**
	 * stop is invalid in some states, such as the error state, and can throw; release must still
	 * run.
	 */
	private void stopAndRelease(MediaPlayer player) {
		try {
			player.stop();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
		player.release();
	}

	private String getFileFromCache(String url) {
		CacheMap cache = CacheMap.getInstance(context);
		return cache.getFilePathForKey(url);
	}

	/**
	 * Downloads into a new file in the private "TalkToMe" directory, named with the current time
	 * in milliseconds. The returned path can point to a partial file after an error, or be "" if
	 * the request failed before a file was chosen. canBeSaved decides whether the result enters
	 * the cache.
	 */
	private String getFileFromServer(String fullUrl) {
		boolean canBeSaved = true;
		String key = fullUrl.replace(TRANSLATE_URL_STATIC, "");
		String filename = "ttm" + System.currentTimeMillis();
		
		String path = "";		
		InputStream is = null;
		FileOutputStream fos = null;
		int fileSize = 0;
				
		try {
			URL u = new URL(fullUrl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.addRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.4 (KHTML, like Gecko) Chrome/5.0.375.70 Safari/533.4");
			conn.addRequestProperty("Accept","application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			conn.setRequestMethod("GET");
			conn.connect();
			
			is = conn.getInputStream();
			
			File dir = context.getDir("TalkToMe", Context.MODE_PRIVATE);
			File file = new File(dir, filename);
			
			path = file.getAbsolutePath();
			
			// If the timed file cannot be opened, the fixed name "temp" is used instead; that file
			// is overwritten on each such fallback and never cached.
			try {
				fos = new FileOutputStream(file);
			} catch (IOException e) {
				canBeSaved = false;
				filename="temp";
				
				file = new File(context.getDir("TalkToMe", Context.MODE_PRIVATE), filename);				
				path = file.getAbsolutePath();
				
				fos = new FileOutputStream(file);
			} 
			
			byte[] buf = new byte[128];
			do {
					int numread = is.read(buf);
					// read returns -1 at end of stream, which ends the loop.
					if (numread <= 0)
						break;
					fileSize = fileSize + numread;
					fos.write(buf, 0, numread);
				} while (true);

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			canBeSaved = false;

		} catch (IOException e1) {
			e1.printStackTrace();
			canBeSaved = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					canBeSaved = false;
					e.printStackTrace();
				}
			}
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					canBeSaved = false;
				}
			}
		}
		
		if (canBeSaved) {
			CacheMap cache = CacheMap.getInstance(context);
			// Sizes are stored in thousands of bytes with integer division: 23456 bytes store 23,
			// and anything under 1000 bytes stores 0.
			cache.putFilePathForKey(key, path, fileSize / 1000);				
		}
		
		return path;
	}	
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		isSpeaking = false;
		if (mp != null){
			mp.stop();
			mp.release();
		}		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isSpeaking = false;
		if (mp != null){
			stopAndRelease(mp);
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	public boolean isLanguageAvailable(Locale locale) {		
		return supportedLanguages.contains(locale);
	}

	public Locale getLanguage() {		
		return currentLocale;
	}
	
	public void setLanguage(Locale locale) {		
		this.currentLocale = locale;
	}

}
