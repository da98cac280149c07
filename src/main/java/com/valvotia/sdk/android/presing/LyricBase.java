/*
 * Builds an in-memory lyric from one JSON object. The object's "type" becomes mode, each object in
 * "lines" becomes a LyricSegment, and each object in a line's "words" becomes a LyricWord. Missing
 * keys fall back to defaults, and array entries that are not objects are skipped rather than
 * rejected.
 */
package com.valvotia.sdk.android.presing;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class LyricBase {
    String id;
    ArrayList<LyricSegment> segments;
    int mode;

    LyricBase(String id, @NonNull JSONObject item) {
        this.id = id;
        this.segments = new ArrayList<>();
        // An absent or unconvertible "type" gives mode 1.
        this.mode = item.optInt("type", 1);

        JSONArray lines = item.optJSONArray("lines");
        // A missing "lines" key leaves segments empty, so getLineCount returns 0.
        if (lines != null)
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line != null)
                    segments.add(new LyricSegment(line));
            }
    }

    String getId() {
        return id;
    }

    int getMode(){
        return mode;
    }

    int getLineCount() {
        return segments.size();
    }

    /**
     * Every segment, the last included, is followed by the two characters backslash and n, not a
     * newline. PhoneticUtils.isNonLetterOnly splits on that same pair. With no segments the text
     * is "".
     */
    String getText() {
        String text = "";
        for (LyricSegment segment : segments) {
            text += segment.getOriginalText();
            text += "\\n";
        }
        return text;
    }

    static class LyricSegment {
        int start;
        ArrayList<LyricWord> words;

        LyricSegment() {
            start = 0;
            words = new ArrayList<>();
        }

        LyricSegment(@NonNull JSONObject item) {
            // start comes from "time" and defaults to 0; the words' own start and end are read
            // separately and are not checked against it.
            this.start = item.optInt("time", 0);
            this.words = new ArrayList<>();

            JSONArray jsonArray = item.optJSONArray("words");
            if (jsonArray != null)
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null)
                        words.add(new LyricWord(jsonObject));
                }
        }

        int getStartTime() {
            return start;
        }

        /**
         * Words are joined with no separator, so any spacing must be part of each word's "string".
         */
        String getOriginalText() {
            String text = "";
            for (LyricWord word : words)
                text += word.getText();
            return text;
        }
    }

    static class LyricWord {
        int start;
        int end;
        String text;

        LyricWord() {
            this.start = 0;
            this.end = 0;
            this.text = "";
        }

        LyricWord(@NonNull JSONObject item) {
            this.start = item.optInt("start", 0);
            this.end = item.optInt("end", 0);
            // A missing "string" gives an empty word, which adds nothing to the segment text.
            this.text = item.optString("string", "");
        }

        String getText() {
            return text;
        }
    }
}
