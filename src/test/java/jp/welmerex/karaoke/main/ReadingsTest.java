/*
 * UI tests of the player's phonetic dialog, where a user reading for a lyric term is registered,
 * tried with test speech and removed. Readings are checked in three places: the text-to-speech
 * shadow's last utterance, the user_phonetics table of presing.db, and the dialog's field when it
 * is opened again. Playback is advanced to 1.5 s first, so the dialog works on the first line,
 * whose first term is "春". Other tests check that a reading survives loading an English song in
 * between, and that a song without lyrics takes no reading and shows a toast.
 */
package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

    /** The phonetic dialog, opened from the player's button through its notice. */
    private static Dialog openPhonetic(PlayerActivity player) {
        player.findViewById(R.id.phoneticButton).performClick();
        // The phonetic button first shows a notice; its positive button leads on to the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> player.getFragmentManager().findFragmentByTag("phonetic_dialog") != null);
        return ((PhoneticDialog) player.getFragmentManager().findFragmentByTag("phonetic_dialog")).getDialog();
    }

    /** Registers "はる" for the first line's first term, "春", in the phonetic dialog, which stays open. */
    private static Dialog registerReading(PlayerActivity player) {
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        Player.play(1500);
        Dialog dialog = openPhonetic(player);
        ((EditText) dialog.findViewById(R.id.phonetic)).setText("はる");
        dialog.findViewById(R.id.registPhonetic).performClick();
        return dialog;
    }

    private static String storedReadings(PlayerActivity player) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(player.getDatabasePath("presing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT phonetics FROM user_phonetics WHERE lyrics_id = ?", new String[] {"1001"})) {
            // Gives an empty string when lyrics id 1001 has no stored row, so the contains checks
            // below simply fail or pass.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    private static String lastSpoken() {
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // Takes the last utterance; an empty list makes this throw.
        return spoken.get(spoken.size() - 1);
    }

    @Test
    public void aReadingRegisteredInThePhoneticDialogIsStoredShownAgainAndRemoved() {
        PlayerActivity player = Player.open(0, 1);
        Dialog dialog = registerReading(player);
        dialog.findViewById(R.id.testSpeech).performClick();
        // Test speech speaks the whole line with the reading in place of the term: "春の" becomes
        // "はるの".
        assertEquals("はるの 風が 吹く", lastSpoken());
        dialog.findViewById(R.id.closePhonetic).performClick();
        Wait.until(() -> true);
        // The stored reading is checked only after the dialog is closed.
        assertTrue(storedReadings(player), storedReadings(player).contains("はる"));

        // Opened again, the dialog selects "春" with its reading, and removing it is stored.
        Dialog again = openPhonetic(player);
        assertEquals("はる", ((EditText) again.findViewById(R.id.phonetic)).getText().toString());
        again.findViewById(R.id.removePhonetic).performClick();
        // After removal the test speech uses the written term again.
        assertEquals("春の 風が 吹く", lastSpoken());
        again.findViewById(R.id.closePhonetic).performClick();
        Wait.until(() -> true);
        assertFalse(storedReadings(player), storedReadings(player).contains("はる"));
    }

    @Test
    public void aReadingIsStillUsedWhenTheSongIsLoadedAfterAnEnglishOne() {
        // Song 1 gets a reading and song 2, an English one, is loaded and played before song 1 is
        // loaded again.
        registerReading(Player.open(0, 1)).findViewById(R.id.closePhonetic).performClick();
        Player.close();
        PlayerActivity english = Player.open(0, 2);
        Wait.until(() -> !Player.lyrics(english).isEmpty());
        Player.play(1500);
        Player.close();

        PlayerActivity again = Player.open(0, 1);
        Wait.until(() -> !Player.lyrics(again).isEmpty());
        Player.play(1500);
        openPhonetic(again).findViewById(R.id.testSpeech).performClick();
        assertEquals("はるの 風が 吹く", lastSpoken());
    }

    @Test
    public void aSongWithoutLyricsTakesNoReadingAndSaysWhy() {
        PlayerActivity player = Player.open(0, 5);
        Player.closeHelp(player);
        Player.play(1500);
        player.findViewById(R.id.phoneticButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);

        // No dialog fragment is added; the refusal is only the toast below.
        assertNull(player.getFragmentManager().findFragmentByTag("phonetic_dialog"));
        assertEquals("有効な歌詞データ未取得のため読みは登録できません", ShadowToast.getTextOfLatestToast());
    }
}
