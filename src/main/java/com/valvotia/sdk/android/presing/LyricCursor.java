/*
 * Keeps an editing selection inside one lyric line of PhoneticLyrics and moves it between lines
 * and between marked terms. There are two kinds of marked term: user readings found by
 * findMarkBefore and findMarkAt, and paired-symbol matches from PhoneticUtils.pairedSymbols. The
 * selection edges can be adjusted one character at a time. Registering or removing a reading
 * updates the dictionaries, reprocesses the lyrics, then speaks the line through the BaseTts and
 * reports it to the SpeakListener. getTarget renders the line with the selection bracketed into a
 * bitmap for an ImageView. loadLine, the term moves and updateSpeechText keep lineIndex, text, the
 * selection, phonetic and speechText consistent with each other.
 */
package com.valvotia.sdk.android.presing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import java.util.regex.Matcher;

/**
 * Keeps a selection [startIndex, endIndex) within one lyric line's own words (where the marks
 * are placed) for phonetic editing, together with the text to speak for that line. lineIndex is
 * a list index, not a line number.
 */
class LyricCursor implements IPhoneticRegister {
    private LyricsHolder lyrics;
    private PhoneticLyrics lyricsData;

    private int lineIndex;
    /**
     * Original text of the current line. startIndex and endIndex index into it, while speechText
     * comes from the processed text.
     */
    private String text = "";

    private int startIndex; // カーソルの開始位置
    private int endIndex; // カーソルの終了位置

    /**
     * The user reading registered for exactly the current selection, or empty and false when there
     * is none.
     */
    private String speechText = "";
    private String phonetic = "";
    private boolean phoneticLocated = false;
    
    /**
     * Set once a reading has been registered or removed through this cursor.
     */
    private boolean registered = false;
    private float targetTextSize = 18;

    private PreSing.SpeakListener listener = null;
    private BaseTts tts;

    public LyricCursor(LyricsHolder lyrics, int lineIndex, BaseTts tts, PreSing.SpeakListener listener) {
        this.lineIndex = 0;

        this.lyrics = lyrics;
        this.tts = tts;
        this.listener = listener;

        lyricsData = lyrics.getLyricsData();

        // The lineIndex argument goes to findLineIndex as a playback position; an out-of-range
        // result falls back to the first line.
        this.lineIndex = lyrics.findLineIndex(lineIndex);
        if (this.lineIndex < 0 || this.lineIndex >= lyricsData.getLineCount()) {
            this.lineIndex = 0;
        }
        loadLine(this.lineIndex);

        this.registered = false;
    }


    public int getLineIndex() {
        return lineIndex;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void getTarget(ImageView target) {
        // Nothing is drawn until the view has a size, because the bitmap takes its dimensions.
        if (target.getWidth() == 0 || target.getHeight() == 0) {
            return;
        }
        String line = text.substring(0, startIndex) + "[" + text.substring(startIndex, endIndex) + "]" + text.substring(endIndex);
        String nextText = "";
        if (lyricsData.getLine(lineIndex).isJoinedWithNext()) {
            nextText = "\n" + lyricsData.getLine(lineIndex + 1).getText();
        }
        String prevText = "";
        if (lyricsData.getLine(lineIndex).isJoinedWithPrevious()) {
            prevText = lyricsData.getLine(lineIndex - 1).getText() + "\n";
        }

        Spannable s = new SpannableString(prevText + line + nextText);
        // The red span covers the selection plus both brackets, hence endIndex + 2. For example,
        // "abcde" with start 1 and end 3 becomes "a[bc]de", and the span [1, 5) covers "[bc]".
        s.setSpan(new ForegroundColorSpan(Color.RED), prevText.length() + startIndex, prevText.length() + endIndex + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (prevText.length() > 0) {
            s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, prevText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (nextText.length() > 0) {
            s.setSpan(new ForegroundColorSpan(Color.GRAY), prevText.length() + line.length(), prevText.length() + line.length() + nextText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextPaint paint = new TextPaint();
        paint.setTextSize(targetTextSize * target.getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(Color.DKGRAY);

        Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // getFontMetrics(null) returns the line spacing. When a gray neighbour is shown it is
        // doubled and the leading added, and the canvas is shifted to centre that height
        // vertically.
        float y = paint.getFontMetrics(null);
        if (prevText.length() > 0 || nextText.length() > 0) {
            y += y + paint.getFontMetrics().leading;
        }
        canvas.translate(0, (canvas.getHeight() - y) / 2);
        StaticLayout staticLayout = new StaticLayout(s, paint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        staticLayout.draw(canvas);

        target.setImageBitmap(bitmap);
    }

    @Override
    public void setTargetTextSize(float targetTextSize) {
        this.targetTextSize = targetTextSize;
    }

    @Override
    public String getPhonetic() {
        return phonetic;
    }

    @Override
    public boolean isPhoneticLocated() {
        return phoneticLocated;
    }

    @Override
    public boolean prevLine() {
        // Skips lines whose processed text is empty; at the first line the cursor stays put and
        // false is returned.
        for (int i = lineIndex - 1; i >= 0; --i) {
            if (lyricsData.getLine(i).getText().length() > 0) {
                loadLine(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean nextLine() {
        // Skips lines whose processed text is empty; at the last line the cursor stays put and
        // false is returned.
        for (int i = lineIndex + 1; i < lyricsData.getLineCount(); ++i) {
            if (lyricsData.getLine(i).getText().length() > 0) {
                loadLine(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean prevTerm() {
        int prevLineIndex = lineIndex;
        String prevLineText = text;

        // Two candidates are compared. One is the user mark before the selection. The other is the
        // last paired-symbol match, found by scanning this line for matches ending before endIndex
        // and then earlier lines one at a time.
        PhoneticLyrics.Replacement prv = lyricsData.findMarkBefore(lineIndex, startIndex, endIndex);
        Matcher mrk = null;

        // 行を遡ってスキャンし、カーソルより前にある最後のマッチを探す。
        while (prevLineIndex >= 0) {
            Matcher matcher = PhoneticUtils.pairedSymbols(prevLineText, 0);
            while (matcher != null) {
                if (prevLineIndex < lineIndex || (prevLineIndex == lineIndex && matcher.end() < endIndex)) {
                    mrk = matcher;
                }
                matcher = PhoneticUtils.pairedSymbols(prevLineText, matcher.end());
            }
            if (mrk != null) {
                break;
            }
            prevLineIndex--;
            if (prevLineIndex >= 0) {
                prevLineText = lyricsData.getLine(prevLineIndex).getOriginalText();
            }
        }

        // どちらが前にあるかでカーソルをセットし直す。
        if (prv != null) {
            lineIndex = lyricsData.indexOfLine(prv.getLineIndex());
            text = lyricsData.getLine(lineIndex).getOriginalText();
            startIndex = prv.getStart();
            endIndex = prv.getEnd();
            if (prv.isUser()) {
                phonetic = prv.getReplacement();
                phoneticLocated = prv.isLineSpecific();
            }
        }
        // The comparison uses lineIndex and endIndex as just set from prv, so the symbol match
        // wins only when it lies after that mark. If neither candidate exists, the selection is
        // unchanged.
        if (mrk != null && (prv == null || prevLineIndex > lineIndex || (prevLineIndex == lineIndex && mrk.end() > endIndex))) {
            lineIndex = prevLineIndex;
            text = prevLineText;
            startIndex = mrk.start();
            endIndex = mrk.end();
            phonetic = "";
            phoneticLocated = false;
        }

        updateSpeechText();

        return mrk != null || prv != null;
    }

    @Override
    public boolean nextTerm() {
        int nextLineIndex = lineIndex;
        // The forward scan starts from the old selection end, captured before a mark moves the
        // cursor.
        int nextStartIndex = endIndex;
        String nextLineText = text;

        PhoneticLyrics.Replacement nxt = lyricsData.findMarkAt(lineIndex, startIndex - 1, endIndex);
        // A mark found here is applied at once; the symbol scan below may override it.
        if (nxt != null) {
            lineIndex = lyricsData.indexOfLine(nxt.getLineIndex());
            text = lyricsData.getLine(lineIndex).getOriginalText();
            startIndex = nxt.getStart();
            endIndex = nxt.getEnd();
            if (nxt.isUser()) {
                phonetic = nxt.getReplacement();
                phoneticLocated = nxt.isLineSpecific();
            }
        }

        // カーソル以降のテキストを順にスキャンし、最初のマッチを探す。
        Matcher matcher = null;
        while (nextLineIndex < lyricsData.getLineCount()) {
            matcher = PhoneticUtils.pairedSymbols(nextLineText, nextStartIndex);
            if (matcher != null) {
                break;
            }
            nextLineIndex++;
            if (nextLineIndex < lyricsData.getLineCount()) {
                nextLineText = lyricsData.getLine(nextLineIndex).getOriginalText();
                nextStartIndex = 0;
            }
        }

        // The symbol match replaces the mark only when it lies before it, either on an earlier
        // line or ending earlier on the same line.
        if (matcher != null && (nxt == null || nextLineIndex < lineIndex || (nextLineIndex == lineIndex && matcher.end() < endIndex))) {
            lineIndex = nextLineIndex;
            text = nextLineText;
            startIndex = matcher.start();
            endIndex = matcher.end();
            phonetic = "";
            phoneticLocated = false;
        }

        updateSpeechText();

        return matcher != null || nxt != null;
    }

    @Override
    public boolean backStart() {
        // Edge moves keep 0 <= startIndex < endIndex <= text.length(). Moving one edge past the
        // other drags that edge along, and every move reloads any reading for the exact new range.
        if (startIndex == 0) {
            return false;
        }
        startIndex--;
        updatePhonetic();
        return true;
    }

    @Override
    public boolean forwardStart() {
        if (startIndex >= text.length() - 1) {
            return false;
        }
        startIndex++;
        // Example: start 2 and end 3 become start 3 and end 4.
        if (endIndex <= startIndex) {
            endIndex = startIndex + 1;
        }
        updatePhonetic();
        return true;
    }

    @Override
    public boolean backEnd() {
        if (endIndex <= 1) {
            return false;
        }
        endIndex--;
        // Example: start 2 and end 3 become end 2 and start 1.
        if (endIndex <= startIndex) {
            startIndex = endIndex - 1;
        }
        updatePhonetic();
        return true;
    }

    @Override
    public boolean forwardEnd() {
        if (endIndex >= text.length()) {
            return false;
        }
        endIndex++;
        updatePhonetic();
        return true;
    }

    @Override
    public void registerPhonetic(String phonetic, boolean lineSpecific) {
        // An empty reading is ignored; removePhonetic clears a reading.
        if (phonetic.length() == 0) {
            return;
        }
        String target = text.substring(startIndex, endIndex);
        // A line-specific reading is stored per occurrence only when the term appears at least
        // twice in the whole lyrics. Otherwise it becomes a general entry for the term, even when
        // lineSpecific is true.
        if (lineSpecific && containsTwice(target, lyricsData.joinLines("\n"))) {
            // 見出し同型語句で用例によりそれぞれ異なる読みがふられたときの読み。
            int lineNumber = lyricsData.getLine(lineIndex).lineNumber + 1;
            int n = countOccurrences(target);
            lyricsData.addPhoneticAt(lineNumber, n, target, phonetic);
        } else {
            // 一般の登録
            lyricsData.addPhonetic(target, phonetic);
        }
        this.phonetic = phonetic;
        this.phoneticLocated = lineSpecific;
        this.registered = true;
        refreshAndSpeak();
    }

    @Override
    public void removePhonetic(boolean lineSpecific) {
        String target = text.substring(startIndex, endIndex);
        if (lineSpecific && containsTwice(target, lyricsData.joinLines("\n"))) {
            // 見出し同型語句で用例によりそれぞれ異なる読みがふられたときの読み。
            int lineNumber = lyricsData.getLine(lineIndex).lineNumber + 1;
            int n = countOccurrences(target);
            lyricsData.removePhoneticAt(lineNumber, n, target);
        } else {
            // 一般の登録
            lyricsData.removePhonetic(target);
        }
        this.phonetic = "";
        this.phoneticLocated = false;
        this.registered = true;
        refreshAndSpeak();
    }

    @Override
    public void testSpeech() {
        tts.speak(speechText);
        if (listener != null) {
            listener.onSpeak(speechText);
        }
    }

    /**
     * Returns the 1-based position of the selected occurrence among non-overlapping matches in
     * this line. For example, "abab" with target "ab" and startIndex 2 finds 0, counts 2, then
     * stops at 2.
     */
    private int countOccurrences(String target) {
        int n = 1;
        int pos = text.indexOf(target, 0);
        while (pos >= 0) {
            if (pos == startIndex) {
                break;
            }
            n++;
            pos = text.indexOf(target, pos + target.length());
        }
        return n;
    }

    private void refreshAndSpeak() {
        // 全体更新すると、このクラスが保持するlineIndexがずれてしまうので行番号から引き直す。
        int lineNumber = lyricsData.getLine(lineIndex).lineNumber;
        lyricsData.reprocess();
        lineIndex = lyricsData.indexOfLine(lineNumber);
        // speechText is rebuilt from the reprocessed lines so the spoken text reflects the change.
        updateSpeechText();
        tts.speak(speechText);
        if (listener != null) {
            listener.onSpeak(speechText);
        }
    }

    private void updatePhonetic() {
        // Replacement.getLineIndex is compared with lineNumber here and converted with indexOfLine
        // elsewhere, so it holds a line number. The reading is taken only from a mark that spans
        // exactly the selection on this line.
        int ln = lyricsData.getLine(lineIndex).lineNumber;
        PhoneticLyrics.Replacement mrk = lyricsData.findMarkAt(lineIndex, startIndex, endIndex);
        if (mrk == null || mrk.getLineIndex() != ln || mrk.getStart() != startIndex || mrk.getEnd() != endIndex) {
            phonetic = "";
            phoneticLocated = false;
        } else if (mrk.isUser()) {
            phonetic = mrk.getReplacement();
            phoneticLocated = mrk.isLineSpecific();
        }
    }

    /**
     * Selects the first character, or nothing on an empty line. It then moves to a mark at the
     * line start if the mark belongs to this line. Finally it moves to the first paired-symbol
     * match when no mark was found, the mark lies on a later line, or the match starts before the
     * selection.
     */
    private void loadLine(int lineIndex) {
        this.lineIndex = lineIndex;
        text = lyricsData.getLine(this.lineIndex).getOriginalText();
        updateSpeechText();
        startIndex = 0;
        if (text.length() > 0) {
            endIndex = 1;
        } else {
            endIndex = 0;
        }
        phonetic = "";
        phoneticLocated = false;
        PhoneticLyrics.Replacement mrk = lyricsData.findMarkAt(this.lineIndex, 0, 1);
        if (mrk != null && lyricsData.indexOfLine(mrk.getLineIndex()) == this.lineIndex) {
            startIndex = mrk.getStart();
            endIndex = startIndex + mrk.getText().length();
            if (mrk.isUser()) {
                phonetic = mrk.getReplacement();
                phoneticLocated = mrk.isLineSpecific();
            }
        }
        Matcher matcher = PhoneticUtils.pairedSymbols(text, 0);
        if (matcher != null) {
            if (mrk == null || lyricsData.indexOfLine(mrk.getLineIndex()) > this.lineIndex || matcher.start() < startIndex) {
                startIndex = matcher.start();
                endIndex = matcher.end();
                phonetic = "";
                phoneticLocated = false;
            }
        }
    }

    private void updateSpeechText() {
        // A line joined with the next speaks both processed texts separated by a space. A line
        // joined only with the previous one speaks that previous line's text.
        if (lyricsData.getLine(lineIndex).isJoinedWithNext()) {
            speechText = lyricsData.getLine(lineIndex).text + " " + lyricsData.getLine(lineIndex + 1).text;
        } else if (lyricsData.getLine(lineIndex).isJoinedWithPrevious()) {
            speechText = lyricsData.getLine(lineIndex - 1).text;
        } else {
            speechText = lyricsData.getLine(lineIndex).text;
        }
    }

    /**
     * Counts non-overlapping occurrences: "ab" in "abxab" is true, but "aa" in "aaa" is false
     * because the second search starts after the first match.
     */
    private boolean containsTwice(String target, String text) {
        int first = text.indexOf(target);
        if (first < 0) {
            return false;
        }
        int second = text.indexOf(target, first + target.length());
        if (second < 0) {
            return false;
        }
        return true;
    }
}
