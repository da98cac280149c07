/*
 * Shows saved recordings read from the database in a drag-sort list with two modes. In normal
 * mode, tapping a row attaches one shared mini-player view beneath it to play that file. In edit
 * mode, rows show checkboxes and drag handles, selections go into a set of recording ids, and
 * selected rows can be deleted or reordered, with each change written back to the database.
 * mRecordings is the list the adapter wraps, so removing or moving entries and then calling the
 * private notifyDataSetChanged updates the screen. That helper also relabels the select button and
 * scrolls so the open player stays visible.
 */
package jp.welmerex.karaoke.main;

import android.animation.LayoutTransition;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.Recording;
import jp.welmerex.karaoke.utility.MusicUtils;

public class RecordingListFragment extends ListFragment {
    private final static String UI_TITLE_RECORDING = "録音一覧";
    private final static String UI_BUTTON_SELECT_ALL = "全選択";
    private final static String UI_BUTTON_SELECT_NONE = "全解除";
    private final static String ACTIONBAR_MENU_EDIT = "編集";
    private final static String ACTIONBAR_MENU_DONE = "完了";
    private final static String FORMAT_ARTIST_ALBUM = "%s / %s";
    private final static int ACTIONBAR_MENU_ID_EDIT = 100;
    private final static int DURATION_FOR_EDIT_BUTTON = 0;
    private final static int DURATION_FOR_CHECK_MARK = 50;
    private final static float MINI_PLAYER_HEIGHT = 64.0f;
    private final static String KEY_POSITION = "Position";

    private static final String TAG = "RecordingListFragment";

    /**
     * Recreated in onActivityCreated because the fragment instance is retained across activity
     * recreation.
     */
    private MiniPlayer mPlayer;
    private PetitKaraDb mDb;
    /**
     * The same list object that RecListAdapter was built on, so its edits show up in the adapter.
     */
    private ArrayList<Recording> mRecordings;
    /**
     * Ids of the rows checked in edit mode. The list row id is the recording id, because getItemId
     * returns it.
     */
    private HashSet<Long> mIdSet = new HashSet<Long>();
    /**
     * Inflated once without a parent and moved into whichever row is at mSelectedPosition.
     */
    private View mPlayerView;
    /**
     * Position of the row showing the mini player, or -1 when none. It is saved in the instance
     * state.
     */
    private int mSelectedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recording_list, container, false);

        Button selectButton = (Button) v.findViewById(R.id.recording_selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItemsSelection();
            }
        });

        Button deleteButton = (Button) v.findViewById(R.id.recording_deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItems();
            }
        });

        LayoutTransition layoutTransition = new LayoutTransition();
        // A duration of 0 makes the select and delete buttons appear and disappear with no visible
        // animation.
        layoutTransition.setDuration(DURATION_FOR_EDIT_BUTTON);

        LinearLayout editPane = (LinearLayout) v.findViewById(R.id.recording_editPane);
        editPane.setLayoutTransition(layoutTransition);

        mPlayerView = inflater.inflate(R.layout.sub_mini_player, null);

        return v;
    }

    @Override
    public void setEmptyText(CharSequence text) {
        TextView empty = (TextView) getListView().getEmptyView();
        empty.setText(text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the instance retained, mPlayer survives recreation, which is why an old player is
        // finished before a new one is bound to the new activity.
        setRetainInstance(true);

        getActivity().getActionBar().setTitle(UI_TITLE_RECORDING);

        if (savedInstanceState != null) {
            mSelectedPosition = savedInstanceState.getInt(KEY_POSITION);
        }

        if (mPlayer != null) {
            mPlayer.finish();
        }
        mPlayer = new MiniPlayer(getActivity(), mPlayerView);
        mPlayer.setOnButtonClickListener(mPlayerButtonClickListener);

        mDb = new PetitKaraDb(getActivity());
        // The recordings are read again on every activity creation, replacing the list held
        // before.
        mRecordings = mDb.selectRecordings();

        ListAdapter adapter = new RecListAdapter(getActivity(), mRecordings);
        setListAdapter(adapter);

        if (savedInstanceState != null) {
            // After a restore the position comes back from the bundle, so the list scrolls to keep
            // that row's player visible.
            adjustMiniPlayerView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayer.startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayer.stopTimer();
        // Playback stops when the screen is left, but mSelectedPosition is kept, so the row stays
        // open.
        mPlayer.stop();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mPlayerはBundleにはしまえないので作り直す
        outState.putInt(KEY_POSITION, mSelectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        mPlayer.finish();
        super.onDestroy();
    }

    private MiniPlayer.OnButtonClickListener mPlayerButtonClickListener = new MiniPlayer.OnButtonClickListener() {
        @Override
        public void onDeleteButtonClick() {
            deleteItem();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem editItem = menu.findItem(ACTIONBAR_MENU_ID_EDIT);
        String title = isEditing() ? ACTIONBAR_MENU_DONE : ACTIONBAR_MENU_EDIT;
        // The Edit item exists only while there are recordings. It is added when missing and
        // removed once the list is empty, and its title shows Done while editing.
        boolean emptyList = mRecordings.size() <= 0;

        if (editItem == null) {
            if (!emptyList) {
                menu.add(Menu.NONE, ACTIONBAR_MENU_ID_EDIT, 0, title)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        } else {
            if (emptyList) {
                menu.removeItem(ACTIONBAR_MENU_ID_EDIT);
            } else {
                editItem.setTitle(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case ACTIONBAR_MENU_ID_EDIT:
            setEditing(!isEditing());
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!isEditing()) {
            // In normal mode a tap opens or closes the mini player. In edit mode it toggles this
            // row's id in the selection set.
            toggleMiniPlayer(v);
        } else {
            if (mIdSet.contains(id)) {
                mIdSet.remove(id);
            } else {
                mIdSet.add(id);
            }
            notifyDataSetChanged();
        }
    }

    public boolean isEditing() {
        return mEditing;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
        // Rebuilds the options menu so the Edit/Done title matches the new mode.
        getFragmentManager().invalidateOptionsMenu();

        LinearLayout editPane = (LinearLayout) getActivity().findViewById(R.id.recording_editPane);

        int visibility = editing ? View.VISIBLE : View.GONE;
        editPane.findViewById(R.id.recording_selectButton).setVisibility(visibility);
        editPane.findViewById(R.id.recording_deleteButton).setVisibility(visibility);
        // Passing null closes any open mini player, so the player never stays open in edit mode.
        toggleMiniPlayer(null);
        ((DragSortListView) getListView()).setDragEnabled(editing);
        notifyDataSetChanged();
    }

    private boolean mEditing = false;

    /**
     * A tapped view opens the player at that row if none is open. Otherwise it closes the open
     * one, whichever row was tapped. Example: with the player on row 2, tapping row 5 only closes
     * it, and a second tap opens row 5.
     */
    private void toggleMiniPlayer(View v) {
        if (v == null) {
            if (mSelectedPosition != -1) {
                mPlayer.stop();
                mSelectedPosition = -1;
            }
            return;
        }

        if (mSelectedPosition == -1) {
            mSelectedPosition = getListView().getPositionForView(v);
        } else {
            mPlayer.stop();
            mSelectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    private void adjustMiniPlayerView() {
        if (mSelectedPosition == -1) {
            return;
        }

        ListView listView = getListView();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Adjusts only when the selected row is among the attached child views; an off-screen row
        // has no view to measure.
        if (!(firstVisiblePosition <= mSelectedPosition && mSelectedPosition < (firstVisiblePosition + listView.getChildCount()))) {
            return;
        }

        View selectedItem = listView.getChildAt(mSelectedPosition - firstVisiblePosition);
        int listViewBottom = listView.getHeight();
        // Example: at density 2.0 the player height is 144 px; a row bottom of 900 in a list 1000
        // px high gives a target of 1044. That overflows by 44, so the first child is moved 44 px
        // higher.
        int miniPlayerHeight = (int) (72.0f * getResources().getDisplayMetrics().density);
        int targetViewBottom = selectedItem.getBottom() + miniPlayerHeight;
        if (targetViewBottom > listViewBottom) {
            int f = targetViewBottom - listViewBottom;
            View firstChild = listView.getChildAt(0);
            listView.setSelectionFromTop(firstVisiblePosition, firstChild.getTop() - f);
        }
    }

    private class RecListAdapter extends ArrayAdapter<Recording> implements DragSortListView.DropListener {
        private LayoutInflater mInflater;

        public RecListAdapter(Context context, List<Recording> objects) {
            // Resource ids of 0 are passed because getView inflates listitem_recording itself.
            super(context, 0, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // Reads mRecordings, the list getItem also uses, so ids match the displayed rows.
            Recording item = mRecordings.get(position);
            return item.id;
        }

        @Override
        public void drop(int from, int to) {
            swapItems(from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_recording, parent, false);
            }

            final Recording item = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.recording_title);
            title.setText(item.title);

            TextView artist_album = (TextView) view.findViewById(R.id.recording_artist_album);
            artist_album.setText(String.format(FORMAT_ARTIST_ALBUM, item.artist, item.album));

            TextView date = (TextView) view.findViewById(R.id.recording_date);
            date.setText(getDateString(item.date));

            TextView size = (TextView) view.findViewById(R.id.recording_size);
            size.setText(getSizeString(item.size));

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.recording_checkbox);

            final ImageView drag = (ImageView) view.findViewById(R.id.recording_grabber);

            int visibility = View.GONE;
            // Normal mode loads artwork in the background. Edit mode loads it synchronously from
            // the cache and restores the checkbox state from mIdSet.
            if (!isEditing()) {
                RecordingActivity activity = ((RecordingActivity) getActivity());
                activity.loadArtworkAsync((ImageView) view.findViewById(R.id.recording_icon), item.albumId);
            } else {
                visibility = View.VISIBLE;
                ImageView icon = (ImageView) view.findViewById(R.id.recording_icon);
                Drawable drawable = MusicUtils.getCachedArtwork(getActivity(), item.albumId, ((RecordingActivity) getActivity()).getDefaultArtwork());
                icon.setImageDrawable(drawable);
                checkBox.setChecked(mIdSet.contains(item.id));
            }

            LayoutTransition transition = new LayoutTransition();
            transition.setDuration(DURATION_FOR_CHECK_MARK);

            LinearLayout item_layout = (LinearLayout) view.findViewById(R.id.recording_item);
            // Row changes are animated over 50 ms only in edit mode.
            item_layout.setLayoutTransition(isEditing() ? transition : null);

            checkBox.setVisibility(visibility);
            drag.setVisibility(visibility);

            if (position == mSelectedPosition) {
                // A view can have only one parent, so the shared player is detached from its
                // previous row before being added here.
                View parentView = (View) mPlayerView.getParent();
                if (parentView != null) {
                    ViewGroup parentGroup = (ViewGroup) parentView;
                    parentGroup.removeView(mPlayerView);
                }

                ViewGroup vg = (ViewGroup) view;
                vg.addView(mPlayerView);
                mPlayer.setMedia(item.path);
            } else {
                ViewGroup vg = (ViewGroup) view;
                // A recycled convertView may still hold the player from another position, so every
                // other row drops it.
                vg.removeView(mPlayerView);
            }
            return view;
        }
    }

    private void notifyDataSetChanged() {
        // The label names what the next press of the select button will do, matching
        // toggleItemsSelection.
        String title = mIdSet.isEmpty() ? UI_BUTTON_SELECT_ALL : UI_BUTTON_SELECT_NONE;
        Button selectButton = (Button) getActivity().findViewById(R.id.recording_selectButton);
        selectButton.setText(title);

        RecListAdapter adapter = (RecListAdapter) getListAdapter();
        adapter.notifyDataSetChanged();

        adjustMiniPlayerView();
    }

    private void deleteItem() {
        if (mSelectedPosition <= -1) {
            return;
        }

        mPlayer.stop();

        RecListAdapter adapter = (RecListAdapter) getListAdapter();
        // The database delete is keyed by recording id, read before the entry is removed from the
        // list.
        long[] targetIdArray = { adapter.getItemId(mSelectedPosition) };
        mDb.deleteRecordings(targetIdArray);
        mRecordings.remove(mSelectedPosition);
        mSelectedPosition = -1;

        adapter.notifyDataSetChanged();
    }

    private void deleteItems() {
        if (mIdSet.isEmpty()) {
            return;
        }

        // The iterator's remove avoids a ConcurrentModificationException while dropping selected
        // entries.
        Iterator<Recording> iterator = mRecordings.iterator();
        while (iterator.hasNext()) {
            Recording recording = iterator.next();
            if (mIdSet.contains(recording.id)) {
                iterator.remove();
            }
        }

        // The set is copied into the long[] that deleteRecordings takes before being cleared.
        long[] targetIdArray = new long[mIdSet.size()];
        int i = 0;
        for (long id : mIdSet) {
            targetIdArray[i++] = id;
        }

        mDb.deleteRecordings(targetIdArray);
        mIdSet.clear();
        notifyDataSetChanged();
    }

    private void toggleItemsSelection() {
        // Any selection at all makes the button clear everything. Example: with 1 of 5 rows
        // checked, a press clears the set rather than selecting the other 4.
        if (mIdSet.isEmpty()) {
            for (Recording r : mRecordings) {
                mIdSet.add(r.id);
            }
        } else {
            mIdSet.clear();
        }
        notifyDataSetChanged();
    }

    private void swapItems(int from, int to) {
        if (from != to) {
            // Example: [A,B,C,D] with from 1 and to 3 becomes [A,C,D] and then [A,C,D,B]. The
            // whole new order is then written to the database.
            Recording item = mRecordings.remove(from);
            mRecordings.add(to, item);
            mDb.sortRecordings(mRecordings);
            notifyDataSetChanged();
        }
    }

    private String getDateString(long date) {
        // TODO 国際化対応
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The value is epoch milliseconds, formatted in the device's default time zone.
        return sdf.format(new Date(date));
    }

    private String getSizeString(long size) {
        String[] label = { "B", "KB", "MB" };
        float s = size;

        int i = 0;
        // Stop at the largest unit so the index stays inside the label array
        while (i < label.length - 1 && Float.compare(s, 1000f) >= 0) {
            s /= 1024;
            i++;
        }
        return String.format("%.1f %s", s, label[i]);
    }
}
