/*
 * Turns timed lyric segments into a readable phonetic text per line, with a timing and a speed for
 * each line. The constructor wraps each segment in a PhoneticLine. It loads ruby, reading,
 * user-reading, foreign-word and internal dictionaries from JSON, then calls process(). process()
 * rebuilds the lines and estimates durations. It collects reading and ruby matches as Replacement
 * marks, applies them, strips brackets and (for Japanese) applies dictionaries and lowercasing.
 * Line rules then blank, merge or split lines, and durations are recomputed. The sorted
 * replacements array left by the last run is what findMarkBefore, findMarkAt and removePhoneticAt
 * search. Edits made through addPhonetic or removePhonetic take effect only when reprocess or
 * updateDictionaries runs the pipeline again.
 */
package com.valvotia.sdk.android.presing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the segments list and the mode field it inherits; mode 3 is the only case in which the last
 * line's own end time sets its duration.
 */
class PhoneticLyrics extends LyricBase {

    /**
     * Characters per second over the qualifying lines, set by computeDurations. It falls back to 2
     * when no line qualifies, and it caps split points and sizes the last line outside mode 3.
     */
    private   float                    averageSpeed;
    private   int                      averageDuration;
    private   Locale                   locale;
    /**
     * Sorted copy of the marks from the last applyMarks, ordered by descending line index, then
     * descending end, then ascending start, so reading it from the back walks the lyrics forward.
     */
    private   Replacement[]            replacements;
    private   ArrayList<PhoneticLine>  lines;
    private   ArrayList<RubyEntry>     rubies;
    private   ArrayList<PhoneticEntry> phonetics;
    private   ArrayList<PhoneticEntry> userPhonetics;
    /**
     * JSON objects holding "target" and "phonetic"; the array is picked by the detected locale and
     * only applied when the lyrics are Japanese.
     */
    private   JSONArray                internalPhonetics;
    private   HashMap<String, String>  foreignDictionary;
    /**
     * True only when the ruby JSON had a parseable "rubyDictionary" array, even an empty one; when
     * false, process strips ruby text with the heuristic transform.
     */
    private   boolean                  rubyLoaded;

    /**
     * Lines and locale are built here before process() runs, because the locale decides whether
     * the Japanese or the English user and internal dictionaries are loaded; process() rebuilds
     * both afterwards.
     */
    PhoneticLyrics(String lyricKey, @NonNull JSONObject phoneme, @Nullable JSONObject ruby, @Nullable JSONObject phoneticJp, @Nullable JSONObject userPhoneticJp, @Nullable JSONObject userPhoneticEn, @Nullable JSONObject foreignPhonetic, @Nullable JSONArray internalPhonetics, @Nullable JSONArray internalPhoneticsEn) {
        super(lyricKey, phoneme);

        averageSpeed = 0;		// characters per second
        averageDuration = 0;    // average line duration in milliseconds
        log("->->->->->->->->-> ID:" + lyricKey);

        // Convert Segment to Line
        lines = new ArrayList<>();
        // Zero-based segment position, stored in each line; it is copied to split-off lines, so an
        // index into lines can differ from it later.
        int lineNumber = 0;
        for (LyricSegment segment : segments) {
            lines.add(new PhoneticLine(segment, lineNumber++));
        }

        // Detect locale
        locale = PhoneticUtils.detectLocale(joinLines(""));

        // Ruby
        rubies = new ArrayList<>();
        phonetics = new ArrayList<>();
        userPhonetics = new ArrayList<>();
        foreignDictionary = new HashMap<>();

        // With no ruby JSON, rubyLoaded keeps its default false, and process() falls back to
        // applyRubyTransform.
        if (ruby != null) {
            rubyLoaded = loadRubies(ruby, rubies);
        }

        // Reading
        if (phoneticJp != null) {
            log("phonetic:" + phoneticJp.toString());
            loadPhonetics(phoneticJp, phonetics);
        }

        // Reading User
        if (locale == Locale.JAPANESE) {
            if (userPhoneticJp != null) {
                log("userPhoneticsJp:" + userPhoneticJp.toString());
                loadPhonetics(userPhoneticJp, userPhonetics);
            }
        } else {
            if (userPhoneticEn != null) {
                log("userPhoneticsEn:" + userPhoneticEn.toString());
                loadPhonetics(userPhoneticEn, userPhonetics);
            }
        }

        // Foreign Word
        if (foreignPhonetic != null) {
            log("foreignDictionary:" + foreignPhonetic.toString());
            loadForeignDictionary(foreignPhonetic, foreignDictionary);
        }

        // Internal Dictionary
        this.internalPhonetics = null;
        if (locale == Locale.JAPANESE) {
            if (internalPhonetics != null) {
                log("internalPhoneticsJp:" + internalPhonetics.toString());
                this.internalPhonetics = internalPhonetics;
            }
        } else {
            if (internalPhoneticsEn != null) {
                log("internalPhoneticsEn:" + internalPhoneticsEn.toString());
                this.internalPhonetics = internalPhoneticsEn;
            }
        }

        process();
    }

    /**
     * Rebuilding lines from segments throws away every earlier replacement, merge and split. Each
     * run therefore starts from the original text, and running it twice with the same dictionaries
     * gives the same lines.
     */
    void process() {
        // Original Text
        lines = new ArrayList<>();
        int lineNumber = 0;
        for (LyricSegment segment : segments) {
            lines.add(new PhoneticLine(segment, lineNumber++));
        }

        // Detect locale
        locale = PhoneticUtils.detectLocale(joinLines(""));

        // Calculate spl
        computeDurations();

        // Marks
        ArrayList<Replacement> replacements = new ArrayList<Replacement>();

        // Reading User
        findPhoneticMarks(userPhonetics, replacements, true);

        // Reading
        findPhoneticMarks(phonetics, replacements, false);

        // Ruby
        findRubyMarks(rubies, replacements);

        // Apply Marks
        applyMarks(replacements);

        // Ruby Fail Safe
        if (!rubyLoaded) {
            applyRubyTransform();
        }

        // Extra Text
        markNonLyricWords();

        // Japanese Only
        if (locale == Locale.JAPANESE) {
            applyForeignDictionary();
            if (internalPhonetics != null) {
                applyInternalPhonetics();
            }
            applyLowerCase();
        }

        // Apply line rules
        applyLineRules();

        // Re-calculate spl
        computeDurations();
    }

    /**
     * Reruns the full pipeline so that entries added or removed through addPhonetic, addPhoneticAt
     * or the remove methods take effect.
     */
    void reprocess() {
        process();
    }

    /**
     * Replaces the user and foreign dictionaries wholesale, and keeps the current internal array
     * when null is passed. Unlike the constructor, it loads the user dictionary regardless of
     * locale.
     */
    void updateDictionaries(@Nullable JSONObject userPhonetic, @Nullable JSONObject foreignPhonetic, @Nullable JSONArray internalPhonetics) {
        userPhonetics = new ArrayList<>();
        foreignDictionary = new HashMap<>();

        if (userPhonetic != null) {
            loadPhonetics(userPhonetic, userPhonetics);
        }

        if (foreignPhonetic != null) {
            loadForeignDictionary(foreignPhonetic, foreignDictionary);
        }

        if (internalPhonetics != null) {
            this.internalPhonetics = internalPhonetics;
        }

        process();
    }

    /**
     * The index is a position in lines, which after splits may differ from a line's lineNumber;
     * indexOfLine converts a lineNumber into a position.
     */
    PhoneticLine getLine(int index) {
        return lines.get(index);
    }

    @Override
    int getLineCount() {
        return lines.size();
    }

    /**
     * Uses each line's original text, not the processed text, and appends the separator after
     * every line, including the last: lines "a" and "b" with "/" give "a/b/".
     */
    String joinLines(String separator) {
        String result = "";

        for (PhoneticLine line : lines) {
            result += line.getOriginalText();
            result += separator;
        }

        return result;
    }

    Locale getLocale() {
        return locale;
    }

    float getAverageSpeed() {
        return averageSpeed;
    }

    void addPhonetic(String text, String phonetic) {
        // Remove duplicates
        removePhonetic(text);

        userPhonetics.add(new PhoneticEntry(text, phonetic));
    }

    void addPhoneticAt(int line, int word, String text, String phonetic) {
        // Remove duplicates
        removePhoneticAt(line, word, text);

        userPhonetics.add(new PhoneticEntry(line, word, text, phonetic));
    }

    /**
     * The index advances only when nothing was removed, because remove shifts the later entries
     * down into the current slot.
     */
    void removePhonetic(String text) {
        int index = 0;

        // Remove duplicates
        while (index < userPhonetics.size()) {
            if (text.equalsIgnoreCase(userPhonetics.get(index).getText())) {
                userPhonetics.remove(index);
            } else {
                ++index;
            }
        }
    }

    /**
     * Removes the entry for this exact occurrence. If none exists, a global entry for the text is
     * broken into per-occurrence entries for every other occurrence, which leaves this one without
     * a user reading.
     */
    void removePhoneticAt(int line, int word, String text) {
        int index = 0;
        boolean removed = false;

        // Remove duplicates
        while (index < userPhonetics.size()) {
            if (text.equalsIgnoreCase(userPhonetics.get(index).getText()) && userPhonetics.get(index).getLine() == line && userPhonetics.get(index).getWord() == word) {
                userPhonetics.remove(index);
                removed = true;
            } else {
                ++index;
            }
        }

        // Global phonetic exists?
        if (!removed) {
            String replacement = "";
            boolean globalPhoneticFound = false;

            // Only the first matching global entry is taken and removed; the loop breaks after it.
            for (index = 0; index < userPhonetics.size(); ++index) {
                if (text.equalsIgnoreCase(userPhonetics.get(index).getText()) && userPhonetics.get(index).getLine() == 0) {
                    globalPhoneticFound = true;
                    replacement = userPhonetics.get(index).getPhonetic();
                    userPhonetics.remove(index);
                    break;
                }
            }

            // Add a word-specific phonetic for every other occurrence
            if (globalPhoneticFound) {
                int wordCount = 0;
                int last = -1;

                for (index = replacements.length - 1; index >= 0; --index) {
                    Replacement replacement2 = replacements[index];
                    if (replacement2.isUser() && text.equalsIgnoreCase(replacement2.getText())) {
                        if (replacement2.lineIndex == last) {
                            ++wordCount;
                        } else {
                            last = replacement2.lineIndex;
                            wordCount = 1;
                        }
                        if (replacement2.lineIndex + 1 != line || wordCount != word) {
                            userPhonetics.add(new PhoneticEntry(replacement2.lineIndex + 1, wordCount, text, replacement));
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the user dictionary in the format loadPhonetics reads. line and word are written only
     * when line > 0, so a global entry reloads through the two-argument constructor.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray phoneticsJson = new JSONArray();

        try {
            for (PhoneticEntry phonetic : userPhonetics) {
                JSONObject phoneticJson = new JSONObject();
                if (phonetic.line > 0) {
                    phoneticJson.put("line", phonetic.getLine());
                }
                phoneticJson.put("phonetic", phonetic.getPhonetic());
                phoneticJson.put("text", phonetic.getText());
                if (phonetic.line > 0) {
                    phoneticJson.put("word", phonetic.getWord());
                }
                phoneticsJson.put(phoneticJson);
            }

            json.put("phoneticDictionary", phoneticsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    // Replacements are sorted from the end of the lyrics backwards
    Replacement findMarkBefore(int line, int word, int lineOffset) {
        // Marks store the original segment index, so the position in lines is converted to that
        // line's lineNumber.
        int lineIndex = lines.get(line).lineNumber;
        Replacement latest = null;

        for (Replacement replacement : replacements) {
            if ((replacement.getLineIndex() < lineIndex) ||
                (replacement.getLineIndex() == lineIndex && replacement.getEnd() < lineOffset) ||
                (replacement.getLineIndex() == lineIndex && replacement.getEnd() == lineOffset && replacement.getStart() > word)) {
                if (!replacement.ruby) {
                    if (latest != null && replacement.getStart() != latest.getStart()) {
                        return latest;
                    }
                    return replacement;
                }
                if (latest != null && replacement.getStart() < latest.getStart()) {
                    return latest;
                }
                latest = replacement;
            }
        }

        return latest;
    }

    /**
     * Walks forward through the array until the first mark that lies strictly before (start, end).
     * The last mark visited is therefore the nearest one at or after the position. A non-ruby mark
     * sharing that mark's start is preferred. The result is null when the very first mark already
     * lies before.
     */
    Replacement findMarkAt(int line, int start, int end) {
        int lineIndex = lines.get(line).lineNumber;
        Replacement latest = null;
        Replacement phoneticLatest = null;

        for (Replacement replacement : replacements) {
            if ((replacement.getLineIndex() < lineIndex) ||
                    (replacement.getLineIndex() == lineIndex && replacement.getEnd() < end) ||
                    (replacement.getLineIndex() == lineIndex && replacement.getEnd() == end && replacement.getStart() > start)) {
                break;
            }
            if (!replacement.ruby) {
                phoneticLatest = replacement;
            }
            latest = replacement;
        }

        if (phoneticLatest != null && phoneticLatest.getStart() == latest.getStart()) {
            return phoneticLatest;
        } else {
            return latest;
        }
    }

    /**
     * Linear search returning the first position with that lineNumber, so a split line maps to its
     * first part. The result is lines.size() when no line matches.
     */
    int indexOfLine(int lineIndex) {
        int index = 0;
        while (index < lines.size() && lines.get(index).lineNumber != lineIndex) {
            ++index;
        }

        return index;
    }

    /**
     * An entry without numeric line and word falls back to the global form. An entry missing
     * "text" or "ruby" stops the loading; the entries already added stay, and false is returned.
     */
    private boolean loadRubies(@Nullable JSONObject json, ArrayList<RubyEntry> rubies) {
        boolean rubyLoaded = false;

        if (json != null) {
            try {
                JSONArray rubiesJson = json.getJSONArray("rubyDictionary");

                for (int i = 0; i < rubiesJson.length(); ++i) {
                    JSONObject rubyJson = rubiesJson.getJSONObject(i);

                    try {
                        rubies.add(new RubyEntry(rubyJson.getInt("line"), rubyJson.getInt("word"), rubyJson.getString("text"), rubyJson.getString("ruby")));
                    } catch (JSONException ex) {
                        rubies.add(new RubyEntry(rubyJson.getString("text"), rubyJson.getString("ruby")));
                    }
                }

                rubyLoaded = true;
            } catch (JSONException ex) {
            }
        }

        return rubyLoaded;
    }

    /**
     * Line-specific entries count every occurrence, bare or followed by ruby, and mark only the
     * counted occurrence when it carries ruby; if that occurrence is bare, nothing is marked.
     * Global entries mark every occurrence that carries ruby. Each mark covers base, ruby and both
     * single wrapper characters, and its replacement is the ruby alone, so "X(Y)" becomes "Y".
     */
    private void findRubyMarks(ArrayList<RubyEntry> rubies, ArrayList<Replacement> repls) {
        for (RubyEntry ruby : rubies) {
            if (ruby.getLine() > 0 && ruby.getLine() <= lines.size()) {
                // The ruby form is tried first in the alternation, so a base followed by its ruby
                // is counted as one match rather than as a bare base plus extra text.
                Pattern pattern = Pattern.compile("(?:(" + ruby.getText() + "." + ruby.getRuby() + ".)|" + ruby.getText() + ")");
                Matcher matcher = pattern.matcher(lines.get(ruby.getLine() - 1).getOriginalText());
                int word = 1;
                while (matcher.find()) {
                    if (word++ == ruby.getWord() && matcher.group(1) != null) {
                        repls.add(new Replacement(ruby.getLine() - 1, matcher.start(0), matcher.group(0), ruby.getRuby(), true, false, true));
                        break;
                    }
                }
            } else {
                Pattern pattern = Pattern.compile(ruby.getText() + "." + ruby.getRuby() + ".");
                for (int i = 0; i < lines.size(); ++i) {
                    Matcher matcher = pattern.matcher(lines.get(i).getOriginalText());
                    while (matcher.find()) {
                        repls.add(new Replacement(i, matcher.start(0), matcher.group(0), ruby.getRuby(), true, false, false));
                    }
                }
            }
        }
    }

    /**
     * The same line/word fallback as loadRubies; a missing array leaves the list unchanged, and a
     * malformed entry stops loading the entries after it.
     */
    private void loadPhonetics(@Nullable JSONObject json, ArrayList<PhoneticEntry> phonetics) {
        if (json != null) {
            try {
                JSONArray phoneticsJson = json.getJSONArray("phoneticDictionary");

                for (int i = 0; i < phoneticsJson.length(); ++i) {
                    JSONObject phoneticJson = phoneticsJson.getJSONObject(i);

                    try {
                        phonetics.add(new PhoneticEntry(phoneticJson.getInt("line"), phoneticJson.getInt("word"), phoneticJson.getString("text"), phoneticJson.getString("phonetic")));
                    } catch (JSONException ex) {
                        phonetics.add(new PhoneticEntry(phoneticJson.getString("text"), phoneticJson.getString("phonetic")));
                    }
                }
            } catch (JSONException ex) {

            }
        }
    }

    /**
     * Matching is case-insensitive through lowercased key and text, but the mark keeps the matched
     * slice of the original line so applyMarks' exact indexOf check succeeds. Each search resumes
     * after the previous match, so occurrences never overlap: key "la" in "lalala" gives starts 0,
     * 2 and 4, and word 2 selects start 2.
     */
    private void findPhoneticMarks(ArrayList<PhoneticEntry> phonetics, ArrayList<Replacement> replacements, boolean user) {
        for (PhoneticEntry phonetic : phonetics) {
            String key = phonetic.getText().toLowerCase();
            if (phonetic.getLine() > 0 && phonetic.getLine() <= lines.size()) {
                String text = lines.get(phonetic.getLine() - 1).getOriginalText();
                int index = text.toLowerCase().indexOf(key);
                int word = 1;
                while (index != -1) {
                    if (word++ == phonetic.getWord()) {
                        replacements.add(new Replacement(phonetic.getLine() - 1, index, text.substring(index, index + phonetic.getText().length()), phonetic.getPhonetic(), false, user, true));
                        break;
                    } else {
                        index = text.toLowerCase().indexOf(key, index + phonetic.getText().length());
                    }
                }
            } else {
                for (int i = 0; i < lines.size(); ++i) {
                    String text = lines.get(i).getOriginalText();
                    int index = text.toLowerCase().indexOf(key);
                    while (index != -1) {
                        replacements.add(new Replacement(i, index, text.substring(index, index + phonetic.getText().length()), phonetic.getPhonetic(), false, user, false));
                        index = text.toLowerCase().indexOf(key, index + phonetic.getText().length());
                    }
                }
            }
        }
    }

    /**
     * Sorting puts the marks of each line from its end backwards, so a replacement never shifts
     * the offsets of marks still waiting on the same line.
     */
    private void applyMarks(ArrayList<Replacement> replacements) {
        this.replacements = replacements.toArray(new Replacement[]{});
        Arrays.sort(this.replacements);

        for (Replacement replacement : this.replacements) {
            PhoneticLine line = lines.get(replacement.getLineIndex());

            // Skips a mark whose text no longer sits at its start, for example when an overlapping
            // mark later in the line already rewrote that span.
            if (line.text.indexOf(replacement.getText(), replacement.getStart()) != replacement.getStart())
                continue;

            log(line.text + "->" + line.text.substring(0, replacement.getStart()) + replacement.getReplacement() + line.text.substring(replacement.getStart() + replacement.getText().length()) + replacement.getSuffix());

            line.text = line.text.substring(0, replacement.getStart()) + replacement.getReplacement() + line.text.substring(replacement.getStart() + replacement.getText().length());
            // Each applied mark appends its own tag, so one line can collect several tags.
            line.annotation += replacement.getSuffix();
        }
    }

    // SDK internal phonetic dictionary
    private void applyInternalPhonetics() {
        try {
            for(int i = 0; i < internalPhonetics.length(); ++i) {
                JSONObject internalPhonetic = internalPhonetics.getJSONObject(i);

                log(internalPhonetic.getString("target") + " -> " + internalPhonetic.getString("phonetic"));

                for (PhoneticLine line : lines) {
                    String result = PhoneticUtils.replaceTarget(line.text, internalPhonetic.getString("target"), internalPhonetic.getString("phonetic"));
                    if (!result.equals(line.text)) {
                        log(line.text + "->" + result + "|\u8aad\u307fSDK");
                        line.text = result;
                        line.annotation += "|\u8aad\u307fSDK";
                    }
                }
            }
        } catch(JSONException ex) {
        }
    }

    /**
     * Lowercases the whole processed text and tags only the lines that actually changed.
     */
    private void applyLowerCase() {
        for (PhoneticLine line : lines) {
            String text = line.text.toLowerCase();
            if (!text.equals(line.text)) {
                log(line.text + "->" + text + "|\u5c0f\u6587\u5b57");
                line.text = text;
                line.annotation += "|\u5c0f\u6587\u5b57";
            }
        }

    }

    /**
     * Copies each top-level key with its value as a string into the given map, overwriting any
     * existing key.
     */
    private void loadForeignDictionary(@Nullable JSONObject json, HashMap<String, String> foreign) {
        if (json != null) {
            try {
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = json.getString(key);
                    foreign.put(key, value);
                }
            } catch (JSONException ex) {
            }
        }
    }

    private void applyForeignDictionary() {
        for (PhoneticLine line : lines) {
            String result = PhoneticUtils.applyDictionary(line.text, foreignDictionary);
            if (!result.equals(line.text)) {
                log(line.text + "->" + result + "|\u5916\u8a9e");
                line.text = result;
                line.annotation += "|\u5916\u8a9e";
            }
        }
    }

    /**
     * A first pass sets each line's duration to the gap until the next line starts and its speed
     * to characters per second: 12 characters over 4000 ms give 3. A line qualifies when it is
     * active, longer than 2 characters and, for Japanese lyrics, Japanese itself. A second pass
     * treats a line as having a gap when its speed is under half the previous accepted speed,
     * under half the next qualifying speed, or under 0.66 of the average. It raises that line's
     * speed to the largest of the three and shortens its duration. The average is then rebuilt
     * from the unadjusted lines.
     */
    private void computeDurations() {
        int duration = 0;
        int duration2 = 0;
        int lineCount = 0;

        // Calculate duration, spl
        for (int i = 0; i < lines.size() - 1; ++i) {
            // Start-to-start difference, so any silence before the next line counts in this line's
            // duration.
            lines.get(i).duration = lines.get(i + 1).start - lines.get(i).start;

            // Active
            if (lines.get(i).getState() == 0 && !lines.get(i).getText().isEmpty()) {
                if ((locale != Locale.JAPANESE || lines.get(i).locale == Locale.JAPANESE) && lines.get(i).getText().length() > 2) {
                    duration += lines.get(i).getText().length();
                    duration2 += lines.get(i).duration;
                    ++lineCount;
                }

                // spl
                if (lines.get(i).duration > 0) {
                    lines.get(i).speed = (float) lines.get(i).getText().length() / lines.get(i).duration * 1000;
                }
            }
        }

        // Last line duration
        PhoneticLine lastLine = lines.get(lines.size() - 1);
        // Outside mode 3 the last line's duration is set at the end of this method from the
        // average speed instead.
        if (mode == 3) {
            lastLine.duration = lastLine.end - lastLine.start;

            // Active
            if (lastLine.getState() == 0 && !lastLine.getText().isEmpty()) {
                if ((locale != Locale.JAPANESE || lastLine.locale == Locale.JAPANESE) && lastLine.getText().length() > 2) {
                    duration += lastLine.getText().length();
                    duration2 += lastLine.duration;
                    ++lineCount;
                }

                // spl
                if (lastLine.duration > 0) {
                    lastLine.speed = (float) lastLine.getText().length() / lastLine.duration * 1000;
                }
            }

        }

        // duration holds the character total and duration2 the millisecond total.
        if (lineCount > 0 && duration2 > 0) {
            averageSpeed = (float) duration / duration2 * 1000;
            averageDuration = duration2 / lineCount;
        } else {
            // These defaults (2 chars/s, 5000 ms) apply when no line qualifies or the qualifying
            // lines have no total duration.
            averageSpeed = 2;
            averageDuration = 5000;
        }

        float lastSpeed = averageSpeed;
        float nextSpeed = averageSpeed;

        // Get next spl
        int nextIndex = lines.size();
        for (int i = 1; i < lines.size(); ++i) {
            if (lines.get(i).getState() == 0 && lines.get(i).getText().length() > 2 && (locale != Locale.JAPANESE || lines.get(i).locale == Locale.JAPANESE)) {
                nextSpeed = lines.get(i).speed;
                nextIndex = i;
                break;
            }
        }

        duration = 0;
        duration2 = 0;
        lineCount = 0;
        for (int i = 0; i < lines.size() - 1; ++i) {
            if (lines.get(i).getState() == 0) {
                // Get next spl
                if (nextIndex <= i) {
                    for (int j = i + 1; j < lines.size(); ++j) {
                        if (lines.get(j).getState() == 0 && lines.get(j).getText().length() > 2 && (locale != Locale.JAPANESE || lines.get(j).locale == Locale.JAPANESE)) {
                            nextSpeed = lines.get(j).speed;
                            nextIndex = j;
                            break;
                        }
                    }
                }

                boolean ok = true;
                // Worked case: average 4, last 5, next 6, and a 10-character line over 10000 ms
                // has speed 1, below 2.64. Its speed becomes 6 and its duration (int)(10 / 6 *
                // 1000) = 1666 ms.
                if (lines.get(i).speed < lastSpeed * 0.5F || lines.get(i).speed < nextSpeed * 0.5F || lines.get(i).speed < averageSpeed * 0.66F) {
                    ok = false;
                } else if ((locale != Locale.JAPANESE || lines.get(i).locale == Locale.JAPANESE) && lines.get(i).getText().length() > 2) {
                    // Only a qualifying line that passed the checks becomes the reference for the
                    // next line.
                    lastSpeed = lines.get(i).speed;
                }

                if (!ok) {
                    // Adjust its duration
                    lines.get(i).speed = Math.max(averageSpeed, Math.max(lastSpeed, nextSpeed));
                    lines.get(i).duration = (int) ((float) lines.get(i).getText().length() / lines.get(i).speed * 1000);
                } else if ((locale != Locale.JAPANESE || lines.get(i).locale == Locale.JAPANESE) && lines.get(i).getText().length() > 2) {
                    duration += lines.get(i).getText().length();
                    duration2 += lines.get(i).duration;
                    ++lineCount;
                }
            }
        }
        // In mode 3 the last line counts toward the new average when it qualifies by locale and
        // length.
        if (mode == 3) {
            if ((locale != Locale.JAPANESE || lastLine.locale == Locale.JAPANESE) && lastLine.getText().length() > 2) {
                duration += lastLine.getText().length();
                duration2 += lastLine.duration;
                ++lineCount;
            }
        }

        // If no line survived the checks, the average from the first pass stays.
        if (lineCount > 0) {
            averageSpeed = (float) duration / duration2 * 1000;
            averageDuration = duration2 / lineCount;
        }

        // Default duration for last line
        if (mode != 3 && lastLine.getText().length() > 0) {
            lastLine.duration = (int) ((float) lastLine.getText().length() / averageSpeed * 1000);
            lastLine.speed = averageSpeed;
            lastLine.end = lastLine.start + lastLine.duration;
        }
    }

    // Line Rules
    private void applyLineRules() {
        // Repeated parts
        applyRepeatMarks();

        // Interludes
        applyInterludeMarks();

        // English
        if (locale == Locale.ENGLISH) {
            joinEnglishLines();
        }

        // Repetitive Interjections
        applyInterjections();

        // Japanese
        if (locale == Locale.JAPANESE) {
            joinJapaneseLines();
            splitLongJapaneseLines();
        }
    }

    // Repeated parts
    private void applyRepeatMarks() {
        for (PhoneticLine line : lines) {
            if (PhoneticUtils.chorusSectionPattern.matcher(line.getOriginalText()).find()) {
                line.state = 2;
                log(line.text + "->|\u7e70\u8fd4");
                line.text = "";
                line.annotation += "|\u7e70\u8fd4";
            }
        }
    }

    // Interludes
    private void applyInterludeMarks() {
        // State 1 with empty text; on a line matching both patterns this state overwrites the 2
        // set by applyRepeatMarks.
        for (PhoneticLine line : lines) {
            if (PhoneticUtils.sectionLabelPattern.matcher(line.getOriginalText()).find()) {
                line.state = 1;
                log(line.text + "->|\u9593\u594f");
                line.text = "";
                line.annotation += "|\u9593\u594f";
            }
        }
    }

    // English
    private void joinEnglishLines() {
        Pattern endPattern = Pattern.compile("[.!?,:;]$");
        Pattern startPattern = Pattern.compile("^[A-Z]");

        int i = 0;
        while (i < lines.size() - 1) {// Can merge
            PhoneticLine line1 = lines.get(i);
            PhoneticLine line2 = lines.get(i + 1);

            if (line1.words.size() == 0 || line1.state != 0 || line2.state != 0 || line1.duration + line2.duration > 3500 || endPattern.matcher(line1.text).find() || startPattern.matcher(line2.text).find()) {
                ++i;
                continue;
            }

            // The space is added before the log call, which is why the log line shows it on both
            // sides.
            line1.text += " ";

            // Merge Text
            log(line1.text + "->" + line1.text + line2.text + "|\u82f1\u6587\u7d50\u5408");
            line1.text += line2.text;
            line2.text = "";

            // Make duration
            line1.duration += line2.duration;
            // The absorbed line stays in the list with empty text, zero speed and duration, and
            // start moved to its end, so line indices and timings stay consistent.
            line2.start = line2.end;
            line2.speed = 0;
            line2.duration = 0;
            line1.end = line2.end;

            line1.annotation += line2.annotation;

            line1.annotation += "|\u82f1\u6587\u7d50\u5408";
            line2.annotation += "|\u82f1\u6587\u7d50\u5408";

            line1.mergedWithNext = true;
            line2.mergedIntoPrevious = true;

            // Skipping both lines means a merged pair is never extended with a third line.
            i += 2;
        }
    }

    // Japanese
    private void joinJapaneseLines() {
        int i = 0;
        while (i < lines.size() - 1) {
            PhoneticLine line = lines.get(i);

            if (Pattern.compile("[ \u3000]").matcher(line.getOriginalText()).find()) {
                ++i;
                continue;
            }

            int byteLength = 0;
            try {
                // 1 = 1 byte, 2 = 2 bytes
                byteLength = line.getOriginalText().getBytes("MS932").length;
            } catch (UnsupportedEncodingException ex) {
                break;
            }

            if (byteLength != 31 && byteLength != 32) {
                ++i;
                continue;
            }

            PhoneticLine line2 = lines.get(i + 1);
            if (line2.getOriginalText().length() == 0 || line2.getOriginalText().length() > 2) {
                ++i;
                continue;
            }

            // String shift
            try {
                if (byteLength == 31 && line2.getOriginalText().substring(0, 1).getBytes("MS932").length == 1) {
                    ++i;
                    continue;
                }
            } catch (UnsupportedEncodingException ex) {
                break;
            }

            // Merge Text
            log(line.text + "->" + line.text + line2.text + "|\u884c\u6298\u7d50\u5408");
            line.text += line2.text;
            line2.text = "";

            // Make duration
            line.duration += line2.duration;
            line2.start = line2.end;
            line2.speed = 0;
            line2.duration = 0;
            line.end = line2.end;

            line.annotation += line2.annotation;

            line.annotation += "|\u884c\u6298\u7d50\u5408";
            line2.annotation += "|\u884c\u6298\u7d50\u5408";

            line.mergedWithNext = true;
            line2.mergedIntoPrevious = true;

            i += 2;
        }
    }

    // Split long Japanese lines
    private void splitLongJapaneseLines() {
        Pattern joinersPattern = Pattern.compile("[ ,.?!\u3000\u3001\u3002\uff0c\uff0e\uff1f\uff01]");
        String japaneseRegex = "\u3040-\u309f\u30a0-\u30ff\uff65-\uff9f\u3005\u3007\u303b\u3400-\u9fff\uf900-\ufaff";
        Pattern splitsPattern = Pattern.compile("(([" + japaneseRegex + "])(" + joinersPattern.pattern() + ")([" + japaneseRegex + "]))|(([^" + japaneseRegex + "])(" + joinersPattern.pattern() + ")([" + japaneseRegex + "]))|(([" + japaneseRegex + "])(" + joinersPattern.pattern() + ")([^" + japaneseRegex + "]))");

        for (int i = 0; i < lines.size(); ++i) {
            PhoneticLine line = lines.get(i);

            // 6 seconds and over
            if (line.duration < 6000 || line.locale != Locale.JAPANESE) {
                continue;
            }

            // Find split point
            String input = line.text;
            Matcher m = splitsPattern.matcher(input);

            int start = 0;
            int end = 0;
            int best = 4;
            int index = 0;
            int ruby = 0;
            while (m.find()) {
                ++index;
                // m.start() + 1 is the separator's index, because each match includes one
                // character on either side.
                int balance = Math.min(m.start() + 1, input.length() - (m.end() - 1));
                if (balance >= best) {
                    best = balance;
                    start = m.start() + 1;
                    end = m.end() - 1;
                    ruby = index;
                }
            }

            // No fit
            if (start == 0) {
                continue;
            }

            int splitWord = 0;

            // In mode 3 the split time comes from word timing when the separators counted in the
            // words equal the matches in the line. A separator at a word's start splits before
            // that word, one at its end splits before the next word, and one inside a word cancels
            // the split for that line.
            if (mode == 3) {
                int count = 0;
                int split = 0;

                for (int j = 0; j < line.words.size(); ++j) {
                    LyricWord word = line.words.get(j);
                    String text = word.text;

                    Matcher matcher2 = joinersPattern.matcher(text);
                    while (matcher2.find()) {
                        ++count;
                        if (count == ruby) {
                            if (matcher2.start() == 0) {
                                split = j;
                            } else if (matcher2.end() == text.length() && j + 1 < line.words.size()) {
                                split = j + 1;
                            } else {
                                split = -1;
                            }
                        }
                    }
                }

                if (count == index) {
                    // split 0, the first word or no hit, falls through to the estimated time
                    // below.
                    if (split > 0) {
                        splitWord = line.words.get(split).start;
                    } else if (split == -1) {
                        continue;
                    }
                }
            }

            if (splitWord == 0) {
                // A separator in the first half splits time in proportion to its position;
                // otherwise the midpoint is used. Example: start 1000, duration 8000, length 21,
                // start 5 gives 1000 + 8000 * 5 / 20 = 3000. At average speed 4 the cap of 1000 +
                // 5 * 250 = 2250 then applies.
                if (start < (line.text.length() - 1) / 2) {
                    splitWord = line.start + line.duration * start / (line.text.length() - 1);
                } else {
                    splitWord = line.start + line.duration / 2;
                }

                // First part longer than its text at average speed?
                if (splitWord > (int) (line.start + start * 1000 / averageSpeed)) {
                    splitWord = (int) (line.start + start * 1000 / averageSpeed);
                }
            }

            // The new part shares lineNumber with its source, so marks still map to the original
            // segment. It is inserted right after, and the loop's own increment then steps past
            // it, so each line splits at most once per run.
            PhoneticLine line2 = new PhoneticLine();
            line2.text = line.text.substring(end);
            line2.start = splitWord;
            line2.end = line.end;
            line.end = splitWord;
            line2.duration = line2.end - line2.start;
            line.duration = line2.start - line.start;

            log(line.text + "->" + line.text.substring(0, start) + "||" + line2.text + "|\u5206\u5272");
            line.text = line.text.substring(0, start);
            line.annotation += "|\u5206\u5272";
            line.split = true;
            line2.annotation = "|\u5206\u5272";
            line2.lineNumber = line.lineNumber;
            line2.locale = line.locale;
            lines.add(++i, line2);
        }
    }

    /**
     * Skipped entirely when the whole lyric text has only non-letter characters. stripRuby is
     * repeated on a line until a pass changes nothing, and each changing pass appends another tag.
     */
    private void applyRubyTransform() {
        // Exclude patterns
        if (PhoneticUtils.isNonLetterOnly(getText())) {
            return;
        }

        for (PhoneticLine line : lines) {
            String newString = PhoneticUtils.stripRuby(line.text);
            while (!newString.equals(line.text)) {
                log(line.text + "->" + newString + "|\u30eb\u30d3?");
                line.text = newString;
                line.annotation += "|\u30eb\u30d3?";
                newString = PhoneticUtils.stripRuby(line.text);
            }
        }
    }

    // (...)
    private void markNonLyricWords() {
        for (PhoneticLine line : lines) {
            boolean trimmed = false;

            String newString = PhoneticUtils.stripBrackets(line.text);
            while (!newString.equals(line.text)) {
                log(line.text + "->" + newString + "|()");
                line.text = newString;
                line.annotation += "|()";
                newString = PhoneticUtils.stripBrackets(line.text);
                trimmed = true;
            }

            if (line.state == 0 && !PhoneticUtils.hasLyricChars(line.text)) {
                log(line.text + "->|\u6b4c\u8a5e\u7121");
                line.text = "";
                if (trimmed) {
                    line.state = 4;
                } else {
                    line.state = 3;
                    if (line.annotation.length() == 0) {
                        line.annotation += "|\u6b4c\u8a5e\u7121";
                    }
                }
            }
        }
    }

    // Repeated interjections
    private void applyInterjections() {
        String lastText = "";

        for (PhoneticLine line : lines) {
            if (!line.text.equals(line.getOriginalText())) {
                continue;
            }

            String newString = PhoneticUtils.collapseInterjection(line.text);

            if (!newString.equals(line.text)) {
                if (newString.equals(lastText)) {
                    log(line.text + "->|\u9593\u6295\u8a5e\u9023\u7d9a");
                    line.text = "";
                    line.annotation += "|\u9593\u6295\u8a5e\u9023\u7d9a";
                } else {
                    log(line.text + "->|\u9593\u6295\u8a5e");
                    line.text = newString;
                    line.annotation += "|\u9593\u6295\u8a5e";
                }
            }

            lastText = line.text;
        }
    }

    /**
     * Empty body, so the log calls throughout only build their strings.
     */
    private void log(String warn) {

    }

    // Line
    static class PhoneticLine extends LyricSegment {
        String text;
        int state;
        int duration;
        int end;
        float speed;
        String annotation;
        Locale locale;
        boolean split;
        boolean mergedWithNext;
        boolean mergedIntoPrevious;
        int lineNumber;

        /**
         * Used for split-off parts; the caller sets text, times, lineNumber and locale afterwards.
         */
        PhoneticLine() {
            this.end = 0;
            this.annotation = "";
            this.state = 0;
            this.text = "";
            this.locale = PhoneticUtils.detectLocale(getOriginalText());
            this.split = false;
            this.mergedWithNext = false;
            this.mergedIntoPrevious = false;
            this.duration = 0;
            this.lineNumber = 0;
            this.speed = 0;
        }

        PhoneticLine(LyricSegment line, int lineNumber) {
            this.annotation = "";
            this.state = 0;
            this.start = line.start;
            // A new list, so later changes to this line's word list do not alter the segment's
            // list; the words themselves are shared.
            this.words = new ArrayList<>(line.words);

            // Extract words and timing
            if (line.words.size() > 0) {
                // The end comes from the last word's end, or from the start when there are no
                // words or that end is 0.
                this.end = this.words.get(this.words.size() - 1).end;

                if (this.end == 0) {
                    this.end = this.start;
                }
            } else {
                this.end = this.start;
            }

            this.text = getOriginalText();
            this.locale = PhoneticUtils.detectLocale(getOriginalText());

            this.split = false;
            this.mergedWithNext = false;
            this.mergedIntoPrevious = false;
            this.duration = 0;
            this.lineNumber = lineNumber;
            this.speed = 0;
        }

        String getText() {
            return text;
        }

        int getState() {
            return state;
        }

        int getDuration() {
            return duration;
        }

        boolean isSplit() {
            return split;
        }

        boolean isJoinedWithNext() {
            return mergedWithNext;
        }

        boolean isJoinedWithPrevious() {
            return mergedIntoPrevious;
        }
    }

    /**
     * Marks a span of one line and its replacement text. The order is descending line index, then
     * descending end, then ascending start: on one line, spans [0,3), [5,8) and [2,8) sort as
     * [2,8), [5,8), [0,3).
     */
    static class Replacement implements Comparable {
        private int lineIndex;
        private int start;
        private int end;
        private String text;
        private String replacement;
        boolean ruby;
        boolean user;
        boolean lineSpecific;

        Replacement(int lineIndex, int start, String text, String replacement, boolean ruby, boolean user, boolean lineSpecific) {
            this.lineIndex = lineIndex;
            this.start = start;
            // end is exclusive, derived from the matched text's length.
            this.end = start + text.length();
            this.text = text;
            this.replacement = replacement;
            this.ruby = ruby;
            this.user = user;
            this.lineSpecific = lineSpecific;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            if (this.lineIndex != ((Replacement) o).getLineIndex()) {
                return ((Replacement) o).getLineIndex() - this.lineIndex;
            } else if (this.end != ((Replacement) o).getEnd()) {
                return ((Replacement) o).getEnd() - this.end;
            } else {
                return this.start - ((Replacement) o).getStart();
            }
        }

        int getLineIndex() { return lineIndex; }

        int getStart() { return start; }

        int getEnd() {
            return end;
        }

        String getText() {
            return text;
        }

        String getReplacement() {
            return replacement;
        }

        /**
         * The ruby tag takes precedence over the user tag, so a ruby mark is never tagged as user.
         */
        String getSuffix() {
            return ruby ? "|\u30eb\u30d3" : (user ? "|\u8aad\u307fUser" : "|\u8aad\u307f");
        }

        boolean isUser() { return user; }

        boolean isLineSpecific() { return lineSpecific; }
    }

    static class PhoneticEntry {
        int line;
        int word;
        String text;
        String phonetic;

        PhoneticEntry(String text, String phonetic) {
            this.line = 0;
            this.word = 0;
            this.text = text;
            this.phonetic = phonetic;
        }

        PhoneticEntry(int line, int word, String text, String phonetic) {
            this.line = line;
            this.word = word;
            this.text = text;
            this.phonetic = phonetic;
        }

        int getLine() {
            return line;
        }

        int getWord() {
            return word;
        }

        String getText() {
            return text;
        }

        String getPhonetic() {
            return phonetic;
        }
    }

    /**
     * Same global and line-specific forms as PhoneticEntry, holding ruby text instead of a
     * reading.
     */
    static class RubyEntry {
        int line;
        int word;
        String text;
        String ruby;

        RubyEntry(String text, String ruby) {
            this.line = 0;
            this.word = 0;
            this.text = text;
            this.ruby = ruby;
        }

        RubyEntry(int line, int word, String text, String ruby) {
            this.line = line;
            this.word = word;
            this.text = text;
            this.ruby = ruby;
        }

        int getLine() {
            return line;
        }

        int getWord() {
            return word;
        }

        String getText() {
            return text;
        }

        String getRuby() {
            return ruby;
        }
    }
}
