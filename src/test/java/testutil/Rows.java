package testutil;

import android.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps the rows of a list as the screen shows them. */
public final class Rows {
    private Rows() {
    }

    /** The list, measured and laid out on a tall screen so that its rows exist. */
    public static ListView laidOut(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /** A list screen's list once its rows have loaded, laid out. */
    public static ListView loaded(ListFragment fragment) {
        Wait.until(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        return laidOut(fragment.getListView());
    }

    /** The text that the view of the given id shows in each row. */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    public static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Wait.until(() -> true);
    }
}
