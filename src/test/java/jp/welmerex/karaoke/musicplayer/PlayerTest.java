/*
 * Follows one play list through a song: lyrics and song info appear, the clock runs only while
 * playing, a seek moves it and a left fling moves to the next song. The songs that played must
 * then be found in the history play list, read straight from PetitKaraDb. The second test opens a
 * song the server has no lyrics for and checks the error text, that playback continues, and the
 * share message handed to IntentPickerActivity.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.db.Song;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** A quick horizontal swipe across the lyrics, right to left. */
    private static void flingLeft(PlayerActivity player) {
        long t = SystemClock.uptimeMillis();
        float y = 200;
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, y, 0));
    }

    @Test
    public void songPlaysWithLyricsPausesSeeksMovesOnAndLandsInHistory() {
        PlayerActivity player = Player.open(0, 1, 2, 3);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        assertEquals(List.of("春の 風が 吹く", "花が 咲いて 笑う", "さくら 通りで", "また 会おう"), Player.lyrics(player));
        assertEquals("さくら通り / 青空バンド", text(player, R.id.songInfoText));
        Player.play(1500);
        ToggleButton play = player.findViewById(R.id.playButton);
        assertTrue(play.isChecked());
        // After 1500 ms of play, the clock reads 0:01.
        assertEquals("0:01", text(player, R.id.currentTimeText));

        play.performClick();
        Wait.until(() -> !play.isChecked());
        // While paused, another 1200 ms pass and the clock must still read 0:01.
        Player.play(1200);
        assertEquals("0:01", text(player, R.id.currentTimeText));

        SeekBar bar = player.findViewById(R.id.trackTimeSeekbar);
        // The bar's progress is in milliseconds: seeking to 10000 and playing 1500 ms gives 0:11.
        // The listener is called by hand with fromUser true, as a drag would report it.
        bar.setProgress(10000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10000, true);
        play.performClick();
        Player.play(1500);
        assertEquals("0:11", text(player, R.id.currentTimeText));

        flingLeft(player);
        Wait.until(() -> text(player, R.id.songInfoText).startsWith("Morning Light"));
        Player.play(500);

        List<String> history = new ArrayList<>();
        // History is read from the database, not from the screen.
        for (Song song : new PetitKaraDb(player).selectSonglist(PlayList.getHistoryPlaylistId(player).id)) {
            history.add(song.title);
        }
        assertTrue(history.toString(), history.contains("さくら通り") && history.contains("Morning Light"));
        // The third id was never reached, so it must be absent while both songs that played are
        // present.
        assertFalse(history.contains("夜明けのメロディ"));
    }

    @Test
    public void aSongTheServerHasNoLyricsForPlaysSaysSoAndSharesWithoutALyricsLink() {
        PlayerActivity player = Player.open(0, 5);
        Player.closeHelp(player);
        // The wait ends as soon as errmsg holds any text.
        Wait.until(() -> text(player, R.id.errmsg).length() > 0);
        assertEquals("歌詞が見つかりませんでした", text(player, R.id.errmsg));
        Player.play(500);
        // The missing lyrics must not stop the music.
        assertTrue(Player.engineIsPlaying());

        player.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(IntentPickerActivity.class.getName(), share.getComponent().getClassName());
        String message = share.getStringExtra("MESSAGE_TEXT");
        // The message must begin with the asserted names and leave out the lyrics-link phrase.
        assertTrue(message, message.startsWith("無名 / 名もない歌 を") && !message.contains("歌詞はこちら"));
    }
}
