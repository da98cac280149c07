/*
 * Checks the karaoke track chooser reached from the song info dialog. A paired karaoke version can
 * be removed and then found and paired again from the library, and a song without one shows an
 * empty list with a message. Pairing is read back from PetitKaraDb as the song's karaoke_media_id.
 */
package jp.welmerex.karaoke.songinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class KaraokeTrackTest {

    /**
     * Waits until a fragment with the tag exists, then returns it cast to DialogFragment. The
     * tests call it again after each click, so every lookup is fresh.
     */
    private static DialogFragment dialog(PlayerActivity player, String tag) {
        Wait.until(() -> player.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) player.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void songInfoFindsTheKaraokeVersionInTheLibraryPairsAndUnpairsIt() {
        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        // The player paired the library's "さくら通り (カラオケ)" (media id 4) by itself.
        Wait.until(() -> new PetitKaraDb(player).selectSong(1).karaoke_media_id == 4);

        shadowOf(player).clickMenuItem(101);
        dialog(player, "SongInfo").getView().findViewById(R.id.karaoke_layout).performClick();
        dialog(player, "KaraokeTrack").getView().findViewById(R.id.karaoke_delete_button).performClick();
        // Deleting the pairing must set karaoke_media_id to -1.
        Wait.until(() -> new PetitKaraDb(player).selectSong(1).karaoke_media_id == -1);

        shadowOf(player).clickMenuItem(101);
        dialog(player, "SongInfo").getView().findViewById(R.id.karaoke_layout).performClick();
        ListView found = dialog(player, "KaraokeTrack").getView().findViewById(R.id.list);
        // The wait ends once the list holds exactly one match.
        Wait.until(() -> found.getAdapter().getCount() == 1);
        // performItemClick on a row view built by the adapter stands in for tapping the only
        // match, and it must pair media id 4 again.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Wait.until(() -> new PetitKaraDb(player).selectSong(1).karaoke_media_id == 4);
        assertEquals(4, new PetitKaraDb(player).selectSong(1).karaoke_media_id);
    }

    @Test
    public void aSongWithNoKaraokeVersionSaysNoneIsFound() {
        PlayerActivity player = Player.open(0, 5);
        Player.closeHelp(player);

        shadowOf(player).clickMenuItem(101);
        dialog(player, "SongInfo").getView().findViewById(R.id.karaoke_layout).performClick();
        TextView none = dialog(player, "KaraokeTrack").getView().findViewById(R.id.empty_text);
        // The wait ends when the empty text becomes visible, and the list must then have no rows.
        Wait.until(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("カラオケ音源が見つかりません", none.getText().toString());
        assertEquals(0, ((ListView) dialog(player, "KaraokeTrack").getView().findViewById(R.id.list)).getAdapter().getCount());
    }
}
