/*
 * Lists the installed activities that accept ACTION_SEND for the MIME type given in the fragment
 * arguments, sorted by display name. Each row shows the activity's label and icon. A tap hands the
 * chosen ResolveInfo to the host activity through OnItemSelectedListener. The host must implement
 * the interface and must supply the arguments.
 */
package jp.welmerex.karaoke.musicplayer;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import jp.welmerex.karaoke.R;

/**
 * Fragment class of intent list for sharing
 */
public class IntentListFragment extends ListFragment {
    public interface OnItemSelectedListener {
        /**
         * Call in onListItemClick event of Fragment class
         * @param info the selected activity
         */
        void onItemSelected(ResolveInfo info);
    }

    private class IntentListAdapter extends ArrayAdapter<ResolveInfo> {
        private LayoutInflater mInflater;
        private PackageManager mPackageManager;

        public IntentListAdapter(Context context, List<ResolveInfo> objects) {
            // A resource id of 0 works because getView inflates its own layout.
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Needs an attached activity, which holds here because the adapter is built in
            // onActivityCreated.
            mPackageManager = getActivity().getPackageManager();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and inflates only when none is given.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.listitem_intent, parent, false);
            }
            ResolveInfo item = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.intent_name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.intent_icon);
            // Label and icon are loaded through the package manager each time a row is bound.
            name.setText(item.loadLabel(mPackageManager));
            icon.setImageDrawable(item.loadIcon(mPackageManager));

            return convertView;
        }
    }

    OnItemSelectedListener mListener;

    IntentListAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time.
            mListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the adapter and its resolved list across configuration changes.
        setRetainInstance(true);
        mAdapter = new IntentListAdapter(getActivity(), getIntentInfo());
        setListAdapter(mAdapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Row positions match adapter positions, so the tapped entry is passed on.
        mListener.onItemSelected(mAdapter.getItem(position));
    }

    /**
     * Get the activity name list of sharing the specified type of content
     * @return List of activity name
     */
    private List<ResolveInfo> getIntentInfo() {
        // Needs arguments to be set; a missing type becomes the empty string.
        String intent_type = getArguments().getString(IntentPickerActivity.KEY_INTENT_TYPE, "");

        PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(intent_type);
        // Flags of 0 return every matching activity; the list comes back empty when none match.
        List<ResolveInfo> info_list = pm.queryIntentActivities(intent, 0);

        // Sorting by activity name
        Collections.sort(info_list, new ResolveInfo.DisplayNameComparator(pm));

        return info_list;
    }
}
