package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PlayList;
import testutil.App;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PlayListsTest {

    @Test
    public void playlistsAreListedAndANameAlreadyUsedIsRefused() {
        MainActivity main = App.start();
        String history = PlayList.getHistoryPlaylistId(main).playlist_title;
        main.showKaraokePlayList();
        Wait.until(() -> main.getCurrentFragment() instanceof PlayListsFragment);
        ListView list = main.findViewById(R.id.list_playlist);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.karaoke_playlist_item_title);
        assertEquals(history, title.getText().toString());

        main.findViewById(R.id.buttonPlayListAdd).performClick();
        Wait.until(() -> true);
        DialogFragment add = (DialogFragment) main.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlayListAddDialogFragment).findFirst().get();
        EditText name = add.getDialog().findViewById(R.id.editText_Playlist_Title);
        name.setText(history);
        add.getDialog().findViewById(R.id.playListSetTitle_Save).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals(main.getString(R.string.listname_already_used), org.robolectric.Shadows.shadowOf(message).getMessage().toString());
    }
}
