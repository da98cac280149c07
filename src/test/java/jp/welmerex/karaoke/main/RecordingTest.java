/*
 * UI tests of recording while playing a song. A recording is stopped with the same toggle, saved
 * as a file and a database row with the song title, then listed on the recordings screen. There a
 * tap opens a mini player in the row that plays the file and deletes the recording. A second test
 * sets the recording format setting to "1" first and expects an .m4a file.
 */
package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.Recording;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.App;
import testutil.Player;
import testutil.Rows;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void aRecordedMixIsSavedAndListedOnTheRecordingsScreen() {
        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        Player.page(player, 4);
        // The track-mix choice is made before recording starts; that recording must come out as a
        // WAV file.
        player.findViewById(R.id.recTrackMixButton).performClick();
        ToggleButton record = player.findViewById(R.id.recordButton);
        record.performClick();
        Player.play(2000);
        record.performClick();
        Wait.until(() -> !new PetitKaraDb(player).selectRecordings().isEmpty());
        Recording saved = new PetitKaraDb(player).selectRecordings().get(0);
        File file = new File(saved.path);
        // About 2 s of recording must give a .wav file of at least 102400 bytes.
        assertTrue(saved.path, file.getName().endsWith(".wav") && file.length() >= 100 * 1024);
        assertEquals("さくら通り", saved.title);
        Player.close();

        MainActivity main = App.start();
        main.findViewById(R.id.top_menu_recording_button).performClick();
        RecordingActivity recordings = App.follow(main, RecordingActivity.class);
        ListView list = recordings.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = Rows.laidOut(list).getChildAt(0);
        assertEquals("さくら通り", ((TextView) row.findViewById(R.id.recording_title)).getText().toString());

        // A tap opens the mini player in the row; it plays the file and deletes the recording.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Wait.until(() -> list.findViewById(R.id.recording_playButton) != null);
        // The play button's parent holds the mini player's time text and delete button, which are
        // looked up from it.
        View mini = (View) list.findViewById(R.id.recording_playButton).getParent();
        ToggleButton play = mini.findViewById(R.id.recording_playButton);
        play.performClick();
        Wait.until(() -> play.isChecked());
        // The total time shown matches the roughly 2 s that were recorded.
        assertEquals("0:02", ((TextView) mini.findViewById(R.id.recording_totalTimeText)).getText().toString());
        mini.findViewById(R.id.recording_deleteButton).performClick();
        Wait.until(() -> list.getAdapter().getCount() == 0);
        assertTrue(new PetitKaraDb(recordings).selectRecordings().isEmpty());
    }

    @Test
    public void withAacChosenInTheSettingsTheRecordingIsSavedAsM4a() {
        MainActivity main = App.start();
        PetitPrefActivity settings = App.openSettings(main);
        ((ListPreference) App.screen(settings).findPreference("PREF_RECORDING_FORMAT")).setValue("1");
        // Back leaves the settings, which holds the format choice for the recording made next.
        settings.onBackPressed();

        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        Player.page(player, 4);
        ToggleButton record = player.findViewById(R.id.recordButton);
        record.performClick();
        Player.play(1500);
        record.performClick();
        Wait.until(() -> !new PetitKaraDb(player).selectRecordings().isEmpty());
        File file = new File(new PetitKaraDb(player).selectRecordings().get(0).path);
        assertTrue(file.getName(), file.getName().endsWith(".m4a") && file.length() > 0);
    }
}
