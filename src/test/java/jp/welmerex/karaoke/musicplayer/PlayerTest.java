package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.welmerex.karaoke.R;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void songPlaysWithSyncedLyrics() {
        PlayerActivity player = Player.open(0, 1, 2, 3);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        Player.play(3000);
        ToggleButton play = player.findViewById(R.id.playButton);
            + " info=" + ((TextView) player.findViewById(R.id.songInfoText)).getText());
        assertEquals(List.of("春の 風が 吹く", "花が 咲いて 笑う", "さくら 通りで", "また 会おう"), Player.lyrics(player));
        assertTrue(play.isChecked());
    }
}
