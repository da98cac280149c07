/*
 * Shows a full-window help overlay as an untitled dialog with a transparent background. A tap
 * anywhere on the overlay layout cancels it. Cancelling, by that tap or by the back key, calls
 * onOverlayHelpClose on the host, which must implement OnDismissListener.
 */
package jp.welmerex.karaoke.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import jp.welmerex.karaoke.R;

public class OverlayHelpDialogFragment extends DialogFragment {

    public interface OnDismissListener {
        void onOverlayHelpClose();
    }

    private OnDismissListener mListener;

    public OverlayHelpDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnDismissListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnDismissListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_overlay_help_for_player);
        // Color 0 is fully transparent, so only the help layout is visible over the screen.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View layout = d.findViewById(R.id.overlay_help_dialog_view);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so that onCancel runs and notifies the host.
                d.cancel();
            }
        });
        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Guards against a cancel that arrives when no listener is set.
        if (mListener != null) {
            mListener.onOverlayHelpClose();
        }
    }

}
