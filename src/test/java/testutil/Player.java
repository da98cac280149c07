package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.main.MainActivity;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import jp.welmerex.karaoke.service.PlayerService;
import jp.welmerex.sdk.ShownLyrics;
import jp.welmerex.sdk.SpLyricsView;

/** Opens the player as the music picker does and reads what it shows. */
public final class Player {
    private Player() {
    }

    /** Starts the app, then the player for the library songs with these media ids, at the given one. */
    public static PlayerActivity open(int startIndex, long... ids) {
        // The top menu is covered by the player, so it is paused and stopped as the system does.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("play_list", ids).putExtra("start_index", startIndex).putExtra("is_shuffle", false);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Wait.until(() -> true);
        return controller.get();
    }

    private static ActivityController<PlayerActivity> controller;

    /** Leaves the app for another one (Home): the player is paused and stopped, not finished. */
    public static void leave() {
        controller.pause().stop();
        Wait.until(() -> true);
    }

    /** Whether the audio engine is playing. */
    public static boolean engineIsPlaying() {
        PlayerService service = ReflectionHelpers.getStaticField(PlayerActivity.class, "mPlayer");
        return service.getPlayer().isPlaying();
    }

    /** Leaves the player as the Back key does. */
    public static void close() {
        controller.get().finish();
        controller.pause().stop().destroy();
        Wait.until(() -> true);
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

    /** Turns the control panel to the given page (0 key/tempo, 1 settings, 2 effects, 3 timing, 4 recording). */
    public static void page(PlayerActivity player, int page) {
        ViewPager pager = player.findViewById(R.id.pager);
        pager.setCurrentItem(page, false);
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 720, 400);
        Wait.until(() -> true);
    }

    public static List<String> lyrics(PlayerActivity player) {
        return ShownLyrics.of(player.findViewById(R.id.lyrics));
    }

    public static SpLyricsView lyricsView(PlayerActivity player) {
        return player.findViewById(R.id.lyrics);
    }
}
