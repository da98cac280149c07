/*
 * Recognises and rewrites lyric markup, mainly readings written in marks after kanji or Latin
 * words. The build helpers turn the open/close mark tables into regex strings once, at class load,
 * and these are compiled into shared static patterns. Static fields initialize in textual order,
 * so a table must come before any field built from it. No method keeps state. A whole lyric is
 * handled line by line after splitting on the literal backslash-n pair that LyricBase.getText
 * writes.
 */
package com.valvotia.sdk.android.presing;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Internal utilities for phonetic lyric detection and processing.
 */
class PhoneticUtils {

    /**
     * Each row holds the opening marks, then the closing marks, written for pasting inside a regex
     * character class, which is why [ and ] are escaped. Any opening mark of a row pairs with any
     * closing mark of that row, so "(" may close with "）".
     */
    static final String[][] PAIRED_MARKS = {
            {"(（", ")）"},
            {"<＜《", ">＞》"},
            {"{｛", "}｝"},
            {"\\[［【〔", "\\]］】〕"},
            {"=＝", "=＝"},
            {"-―‐−－", "-―‐−－"}
    };

    static final String[][] BRACKET_PAIRS = {
            {"(（", ")）"},
            {"<＜《", ">＞》"},
            {"{｛", "}｝"},
            {"\\[［【〔", "\\]］】〕"}
    };

    static final String IGNORED_CHARS = buildIgnoredChars();

    /**
     * Matches a kanji run followed by a marked kana reading, e.g. "漢字(かんじ)". Group 1 is the kanji.
     */
    static final String KANJI_KANA_REGEX = buildMarkedPattern(
            "[\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]+",
            "[\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f]+",
            PAIRED_MARKS);

    /**
     * Group 2 is the kana trailing the kanji, and \2 makes the reading end with that same kana.
     * "送り(おくり)" matches with base "送り"; the marked part is group 3.
     */
    static final String KANJI_KANA_GROUP_REGEX = buildMarkedPattern(
            "[\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]+([\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f]+)",
            "[\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f]+\\2",
            PAIRED_MARKS);

    /**
     * Matches Latin text, optionally with spaces, followed by a marked kana reading, e.g.
     * "Love(ラブ)".
     */
    static final String LATIN_KANA_REGEX = buildMarkedPattern(
            "[ \\u3000A-Za-zＡ-Ｚａ-ｚ]*[A-Za-zＡ-Ｚａ-ｚ]+",
            "[\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f]+",
            PAIRED_MARKS);

    static final String KANJI_LATIN_REGEX = buildMarkedPattern(
            "[\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]+",
            "[A-Za-zＡ-Ｚａ-ｚ]+",
            PAIRED_MARKS);

    /**
     * Matches text followed directly by the same text in brackets, e.g. "abc(abc)"; \1 is the
     * whole base.
     */
    static final String BRACKET_CONTENT_REGEX = buildMarkedPattern(
            ".+",
            "\\1",
            BRACKET_PAIRS);

    /**
     * Matches non-empty text, then a bracket whose contents hold at least one kanji, e.g. "a(字)".
     */
    static final String BRACKET_KANJI_REGEX = buildExclusionPattern(
            ".+?",
            "[\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]",
            BRACKET_PAIRS);

    /**
     * Works like BRACKET_KANJI_REGEX, but the bracket must hold a character that is neither kana
     * nor kanji, e.g. "x(ab)".
     */
    static final String BRACKET_NON_JA_REGEX = buildExclusionPattern(
            ".+?",
            "[^\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]",
            BRACKET_PAIRS);

    /**
     * Matches kanji-free text, found lazily, followed by a bracketed kana reading.
     */
    static final String NON_KANJI_KANA_REGEX = buildMarkedPattern(
            "[^\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]+?",
            "[\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f]+",
            BRACKET_PAIRS);

    static final String BRACKET_ALL_REGEX = buildBracketPattern(BRACKET_PAIRS);

    /**
     * Group 2 is a run of characters that are none of kana, kanji or the listed separators, so it
     * picks Latin words and digits out of mixed text. Group 3 consumes the following character,
     * which is why applyDictionary restarts at end(2) so that character can open the next match.
     */
    static final String WORD_BOUNDARY_REGEX = String.format(
            "(^|[%s]|[%s%s%s])([[^%s%s%s]&&[^%s]]+)([%s]|[%s%s%s]|$)",
            " ,.!?;\\:\\-_\"　，．；：－＿”、。…",
            "\\u3040-\\u309f",
            "\\u30a0-\\u30ff\\uff65-\\uff9f",
            "\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff",
            "\\u3040-\\u309f",
            "\\u30a0-\\u30ff\\uff65-\\uff9f",
            "\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff",
            " ,.!?;\\:\\-_\"　，．；：－＿”、。…",
            "\\u3040-\\u309f",
            "\\u30a0-\\u30ff\\uff65-\\uff9f",
            "\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff",
            " ,.!?;\\:\\-_\"　，．；：－＿”、。…");

    // Pre-compiled patterns
    static final Pattern KANJI_KANA_PATTERN = Pattern.compile(KANJI_KANA_REGEX);
    static final Pattern LATIN_KANA_PATTERN = Pattern.compile(LATIN_KANA_REGEX);
    static final Pattern KANJI_LATIN_PATTERN = Pattern.compile(KANJI_LATIN_REGEX);
    static final Pattern KANJI_KANA_GROUP_PATTERN = Pattern.compile(KANJI_KANA_GROUP_REGEX);
    static final Pattern BRACKET_CONTENT_PATTERN = Pattern.compile(BRACKET_CONTENT_REGEX);
    static final Pattern BRACKET_KANJI_PATTERN = Pattern.compile(BRACKET_KANJI_REGEX);
    static final Pattern BRACKET_NON_JA_PATTERN = Pattern.compile(BRACKET_NON_JA_REGEX);
    static final Pattern NON_KANJI_KANA_PATTERN = Pattern.compile(NON_KANJI_KANA_REGEX);
    /**
     * Matches only whole lines made of repeat words in ASCII, full-width or Japanese forms, with
     * optional chorus words, counts, "times", "twice", fade or end, and the allowed symbols and
     * digits. Case is ignored.
     */
    static final Pattern chorusSectionPattern = Pattern.compile(
            "^(((?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])|[\\u53700-9０-９x\\uff58\\u30fb\\u30fc]|(chorus|ｃｈｏｒｕｓ|(コーラス)|(ｺｰﾗｽ)))*(repeat|ｒｅｐｅａｔ|(繰り+返し+)|(くり(返|かえ)し))((?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])|[0-9０-９x\\uff58\\u30fb\\u30fc]|times|ｔｉｍｅｓ|twice|ｔｗｉｃｅ|(chorus|ｃｈｏｒｕｓ|(コーラス)|(ｺｰﾗｽ))|(((to|ｔｏ|until|ｕｎｔｉｌ|till|ｔｉｌｌ|and|ａｎｄ)\\s)?((fade(\\s?out)?)|(ｆａｄｅ(\\s?ｏｕｔ)?)|end|ｅｎｄ)))*)+$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches only whole lines built around a [序前間後終伴]奏 word or ♪/♬, optionally with a duration
     * such as "1:30" or "約1分30秒".
     */
    static final Pattern sectionLabelPattern = Pattern.compile(
            "^((?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])*(.*(solo|ｓｏｌｏ|ソロ))?(end|ｅｎｄ)?(?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])*(([序前間後終伴]奏)|♪|♬)(中|あり)?(?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])*(([0-9]*:[0-9][0-9])|(約?([0-9０-９]+分)?[0-9０-９]+(秒|s)?))*(.*(solo|ｓｏｌｏ|ソロ))?(end|ｅｎｄ)?(?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])*)+$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches four or more copies of a unit in a row. The lazy group takes the shortest unit, so
     * "hahahaha" gives "ha".
     */
    static final Pattern REPEAT_SEQUENCE_PATTERN = Pattern.compile("(.+?)\\1{3,}",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Order matters. stripRuby takes the first pattern that finds anything, so a
     * kanji-with-kana match anywhere in the line beats an earlier Latin one.
     */
    static final Pattern[] PHONETIC_PATTERNS = {
            KANJI_KANA_PATTERN, LATIN_KANA_PATTERN, KANJI_LATIN_PATTERN, KANJI_KANA_GROUP_PATTERN
    };
    static final Pattern BRACKET_ALL_PATTERN = Pattern.compile(BRACKET_ALL_REGEX);
    static final Pattern LETTER_PATTERN = Pattern.compile(
            "[A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]");
    /**
     * A token is a kanji run, a Latin run with apostrophes, or a digit run; kana and punctuation
     * never form one.
     */
    static final Pattern WORD_TOKEN_PATTERN = Pattern.compile(
            "([\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]+|[A-Za-zＡ-Ｚａ-ｚ'’]+|[0-9０-９]+)");
    static final Pattern WORD_BOUNDARY_PATTERN = Pattern.compile(WORD_BOUNDARY_REGEX);

    /**
     * Drops the base and both one-character marks of the first match, keeping the reading. For
     * "漢字(かんじ)です", end(1) is 2 and end() is 7, so substring(3, 6) leaves "かんじです". Only one span is
     * removed per call.
     */
    static String stripRuby(String line) {
        for (final Pattern pattern : PHONETIC_PATTERNS) {
            final Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return line.substring(0, matcher.start())
                        + line.substring(matcher.end(1) + 1, matcher.end() - 1)
                        + line.substring(matcher.end());
            }
        }
        return line;
    }

    static String stripBrackets(String line) {
        // Deletes only the first bracket pair and its contents: "a(b)c(d)" gives "ac(d)".
        final Matcher matcher = BRACKET_ALL_PATTERN.matcher(line);
        if (matcher.find()) {
            return line.substring(0, matcher.start()) + line.substring(matcher.end());
        }
        return line;
    }

    static String replaceTarget(String text, String source, String replacement) {
        // source is inserted as regex text, unquoted, and must not follow a kanji. Group 1 keeps
        // the preceding character, so "$1" restores it, and replaceFirst gives $ and \ in
        // replacement their special meaning.
        final String guardPattern = String.format("(^|[^%s])%s", "\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff", source);
        final String replacementTemplate = "$1" + replacement;
        Pattern p = Pattern.compile(guardPattern);
        Matcher m = p.matcher(text);
        // Each pass rewrites the first remaining hit and rescans the new text, so the loop ends
        // only when no hit is left.
        while (m.find()) {
            text = m.replaceFirst(replacementTemplate);
            m = p.matcher(text);
        }
        return text;
    }

    static String applyDictionary(String text, HashMap<String, String> dictionary) {
        final ArrayList<Integer> firstIndices = new ArrayList<>();
        final ArrayList<Integer> lastIndices = new ArrayList<>();
        // Collects each token's offsets in text; startLength maps positions in the searched suffix
        // back to text. For "hi there" the first token is [0,2); the search restarts on " there",
        // finds [1,6), and stores [3,8).
        Matcher m = WORD_BOUNDARY_PATTERN.matcher(text);
        int startLength = 0;
        while (m.find()) {
            firstIndices.add(m.start(2) + startLength);
            lastIndices.add(m.end(2) + startLength);
            startLength += m.end(2);
            m = WORD_BOUNDARY_PATTERN.matcher(text.substring(startLength));
        }

        String result = text;
        // phraseLength counts the tokens after the first, so the widest span is tried first,
        // leftmost first. A key includes the text between its tokens, is NFKC-folded, and is
        // lowercased in the default locale, so "Good Bye" is looked up as "good bye". With no
        // tokens, text returns unchanged.
        for (int phraseLength = firstIndices.size() - 1; phraseLength >= 0; --phraseLength) {
            for (int i = 0; i + phraseLength < firstIndices.size(); i++) {
                final String key = Normalizer.normalize(
                        text.substring(firstIndices.get(i), lastIndices.get(i + phraseLength)),
                        Normalizer.Form.NFKC).toLowerCase();
                if (dictionary.containsKey(key)) {
                    // The first hit, the longest phrase, is replaced and the result is rescanned
                    // recursively. A value that contains its own key would recurse without end.
                    result = text.substring(0, firstIndices.get(i))
                            + dictionary.get(key)
                            + text.substring(lastIndices.get(i + phraseLength));
                    return applyDictionary(result, dictionary);
                }
            }
        }
        return result;
    }

    static boolean isNonLetterOnly(String lyrics) {
        // The pattern is a literal backslash followed by n; the limit -1 keeps trailing empty
        // lines.
        final String[] lines = lyrics.split("\\\\n", -1);
        for (final String line : lines) {
            if (BRACKET_CONTENT_PATTERN.matcher(line).find()) {
                return true;
            }
        }
        for (final String line : lines) {
            if (BRACKET_KANJI_PATTERN.matcher(line).find()) {
                return true;
            }
        }
        // count totals the matches across all lines and carries into the next loop; the third
        // match returns true.
        int count = 0;
        for (final String line : lines) {
            final Matcher matcher = BRACKET_NON_JA_PATTERN.matcher(line);
            while (matcher.find()) {
                count++;
                if (count + 0 >= 3) {
                    return true;
                }
            }
        }
        // These matches add to the same total, so one earlier bracket plus two kana readings also
        // reaches 3. Falling through means fewer than three matches in all.
        int kanaCount = 0;
        for (final String line : lines) {
            final Matcher matcher = NON_KANJI_KANA_PATTERN.matcher(line);
            while (matcher.find()) {
                if (!KANJI_KANA_GROUP_PATTERN.matcher(matcher.group()).find()) {
                    kanaCount++;
                    if (kanaCount + count + 0 >= 3) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean hasLyricChars(String text) {
        return LETTER_PATTERN.matcher(text).find();
    }

    /**
     * Repeats until no unit occurs four times running once IGNORED_CHARS is removed, cutting each
     * run to three copies. For "la la la la la!" the stripped text is "lalalalala" with unit "la",
     * so the result is "lalala"; spaces and the final "!" inside the run are lost.
     */
    static String collapseInterjection(String input) {
        String text = input;
        boolean more = false;
        while (!more) {
            try {
                final String stripped = text.replaceAll(IGNORED_CHARS, "");
                final Matcher matcher = REPEAT_SEQUENCE_PATTERN.matcher(stripped);
                if (matcher.find()) {
                    // Rebuilds the run's span in the original text by allowing ignored characters
                    // after each character. Group 1 is the text before the run, group 2 the run
                    // and group 3 the rest.
                    String expr = "(^" + IGNORED_CHARS + "*";
                    for (int i = 0; i < matcher.end(); ++i) {
                        if (i == matcher.start()) {
                            expr += ")(";
                        }
                        // Characters are quoted, so a bracket left in the stripped text stays
                        // literal.
                        expr += Pattern.quote(stripped.substring(i, i + 1)) + IGNORED_CHARS + "*";
                    }
                    expr += ")(.*)";
                    final Matcher innerMatcher = Pattern.compile(expr).matcher(text);
                    if (innerMatcher.find()) {
                        text = innerMatcher.group(1)
                                + matcher.group(1) + matcher.group(1) + matcher.group(1)
                                + innerMatcher.group(3);
                    } else {
                        // Without a match, the whole text becomes three copies of the unit.
                        text = matcher.group(1) + matcher.group(1) + matcher.group(1);
                    }
                } else {
                    more = true;
                }
            } catch (PatternSyntaxException ex) {
                // A regex error discards any collapsing already done.
                return input;
            }
        }
        return text;
    }

    static Locale detectLocale(String text) {
        final Locale defaultLocale = Locale.ENGLISH;
        final Pattern japanesePattern = Pattern.compile("[\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff]");
        if (japanesePattern.matcher(text).find()) {
            return Locale.JAPANESE;
        }
        return defaultLocale;
    }

    static Matcher pairedSymbols(String text, int caretPos) {
        // The returned matcher sits on the first token ending after caretPos, so a token ending
        // exactly there is skipped. For "ab cd", caret 1 gives "ab" and caret 2 gives "cd".
        // Returns null when no token ends after the caret.
        final Matcher matcher = WORD_TOKEN_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.end() > caretPos) {
                return matcher;
            }
        }
        return null;
    }

    // --- Regex builder helpers ---

    private static String buildMarkedPattern(String base, String group, String[][] marks) {
        String result = "";
        result += "(";
        result += base;
        result += ")(";
        for (int i = 0; i < marks.length; ++i) {
            if (i > 0) {
                result += "|";
            }
            result += "[";
            result += marks[i][0];
            result += "]";
            result += group;
            result += "[";
            result += marks[i][1];
            result += "]";
        }
        result += ")";
        return result;
    }

    /**
     * Produces "((base)(...))", where each alternative is an opening mark, non-closing characters
     * of which at least one is in exclude, then a closing mark. With an empty exclude, the bracket
     * may hold anything but its closing marks.
     */
    private static String buildExclusionPattern(String base, String exclude, String[][] marks) {
        String result = "";
        result += "(";
        result += "(";
        result += base;
        result += ")(";
        for (int i = 0; i < marks.length; ++i) {
            if (i > 0) {
                result += "|";
            }
            result += "[";
            result += marks[i][0];
            result += "][^";
            result += marks[i][1];
            result += "]*";
            if (exclude.length() > 0) {
                result += "[";
                result += exclude;
                result += "&&[^";
                result += marks[i][1];
                result += "]]+[^";
                result += marks[i][1];
                result += "]*";
            }
            result += "[";
            result += marks[i][1];
            result += "]";
        }
        result += ")";
        result += ")";
        return result;
    }

    /**
     * Produces one "[open][^close]*[close]" alternative per row, with nothing required before the
     * bracket.
     */
    private static String buildBracketPattern(String[][] marks) {
        String result = "";
        result += "(";
        for (int i = 0; i < marks.length; ++i) {
            if (i > 0) {
                result += "|";
            }
            result += "[";
            result += marks[i][0];
            result += "][^";
            result += marks[i][1];
            result += "]*";
            result += "[";
            result += marks[i][1];
            result += "]";
        }
        result += ")";
        return result;
    }

    /**
     * Builds one character class of the symbols and marks outside the letter scripts. It is
     * intersected so that no BRACKET_PAIRS mark and no "ー" is ever ignored, and so both survive
     * stripping in collapseInterjection.
     */
    private static String buildIgnoredChars() {
        // The result must stay a single character class, because collapseInterjection appends "*"
        // to it to repeat single characters.
        String chars = "";
        chars += "[";
        chars += "[";
        chars += "[";
        chars += "(?:[^A-Za-zＡ-Ｚａ-ｚ\\u3040-\\u309f\\u30a0-\\u30ff\\uff65-\\uff9f\\u3005\\u3007\\u303b\\u3400-\\u9fff\\uf900-\\ufaff\\u3400-\\u4dff\\uac00-\\ud7af\\uffa0-\\uffdc\\u0400-\\u04ff\\u0600-\\u06ff\\u0750-\\u077f\\ufb50-\\ufdff\\ufe70-\\ufeff\\u0900-\\u097f\\u0590-\\u05ff\\u0370-\\u03ff\\u1f00-\\u1fff\\u0e00-\\u0e7f0-9０-９]|[\\u3099\\u309a\\u309b\\u309c\\u309c\\u309d\\u309e\\u309f\\u30a0\\u30fb\\u30fc\\u30fd\\u30fe\\u30ff\\uff65\\uff9e\\uff9f])";
        chars += "]";
        chars += "]";
        chars += "&&";
        chars += "[^";
        for (int i = 0; i < PhoneticUtils.BRACKET_PAIRS.length; ++i) {
            chars += PhoneticUtils.BRACKET_PAIRS[i][0];
            chars += PhoneticUtils.BRACKET_PAIRS[i][1];
        }
        chars += "ー";
        chars += "]";
        chars += "]";
        return chars;
    }
}
