/*
 * Maps cache keys to absolute paths of downloaded audio files in the SQLite table "files" (url,
 * path, size). The constructor opens the writable database once and compiles insert, update and
 * delete statements that every later call rebinds and reuses. putFilePathForKey inserts or updates
 * a row and then calls ensureCacheSize, which evicts the largest entries first until sum(size)
 * fits maxCacheSize, removing each file from disk along with its rows. clearCache empties the
 * "TalkToMe" directory and the table.
 */
package com.alrilia.talktome.cloud.tts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheMap {
    
    /**
     * Compared against sum(size). AlriLiaTTS stores sizes as bytes / 1000, so 15000 allows
     * roughly 15,000,000 bytes.
     */
    private int maxCacheSize = 15000;
       
    private static final String DATABASE_NAME = "cache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "files";

    private Context context;
    private SQLiteDatabase db;

    private SQLiteStatement insertStmt;
    private SQLiteStatement updateStmt;
    private SQLiteStatement deleteStmt;

    private static final String INSERT = "insert into " +
            TABLE_NAME + "(url,path,size) values (?,?,?)";
    
    private static final String UPDATE = "update " +
    TABLE_NAME + " set path=?, size=? where url=?";
    
    private static final String DELETE = "delete from " + TABLE_NAME + " where path=?";

    private static CacheMap INSTANCE;

    /**
     * On first run getWritableDatabase creates the table through OpenHelper.onCreate.
     */
    private CacheMap(Context context) {
        this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        this.db = openHelper.getWritableDatabase();
        this.insertStmt = this.db.compileStatement(INSERT);
        this.updateStmt = this.db.compileStatement(UPDATE);
        this.deleteStmt = this.db.compileStatement(DELETE);
    }
    
	public int getMaxCacheSize() {
		return maxCacheSize;
	}

    /**
     * The Context from the first call is kept; later arguments are ignored.
     */
    public static CacheMap getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CacheMap(context);
        }
        return INSTANCE;
    }
        

	/**
	 * Lowering the limit evicts at once.
	 */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
		ensureCacheSize();
	}
	
	/**
	 * The list is a snapshot sorted largest first, while the total is queried again on each pass.
	 * With sizes 9000, 4000, 3000 and a limit of 15000, the total 16000 is over the limit, so the
	 * 9000 entry goes and the loop stops at 7000. The index bound ends the loop once the snapshot
	 * is used up.
	 */
	private void ensureCacheSize() {
		List<CacheEntry> entries = selectAllFromDB();
		int i = 0;
		while ( (totalSize() > maxCacheSize) && (i <= (entries.size() -1)) ) {			
			deleteFileFromCache(entries.get(i).getPath());
			i++;
		}
	}
    
	public void clearCache() {
		deleteAllFromFS();
		deleteAllFromDB();
	}
	
	/**
	 * Removes every file in the directory, including "temp" and files that no row lists; listFiles
	 * gives null when the directory cannot be read.
	 */
	private void deleteAllFromFS() {
		File dir = context.getDir("TalkToMe", Context.MODE_PRIVATE);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			file.delete();			
		}
	}
	
	private long insertInDB(String url, String path, int size) {
        this.insertStmt.bindString(1, url);
        this.insertStmt.bindString(2, path);
        // Bound as text; the INTEGER column affinity stores "23" as the number 23.
        this.insertStmt.bindString(3, ""+size);
                
        return this.insertStmt.executeInsert();
    }
	
    private void updateDB(String url, String path, int size) {
    	this.updateStmt.bindString(1, path);
 	    this.updateStmt.bindString(2, ""+size);
 	    this.updateStmt.bindString(3, url);
 	    this.updateStmt.execute();
    }
    
    private List<CacheEntry> selectAllFromDB() {
    	List<CacheEntry> data = new ArrayList<CacheEntry>();
    	// The size-descending order is what makes eviction remove the largest files first.
    	Cursor cursor = this.db.query(TABLE_NAME, new String[] { "url", "path", "size"}, null, null, null, null, "size desc");
        if (cursor.moveToFirst()) {
            do {
               data.add(new CacheEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return data;
    }
    
    private String selectFromDB(String url) {
    	String data = "";
    	// Only the first matching row is read; "" comes back when none matches, which is the value
    	// callers test for.
    	Cursor cursor = this.db.query(TABLE_NAME, new String[] { "path"}, "url=?", new String[] { String.valueOf(url) }, null, null, null);
        if (cursor.moveToFirst()){
        	data = cursor.getString(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return data;
    }
    
    private int totalSize() {
    	int result = 0;
    	// The aggregate always returns one row; with no entries its value is SQL NULL.
    	Cursor cursor = this.db.query(TABLE_NAME, new String[] { "sum(size)"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
    		result = cursor.getInt(0);
    	}
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }
    
    private void deleteAllFromDB() {
        this.db.delete(TABLE_NAME, null, null);
    }
	
	/**
	 * Deleting by path removes every row holding that path, then the file itself.
	 */
	private void deleteFileFromCache(String path) {
		deleteFileFromDB(path);
		deleteFileFromFS(path);
	}

	private void deleteFileFromFS(String path) {
		// The stored path is absolute.
		File file = new File(path);
		file.delete();			
	}

	private void deleteFileFromDB(String path) {
        this.deleteStmt.bindString(1, path);
        this.deleteStmt.execute();	
	}
    
    ///////////////////////////////////////
    // Public interface
    ///////////////////////////////////////
         
    public String getFilePathForKey(String key) {
    	return selectFromDB(key);
    }
        
    /**
     * The url column is not unique, so a row is inserted only for a new key. A known key's row is
     * updated to the new path and size instead, and a replaced file is deleted.
     */
    public void putFilePathForKey(String key, String path, int size) {
    	String oldPath = selectFromDB(key);
    	if ("".equals(oldPath)) {
    		insertInDB(key, path, size);
    	} else {
    		if (!oldPath.equals(path)) {
    			deleteFileFromFS(oldPath);
    		}
    		updateDB(key, path, size);
    	}
    	// Eviction can remove the entry just stored: a single 16000 entry with a limit of 15000 is
    	// deleted straight away.
    	ensureCacheSize();
    }
    
    
    ///////////////////////////////////////
    // Helper classes
    ///////////////////////////////////////
    
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    "id INTEGER PRIMARY KEY, url TEXT, path TEXT, size INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table forgets the cached rows but leaves their files on disk.
            Log.w("Example",
                    "Upgrading database, this will drop tables and recreate.");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
