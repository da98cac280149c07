/*
 * Collects the text of each SpLyricsLineView that Wait.views finds under a root view, in the order
 * it returns them, so tests can compare shown lyrics with a list of lines.
 */
package jp.welmerex.sdk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import testutil.Wait;

/** The lyric lines a lyrics view shows. */
public final class ShownLyrics {
    private ShownLyrics() {
    }

    public static List<String> of(View root) {
        List<String> lines = new ArrayList<>();
        for (SpLyricsLineView line : Wait.views(root, SpLyricsLineView.class)) {
            lines.add(line.getText());
        }
        return lines;
    }
}
