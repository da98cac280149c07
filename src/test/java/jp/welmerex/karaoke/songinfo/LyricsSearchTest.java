/*
 * Tests LyricsPickerActivity as the lyrics search dialog launches it, built from an intent that
 * carries media id 3 and a query Bundle. One test searches by artist, checks that the action bar
 * title is drawn dark, and picks the second result, expecting RESULT_OK and a Song with lyricsId
 * "1003". The other searches an unknown title, checks the not-found alert, and expects its
 * negative button to finish the picker.
 */
package jp.welmerex.karaoke.songinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.Song;
import testutil.App;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class LyricsSearchTest {

    /** The picker as the lyrics search dialog opens it for the song with media id 3. */
    private static LyricsPickerActivity search(String key, String value) {
        // MainActivity is set up first, so the picker runs after the app's own start.
        App.start();
        Bundle query = new Bundle();
        query.putString(key, value);
        // The query travels as a nested Bundle under INTENT_KEY_QUERY, holding one string entry
        // whose key, "key_artist" or "key_title", picks the field searched.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LyricsPickerActivity.class)
                .putExtra(LyricsPickerActivity.INTENT_KEY_MEDIA_ID, 3L).putExtra(LyricsPickerActivity.INTENT_KEY_QUERY, query);
        return Robolectric.buildActivity(LyricsPickerActivity.class, intent).setup().get();
    }

    @Test
    public void searchUnderAReadableTitleListsTheServersLyricsAndPickingOneReturnsIt() {
        LyricsPickerActivity picker = search("key_artist", "青空バンド");
        // The title reads dark on the screen's white action bar.
        int color = Wait.views(picker.getWindow().getDecorView(), TextView.class).stream()
                .filter(view -> "歌詞選択".contentEquals(view.getText())).findFirst().get().getCurrentTextColor();
        // The red, green and blue channels must sum below 384 (3 × 128), that is, darker than
        // mid-grey on average; the colour's hex string is the failure message.
        assertTrue(Integer.toHexString(color), Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 128);
        ListView list = picker.findViewById(R.id.lyrics_resutl_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // Row 1, not row 0, is read and tapped: its title must be "夜明けのメロディ", and the Song
        // returned must carry lyricsId "1003".
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.result_song_title);
        assertEquals("夜明けのメロディ", title.getText().toString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Song picked = (Song) shadowOf(picker).getResultIntent().getSerializableExtra(LyricsPickerActivity.INTENT_KEY_SONG);
        assertEquals("1003", picked.lyricsId);
    }

    @Test
    public void aSearchThatFindsNothingSaysSoAndBackToSearchClosesThePicker() {
        LyricsPickerActivity picker = search("key_title", "存在しない曲");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("歌詞が見つかりませんでした。", shadowOf(dialog).getMessage().toString());
        assertEquals("閉じる", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button is the one labelled "閉じる", but it is the negative button that must
        // finish the picker.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> true);
        assertTrue(picker.isFinishing());
    }
}
