/*
 * UI tests of the karaoke playlists screens: creating a playlist by picking songs, playing it in
 * order or shuffled, reordering, copying and moving songs, renaming, reordering and deleting
 * playlists, and the refusals for a duplicate name or no other target. The helpers drive the
 * screens as a user would. newPlaylist goes through the name dialog, builds the music picker from
 * the intent the main activity started for a result, taps songs, and feeds the picker's result
 * back. songTitles reads the database instead of the screen, so stored order is checked apart from
 * what the list shows.
 */
package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.musicpicker.MusicPickerActivity;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.App;
import testutil.Rows;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PlayListsTest {

    private static MainActivity openPlaylists() {
        MainActivity main = App.start();
        // Granted before the playlists screen opens, so that screen and the picker it starts run
        // with storage read permission.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.showKaraokePlayList();
        Wait.until(() -> main.getCurrentFragment() instanceof PlayListsFragment);
        return main;
    }

    private static DialogFragment nameDialog(MainActivity main) {
        Wait.until(() -> true);
        // The cast result is not null-checked; if no fragment has the tag "PlayListAdd", the
        // caller fails on getDialog().
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("PlayListAdd");
    }

    private static ListView list(MainActivity main, int id) {
        return Rows.laidOut(main.findViewById(id));
    }

    /** Back, as the Back key does, to the playlists screen. */
    private static void backToPlaylists(MainActivity main) {
        main.goBack();
        Wait.until(() -> main.getCurrentFragment() instanceof PlayListsFragment);
    }

    /** The options menu that the screen and its fragments show now. */
    private static Menu options(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // A new RoboMenu is filled on every call, so the items reflect the current mode, e.g. edit
        // versus complete, and not an earlier menu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Chooses the options menu item shown with the given title. */
    private static void menu(Activity activity, int title) {
        Menu menu = options(activity);
        // Matches on the title string resolved from the resource and selects the first match; with
        // no match the AssertionError names the missing title.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(title))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                Wait.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Adds a playlist from the playlists screen, picking the songs of the given titles; its song list opens. */
    private static void newPlaylist(MainActivity main, String name, String... titles) {
        main.findViewById(R.id.buttonPlayListAdd).performClick();
        DialogFragment add = nameDialog(main);
        ((EditText) add.getDialog().findViewById(R.id.editText_Playlist_Title)).setText(name);
        add.getDialog().findViewById(R.id.playListSetTitle_Save).performClick();
        // Robolectric does not launch the started activity, so its intent is taken from the shadow
        // and used to build the picker by hand.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, asked.intent).setup().get();

        picker.getActionBar().selectTab(picker.getActionBar().getTabAt(2));
        Wait.until(() -> true);
        ListView rows = Rows.loaded((ListFragment) picker.getFragmentManager().findFragmentById(R.id.main_root));
        // Each title is tapped at its index in the full row list, in argument order; a title not
        // listed gives index -1.
        List<String> all = Rows.texts(rows, R.id.itemText1);
        for (String title : titles) {
            Rows.tap(rows, all.indexOf(title));
        }
        // The first options item must be the "完了" item, and choosing it must finish the picker.
        MenuItem done = options(picker).getItem(0);
        assertEquals("完了", done.getTitle());
        picker.onOptionsItemSelected(done);
        assertTrue(picker.isFinishing());

        // Hands the picker's result code and intent back to the main activity, as returning from
        // the picker would.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Done only once the song list of the new playlist is showing with one row per picked
        // title.
        Wait.until(() -> main.getCurrentFragment() instanceof SongListFragment
                && ((ListView) main.findViewById(R.id.list_songs)).getAdapter().getCount() == titles.length);
    }

    /**
     * Collects songs of every playlist with this title in stored order; a title with no playlist
     * gives an empty list.
     */
    private static List<String> songTitles(MainActivity main, String playlist) {
        List<String> titles = new ArrayList<>();
        for (PlayList list : main.getPetitKaraDb().selectPlaylists()) {
            if (list.playlist_title.equals(playlist)) {
                for (Song song : main.getPetitKaraDb().selectSonglist(list.id)) {
                    titles.add(song.title);
                }
            }
        }
        return titles;
    }

    @Test
    public void aNewPlaylistTakesThePickedSongsThatPlayInOrderOrShuffled() {
        MainActivity main = openPlaylists();
        newPlaylist(main, "ドライブ", "Morning Light", "名もない歌");

        ListView songs = list(main, R.id.list_songs);
        assertEquals(List.of("Morning Light", "名もない歌"), Rows.texts(songs, R.id.songlist_item_title));
        Rows.tap(songs, 1);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the song ids in list order, here 2 and 5, and the tapped row 1 as the
        // start index.
        assertArrayEquals(new long[] {2, 5}, player.getLongArrayExtra("play_list"));
        assertEquals(1, player.getIntExtra("start_index", -1));

        main.findViewById(R.id.buttonSongShuffle).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("is_shuffle", false));

        backToPlaylists(main);
        assertEquals(List.of("ドライブ"), Rows.texts(list(main, R.id.list_playlist), R.id.karaoke_playlist_item_title));
    }

    @Test
    public void songsAreReorderedCopiedAndMovedToAnotherPlaylist() {
        MainActivity main = openPlaylists();
        newPlaylist(main, "B", "さくら通り");
        backToPlaylists(main);
        newPlaylist(main, "A", "Morning Light", "夜明けのメロディ", "名もない歌");

        menu(main, R.string.edit);
        ((DragSortListView.DropListener) ((DragSortListView) list(main, R.id.list_songs)).getInputAdapter()).drop(0, 2);
        // Leaving edit mode stores the new order, which is then read from the database.
        menu(main, R.string.complete);
        assertEquals(List.of("夜明けのメロディ", "名もない歌", "Morning Light"), songTitles(main, "A"));

        // Copy the first song to B.
        menu(main, R.string.move_copy);
        // In move/copy mode row 0, now 夜明けのメロディ, is selected for the copy.
        Rows.tap(list(main, R.id.list_songs), 0);
        main.findViewById(R.id.buttonSongCopy).performClick();
        Wait.until(() -> main.getCurrentFragment() instanceof SelectPlayListFragment);
        ListView targets = list(main, R.id.list_select_playlist);
        // Only B is offered as a target; A, the playlist being edited, is left out.
        assertEquals(List.of("B"), Rows.texts(targets, R.id.karaoke_playlist_item_title));
        Rows.tap(targets, 0);
        main.findViewById(R.id.buttonExecute).performClick();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_done), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> main.getCurrentFragment() instanceof SongListFragment);
        assertEquals(List.of("夜明けのメロディ", "名もない歌", "Morning Light"), songTitles(main, "A"));
        // A copy leaves A unchanged and appends the song to the end of B.
        assertEquals(List.of("さくら通り", "夜明けのメロディ"), songTitles(main, "B"));

        // Still in move mode: move the last song to B.
        Rows.tap(list(main, R.id.list_songs), 2);
        main.findViewById(R.id.buttonSongMove).performClick();
        Wait.until(() -> main.getCurrentFragment() instanceof SelectPlayListFragment);
        Rows.tap(list(main, R.id.list_select_playlist), 0);
        main.findViewById(R.id.buttonExecute).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> main.getCurrentFragment() instanceof SongListFragment);
        assertEquals(List.of("夜明けのメロディ", "名もない歌"), songTitles(main, "A"));
        assertEquals(List.of("さくら通り", "夜明けのメロディ", "Morning Light"), songTitles(main, "B"));
        assertEquals(2, list(main, R.id.list_songs).getAdapter().getCount());
    }

    @Test
    public void playlistsAreRenamedReorderedAndDeletedInEditMode() {
        MainActivity main = openPlaylists();
        newPlaylist(main, "A", "さくら通り");
        backToPlaylists(main);
        newPlaylist(main, "B", "Morning Light");
        backToPlaylists(main);

        menu(main, R.string.edit);
        // Row 0 is B: after the rename the list reads 旅, then A.
        Rows.tap(list(main, R.id.list_playlist), 0);
        DialogFragment rename = nameDialog(main);
        ((EditText) rename.getDialog().findViewById(R.id.editText_Playlist_Title)).setText("旅");
        rename.getDialog().findViewById(R.id.playListSetTitle_Save).performClick();
        Wait.until(() -> true);
        assertEquals(List.of("旅", "A"), Rows.texts(list(main, R.id.list_playlist), R.id.karaoke_playlist_item_title));
        ((DragSortListView.DropListener) ((DragSortListView) list(main, R.id.list_playlist)).getInputAdapter()).drop(0, 1);
        assertEquals(List.of("A", "旅"), Rows.texts(list(main, R.id.list_playlist), R.id.karaoke_playlist_item_title));

        // Builds the row view for position 1, 旅, and clicks its check box; the delete button then
        // removes it, and A is the only playlist left after complete.
        list(main, R.id.list_playlist).getAdapter().getView(1, null, list(main, R.id.list_playlist))
                .findViewById(R.id.karaokePlayListcheckBox).performClick();
        main.findViewById(R.id.buttonDelete).performClick();
        menu(main, R.string.complete);
        assertEquals(List.of("A"), Rows.texts(list(main, R.id.list_playlist), R.id.karaoke_playlist_item_title));
    }

    @Test
    public void aNameAlreadyUsedAndMovingWithNoOtherPlaylistAreRefusedWithAMessage() {
        MainActivity main = openPlaylists();
        newPlaylist(main, "A", "さくら通り");

        // With A the only playlist, move/copy is refused with the none_other_playlist message.
        menu(main, R.string.move_copy);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.none_other_playlist), shadowOf(none).getMessage().toString());

        backToPlaylists(main);
        main.findViewById(R.id.buttonPlayListAdd).performClick();
        DialogFragment add = nameDialog(main);
        ((EditText) add.getDialog().findViewById(R.id.editText_Playlist_Title)).setText("A");
        add.getDialog().findViewById(R.id.playListSetTitle_Save).performClick();
        // getLatestAlertDialog still returns the earlier refusal until a new alert appears, so the
        // wait compares against it.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != none);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals(main.getString(R.string.listname_already_used), shadowOf(message).getMessage().toString());
    }
}
