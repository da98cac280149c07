package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import jp.welmerex.sdk.ShownLyrics;
import jp.welmerex.sdk.SpLyricsView;

/** Opens the player as the music picker does and reads what it shows. */
public final class Player {
    private Player() {
    }

    /** Starts the app, then the player for the library songs with these media ids, at the given one. */
    public static PlayerActivity open(int startIndex, long... ids) {
        App.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("play_list", ids).putExtra("start_index", startIndex).putExtra("is_shuffle", false);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Wait.until(() -> true);
        return player;
    }

    /** Closes the one-time overlay help by tapping it, if it shows. */
    public static void closeHelp(PlayerActivity player) {
        for (Fragment fragment : player.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                View help = dialog.findViewById(R.id.overlay_help_dialog_view);
                if (help != null) {
                    help.performClick();
                }
            }
        }
        Wait.until(() -> true);
    }

    /** Lets the given real time pass (the audio engine plays in real time), running what falls due. */
    public static void play(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<String> lyrics(PlayerActivity player) {
        return ShownLyrics.of(player.findViewById(R.id.lyrics));
    }

    public static SpLyricsView lyricsView(PlayerActivity player) {
        return player.findViewById(R.id.lyrics);
    }
}
