/*
 * Robolectric tests of PreSing, which is prepared from a song's pre-sing data and then speaks
 * lyrics ahead of a player's position. The tests also cover storing a user reading in presing.db
 * and rejecting data made for another device id. prepared() loads the data and blocks until the
 * status is PREPARED, which every playing or registering step needs first. play() attaches a
 * player whose position advances with the wall clock from a given offset, starts PreSing and pumps
 * the main looper until the first utterance or a 5 s limit, then stops it.
 */
package com.valvotia.sdk.android.presing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.welmerex.sdk.SpSong;
import standin.DictionaryServer;
import testutil.Lyrics;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PreSingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() {
        // Runs before each test, so every test starts after DictionaryServer.start().
        DictionaryServer.start();
    }

    private PreSing prepared(SpSong song) {
        PreSing preSing = new PreSing(app);
        preSing.setDefaultTtsName();
        // The load result must already be SUCCESS when the call returns; preparation itself
        // finishes later, which is why the status is polled next.
        assertEquals(PreSing.Result.SUCCESS, preSing.setPreSingData(song.getLyricsId(), song.getPreSingData(app), true));
        Wait.until(() -> preSing.getStatus() == PreSing.Status.PREPARED);
        return preSing;
    }

    /** Plays from the given position at normal speed and returns what PreSing speaks. */
    private static List<String> play(PreSing preSing, int from) {
        long start = System.currentTimeMillis();
        List<String> spoken = new ArrayList<>();
        preSing.setSpeakListener(spoken::add);
        preSing.setPreSingPlayer(new PreSing.IPreSingPlayer() {
            // Position is the start offset plus elapsed milliseconds, e.g. from 4500 after 300 ms
            // gives 4800; duration stays 20000 and the player always reports playing.
            public int getCurrentPosition() { return from + (int) (System.currentTimeMillis() - start); }
            public int getDuration() { return 20000; }
            public boolean isPlaying() { return true; }
        });
        preSing.startSynchronous();
        // Idles the main looper in 10 ms steps so posted work runs, until something is spoken or
        // 5000 ms of wall time pass; on timeout the returned list is empty.
        long end = start + 5000;
        while (spoken.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        preSing.stopSynchronous();
        return spoken;
    }

    @Test
    public void speaksTheNextLineAheadDuringPlayback() {
        PreSing preSing = prepared(Lyrics.song(app, "1001"));
        // At 4.5 s the first line is being sung; the speech offset reaches into the second.
        List<String> spoken = play(preSing, 4500);
        // Exactly one utterance is expected because the loop stops as soon as the first one
        // arrives.
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0), spoken.get(0).contains("咲いて"));
    }

    @Test
    public void registeredReadingIsStoredAndUsed() {
        SpSong song = Lyrics.song(app, "1001");
        PreSing preSing = prepared(song);
        // The third line, "さくら 通りで": the first term selected is "通".
        assertTrue(preSing.startPhoneticRegister(10500));
        IPhoneticRegister register = preSing.getPhoneticRegister();
        register.registerPhonetic("とお", false);
        preSing.finishPhoneticRegister();

        // Reads the store directly to prove the reading was written before it is used for speech.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("presing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT phonetics FROM user_phonetics WHERE lyrics_id = ?", new String[] {"1001"})) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0), cursor.getString(0).contains("とお"));
        }

        // A freshly prepared PreSing must pick the stored reading up: from 8.5 s the spoken text
        // reaches the third line and carries "とお" in place of "通".
        List<String> spoken = play(prepared(song), 8500);
        assertTrue(String.valueOf(spoken), spoken.get(0).contains("とお") && !spoken.get(0).contains("通"));
    }

    @Test
    public void dataForAnotherDeviceGivesDecodeError() {
        SpSong song = Lyrics.song(app, "1001");
        PreSing preSing = new PreSing(app);
        // PreSing keeps the device id it started with; the data is made for another one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        String data = song.getPreSingData(app);
        assertFalse(data.isEmpty());
        assertEquals(PreSing.Result.DECODE_ERROR, preSing.setPreSingData(song.getLyricsId(), data, true));
    }
}
