/*
 * Wraps a PhoneticLyrics built from a JSON document and the phonetic dictionaries, and answers
 * time-based queries about its lines. getTextAt and getTextBefore share a cursor that counts the
 * lines already passed, so each line's text is reported once as playback time grows. Mode 1 makes
 * every text query return nothing. Most methods return neutral values before load succeeds or
 * after clear.
 */
package com.valvotia.sdk.android.presing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 歌詞を保持するオブジェクト。
 */
class LyricsHolder {
    private PhoneticLyrics lyricsData;
    /**
     * Count of lines whose start time lay before the last queried time.
     */
    private int cursor = 0;

    boolean load(String lyricKey, @NonNull JSONObject doc, JSONObject userPhoneticJp, JSONObject userPhoneticEn,
                 JSONObject foreignPhonetic, JSONArray internalPhonetics, JSONArray internalPhoneticsEn) {
        // 歌詞を構築する。
        JSONObject defaultLyric = doc.optJSONObject("lyricsData");
        JSONObject defaultRuby = doc.optJSONObject("rubyData");
        JSONObject defaultPhonetic = doc.optJSONObject("phoneticData");
        // The lyricsData object is required; ruby and phonetic data may be absent.
        if (defaultLyric == null) {
            return false;
        }
        lyricsData = new PhoneticLyrics(lyricKey, defaultLyric, defaultRuby, defaultPhonetic,
                userPhoneticJp, userPhoneticEn, foreignPhonetic, internalPhonetics, internalPhoneticsEn);
        cursor = 0;
        // True only when at least one line was built.
        return lyricsData.getLineCount() > 0;
    }

    void update(@Nullable JSONObject userPhonetics, @Nullable JSONObject foreignPhonetics,
                @Nullable JSONArray internalPhonetics) {
        if (lyricsData != null) {
            lyricsData.updateDictionaries(userPhonetics, foreignPhonetics, internalPhonetics);
        }
    }

    void clear() {
        lyricsData = null;
    }

    /**
     * 元データに読み上げるべきなんらかのテキストがあるかどうか。
     * モードが1の場合は、この時点でfalseを返す。
     *
     * @return 読み上げるテキストがあればtrue
     */
    boolean hasText() {
        if (lyricsData == null) {
            return false;
        }

        // モード1ではfalseを返す。
        if (lyricsData.getMode() == 1) {
            return false;
        }

        for (int i = 0; i < lyricsData.getLineCount(); ++i) {
            if (lyricsData.getLine(i).getText().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 発話位置に該当する元データの行番号を返す。
     *
     * @param preSingOffset 発話位置。
     * @return 見つかった行番号
     */
    int findLineIndex(int preSingOffset) {
        // Requires loaded lyrics. It picks the line with text whose start is nearest the offset,
        // and a tie goes to the earlier line. Example with text lines starting at 1000, 3000 and
        // 6000: offset 3500 gives distances 500 back and 2500 ahead, so index 1; offset 5000 gives
        // 2000 back and 1000 ahead, so index 2.
        int best = 0;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < lyricsData.getLineCount(); ++i) {
            if (lyricsData.getLine(i).getText().length() > 0) {
                int v = lyricsData.getLine(i).getStartTime() - preSingOffset;
                if (v >= 0) {
                    // 直前の行と次の行までの距離のうち、短いほうを採用する。
                    if (v < distance) {
                        best = i;
                    }
                    break;
                }
                distance = -v;
                best = i;
            }
        }

        return best;
    }

    String getTextAt(int msec) {
        if (lyricsData == null) {
            return "";
        }
        String text = "";
        int i = 0;

        if (lyricsData.getMode() != 1) {
            while (lyricsData != null && i < lyricsData.getLineCount() && lyricsData.getLine(i).getStartTime() < msec) {
                text = lyricsData.getLine(i).getText();
                i++;
            }
            if (i == cursor) {
                text = "";
            } else {
                cursor = i;
            }
        }
        return text;
    }

    /**
     * Joins the texts of all non-empty lines starting before msec, each followed by a space. It
     * leaves the cursor past them so getTextAt does not repeat them. In mode 1 the cursor is reset
     * to 0.
     */
    String getTextBefore(int msec) {
        if (lyricsData == null) {
            return "";
        }
        String text = "";
        cursor = 0;

        if (lyricsData.getMode() != 1) {
            while (lyricsData != null && cursor < lyricsData.getLineCount() && lyricsData.getLine(cursor).getStartTime() < msec) {
                if (lyricsData.getLine(cursor).getText().length() > 0) {
                    text += lyricsData.getLine(cursor).getText();
                    text += " ";
                }
                cursor++;
            }
        }
        return text;
    }

    String getId() {
        if (lyricsData == null) {
            return "";
        }
        return lyricsData.getId();
    }

    /**
     * Japanese is the default when nothing is loaded.
     */
    Locale getLocale() {
        if (lyricsData == null) {
            return Locale.JAPANESE;
        }
        return lyricsData.getLocale();
    }

    PhoneticLyrics getLyricsData() {
        return lyricsData;
    }

    /**
     * True when no line with text starts at or after msec, including when nothing is loaded.
     */
    boolean isFinishedAt(int msec) {
        if (lyricsData != null) {
            for (int i = lyricsData.getLineCount() - 1; i >= 0; --i) {
                if (lyricsData.getLine(i).getStartTime() >= msec) {
                    if (lyricsData.getLine(i).getText().length() > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
