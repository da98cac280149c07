package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

    @Test
    public void aReadingRegisteredInThePhoneticDialogIsStored() {
        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        Player.play(1500);
        player.findViewById(R.id.phoneticButton).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> player.getFragmentManager().findFragmentByTag("phonetic_dialog") != null);
        Dialog dialog = ((PhoneticDialog) player.getFragmentManager().findFragmentByTag("phonetic_dialog")).getDialog();
        // The first line's first term, "春", read as "はる".
        ((EditText) dialog.findViewById(R.id.phonetic)).setText("はる");
        dialog.findViewById(R.id.registPhonetic).performClick();
        dialog.findViewById(R.id.testSpeech).performClick();
        dialog.findViewById(R.id.closePhonetic).performClick();
        Wait.until(() -> true);

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(player.getDatabasePath("presing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT phonetics FROM user_phonetics WHERE lyrics_id = ?", new String[] {"1001"})) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0), cursor.getString(0).contains("はる"));
        }
    }

    @Test
    public void aSongWithoutLyricsTakesNoReadingAndSaysWhy() {
        PlayerActivity player = Player.open(0, 5);
        Player.closeHelp(player);
        Player.play(1500);
        player.findViewById(R.id.phoneticButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);

        assertNull(player.getFragmentManager().findFragmentByTag("phonetic_dialog"));
        assertEquals("有効な歌詞データ未取得のため読みは登録できません", ShadowToast.getTextOfLatestToast());
    }
}
