/*
 * Exercises binding server lyrics to a library song from the player. The test opens the player on
 * media id 3 and goes through the song-info and lyrics menu dialogs to the search dialog. It hands
 * the picker's result back to the player and checks that the song's stored lyricsId becomes "1001"
 * and that four lines show. It then unbinds through the same menu and waits for lyricsId to become
 * the empty string.
 */
package jp.welmerex.karaoke.songinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class LyricsBindTest {

    /**
     * Returns the tagged fragment only once its Dialog exists as well, so callers can read its
     * views and buttons straight away.
     */
    private static DialogFragment dialog(PlayerActivity player, String tag) {
        Wait.until(() -> player.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) player.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) player.getFragmentManager().findFragmentByTag(tag);
    }

    private static void openLyricsMenu(PlayerActivity player) {
        // Clicks options menu item 101, after which the "SongInfo" dialog is expected; its lyrics
        // row opens the "LyricsMenu" dialog.
        shadowOf(player).clickMenuItem(101);
        dialog(player, "SongInfo").getView().findViewById(R.id.lyrics_layout).performClick();
    }

    @Test
    public void lyricsFoundOnTheServerAreBoundToTheSongAndUsedThenUnbound() {
        // A one-song play list holding media id 3, started at index 0; its own lyrics must show
        // before the test binds new ones.
        PlayerActivity player = Player.open(0, 3);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());

        openLyricsMenu(player);
        dialog(player, "LyricsMenu").getView().findViewById(R.id.button_bind_lyrics).performClick();
        AlertDialog search = (AlertDialog) dialog(player, "LyricsSearch").getDialog();
        ((EditText) search.findViewById(R.id.editTitle)).setText("");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search dialog starts LyricsPickerActivity for a result; the test builds the picker
        // from that very intent and later returns the picker's result intent to the player with
        // receiveResult.
        Intent asked = shadowOf(player).getNextStartedActivityForResult().intent;
        LyricsPickerActivity picker = Robolectric.buildActivity(LyricsPickerActivity.class, asked).setup().get();
        ListView list = picker.findViewById(R.id.lyrics_resutl_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // The first result for the artist is "さくら通り".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(player).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The binding is read back from a fresh PetitKaraDb on each check until lyricsId equals
        // "1001", the id of the picked row.
        Wait.until(() -> "1001".equals(new PetitKaraDb(player).selectSong(3).lyricsId));
        Wait.until(() -> Player.lyrics(player).size() == 4);
        assertEquals(List.of("春の 風が 吹く", "花が 咲いて 笑う", "さくら 通りで", "また 会おう"), Player.lyrics(player));

        openLyricsMenu(player);
        dialog(player, "LyricsMenu").getView().findViewById(R.id.button_delete_bind_lyrics).performClick();
        // Unbinding shows as the stored lyricsId becoming the empty string, not null.
        Wait.until(() -> "".equals(new PetitKaraDb(player).selectSong(3).lyricsId));
    }
}
