/*
 * Wraps PhoneticStore and converts JSONObject values to and from its text phonetics column. It
 * covers two lookups: readings by TTS string alone, and user readings keyed by lyrics id plus TTS
 * string. It also runs a simple queue: putUserPhonetic makes a row eligible,
 * markUserPhoneticQueued stamps it, and getNextQueuedPhonetic picks an eligible row.
 */
package com.valvotia.sdk.android.presing;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class LocalDb {
    /**
     * Holds one user_phonetics row returned by getNextQueuedPhonetic.
     */
    static class PhoneticRecord {
        String lyricsId;
        String tts;
        JSONObject phonetics;
        PhoneticRecord(String l, String t, JSONObject p) {
            lyricsId = l;
            tts = t;
            phonetics = p;
        }
    }

    /**
     * Static, so each new LocalDb replaces the store for all instances. At least one LocalDb must
     * be constructed before any method runs.
     */
    static PhoneticStore store;

    public LocalDb(Context context) {
        store = new PhoneticStore(context);
    }

    /**
     * Returns null when no row matches or when the stored text fails to parse; the failure is only
     * logged.
     */
    public JSONObject getForeignPhonetic(String tts) {
        Cursor cursor = store.queryForeignDictionary(tts);
        JSONObject phonetics = null;
        if (cursor.moveToFirst()) {
            try {
                phonetics = new JSONObject(cursor.getString(cursor.getColumnIndex("phonetics")));
            } catch (JSONException e) {
                Log.d("LocalDb", "JSONException:" + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("LocalDb", "Exception:" + e.toString());
                e.printStackTrace();
            }
        }
        // Closed after the try, so the cursor is released on both the found and not-found paths.
        cursor.close();
        return phonetics;
    }

    public void putForeignPhonetic(String tts, JSONObject phonetics) {
        String p = (phonetics != null) ? phonetics.toString() : null;
        // Replaces any existing row with the same tts, since tts is the table's primary key.
        store.insertForeignDictionary(tts, p);
    }

    public JSONObject getUserPhonetic(String lyricsId, String tts) {
        Cursor cursor = store.queryUserPhonetics(lyricsId, tts);
        JSONObject phonetics = null;
        if (cursor.moveToFirst()) {
            try {
                phonetics = new JSONObject(cursor.getString(cursor.getColumnIndex("phonetics")));
            } catch (JSONException e) {
                Log.d("LocalDb", "JSONException:" + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("LocalDb", "Exception:" + e.toString());
                e.printStackTrace();
            }
        }
        cursor.close();
        return phonetics;
    }

    public void putUserPhonetic(String lyricsId, String tts, JSONObject phonetics) {
        String p = (phonetics != null) ? phonetics.toString() : null;
        // Uses CONFLICT_REPLACE, which deletes the old row and inserts a new one, so queued falls
        // back to its default 0. For example, a row marked at 105 and re-put at 110 has queued 0
        // and updated 110, and it is picked again.
        store.insertUserPhonetics(lyricsId, tts, p);
    }

    /**
     * Sets queued to the current second. A row stays eligible while updated >= queued. For
     * example, put at 100 and marked at 105 drops it, but marking within second 100 keeps it
     * eligible.
     */
    public void markUserPhoneticQueued(String lyricsId, String tts) {
        store.markUserPhoneticQueued(lyricsId, tts);
    }

    /**
     * Returns the first eligible row, or null. A row whose phonetics text fails to parse also
     * yields null.
     */
    public PhoneticRecord getNextQueuedPhonetic() {
        Cursor cursor = store.queryNextQueuedPhonetic();
        if (cursor.moveToFirst()) {
            try {
                return new PhoneticRecord(cursor.getString(cursor.getColumnIndex("lyrics_id")),
                        cursor.getString(cursor.getColumnIndex("tts")),
                        new JSONObject(cursor.getString(cursor.getColumnIndex("phonetics"))));
            } catch (JSONException e) {
                Log.d("LocalDb", "JSONException:" + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("LocalDb", "Exception:" + e.toString());
                e.printStackTrace();
            } finally {
                // The finally block closes the cursor on both the return and catch paths; the else
                // branch covers an empty result.
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return null;
    }
}
