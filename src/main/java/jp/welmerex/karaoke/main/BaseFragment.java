package jp.welmerex.karaoke.main;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.DialogInterface;

/**
 * Base of the top menu and playlist screens: the host activity's action bar, and a cancel
 * listener for the dialogs they show.
 */
public class BaseFragment extends Fragment implements DialogInterface.OnCancelListener {

    public ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
