/*
 * Opens or creates a writable SQLite database holding two tables with second-resolution
 * timestamps. The query methods return open cursors that the caller must close, which LocalDb
 * does. The insert methods overwrite rows that share a primary key.
 */
package com.valvotia.sdk.android.presing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PhoneticStore {
  protected final Context context;
  protected DatabaseHelper helper;
  protected SQLiteDatabase database;
  
  public PhoneticStore(Context context) {
    this.context = context;
    this.helper = new DatabaseHelper(this.context);
    // The first open of a new file runs onCreate through the helper.
    this.database = helper.getWritableDatabase();
  }
  
  public Cursor queryForeignDictionary(String tts) {
    return database.rawQuery("SELECT * FROM foreign_dictionary WHERE tts=?;", new String[] { tts });
  }
  
  public void insertForeignDictionary(String tts, String phonetics) {
    ContentValues values = new ContentValues();
    values.put("tts", tts);
    values.put("phonetics", phonetics);
    // Seconds since the epoch, the same unit as queued.
    values.put("updated", Long.valueOf(System.currentTimeMillis() / 1000));
    database.insertWithOnConflict("foreign_dictionary", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }
  
  public Cursor queryUserPhonetics(String lyricsId, String tts) {
    return database.rawQuery("SELECT * FROM user_phonetics WHERE lyrics_id=? AND tts=?;", new String[] { lyricsId, tts });
  }
  
  public void insertUserPhonetics(String lyricsId, String tts, String phonetics) {
    ContentValues values = new ContentValues();
    values.put("lyrics_id", lyricsId);
    values.put("tts", tts);
    values.put("phonetics", phonetics);
    values.put("updated", Long.valueOf(System.currentTimeMillis() / 1000));
    database.insertWithOnConflict("user_phonetics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }
  
  public void markUserPhoneticQueued(String lyricsId, String tts) {
    ContentValues values = new ContentValues();
    values.put("queued", Long.valueOf(System.currentTimeMillis() / 1000));
    database.update("user_phonetics", values, "lyrics_id = ? AND tts = ?", new String[] { lyricsId, tts });
  }
  
  public Cursor queryNextQueuedPhonetic() {
    // No ORDER BY, so which eligible row comes first is not fixed.
    return database.rawQuery("SELECT * FROM user_phonetics WHERE updated >= queued LIMIT 1;", null);
  }
  
  private static class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, "presing.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE foreign_dictionary (tts TEXT NOT NULL," + "phonetics TEXT," + "updated INT NOT NULL," + "PRIMARY KEY(tts));");
      // queued defaults to 0, so any freshly inserted row satisfies updated >= queued and is
      // immediately eligible.
      db.execSQL("CREATE TABLE user_phonetics (lyrics_id INT NOT NULL," + "tts TEXT NOT NULL," + "phonetics TEXT," + "queued INT DEFAULT 0," + "updated INT NOT NULL," + "PRIMARY KEY(lyrics_id, tts));");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // do-nothing
    }
    
    /**
     * A file with a version higher than 1 loses both tables and is rebuilt empty.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS foreign_dictionary");
      db.execSQL("DROP TABLE IF EXISTS user_phonetics");
      onCreate(db);
    }
  }
}
