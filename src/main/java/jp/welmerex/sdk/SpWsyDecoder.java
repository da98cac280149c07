/*
 * Decodes word-synchronized lyrics from UTF-8 XML bytes into an SpWsyLyrics holding line strings,
 * each line's start time and per-word tokens. decode rejects empty input, runs a fresh Parser and
 * maps parsing failures to SpDataError. Parser walks pull-parser events with a stack of open tags,
 * so each text is handled under its innermost tag. Count tags allocate arrays, and later line and
 * word tags fill them by advancing counters.
 */
package jp.welmerex.sdk;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 単語同期歌詞データの歌詞情報を取得します。
 * 
 */

final class SpWsyDecoder {

	private SpWsyDecoder() {

	}

	/**
	 * XML syntax errors and RuntimeExceptions become the invalid-data error; the latter include
	 * counts rejected by checkedCount and index or null errors from elements in an unexpected
	 * order. I/O failures get their own message and code.
	 */
	public static SpWsyLyrics decode(byte[] encode) throws SpDataError {
		if (encode == null || encode.length < 1) {
			throw new SpDataError("Empty lyrics data.", 196611);
		}
		Parser parser = new Parser();
		try {
			parser.parse(encode);
		} catch (XmlPullParserException e) {
			throw new SpDataError("Invalid lyrics data.", 196611);
		} catch (IOException e) {
			throw new SpDataError("IO error while processing lyrics data.", -1);
		} catch (RuntimeException e) {
			throw new SpDataError("Invalid lyrics data.", 196611);
		}

		SpWsyLyrics lyrics = new SpWsyLyrics();
		lyrics.lines = parser.lines;
		lyrics.times = parser.times;
		lyrics.tokens = parser.tokens;
		return lyrics;
	}

	private static class Parser {

		static final String	CHARSET_NAME	= "UTF-8";
		static final String	WSY				= "wsy";
		static final String	LINENUM			= "linenum";
		static final String	LINE			= "line";
		static final String	LINESTRING		= "linestring";
		static final String	CHANUM			= "chanum";
		static final String	WORDNUM			= "wordnum";
		static final String	WORD			= "word";
		static final String	STARTTIME		= "starttime";
		static final String	ENDTIME			= "endtime";
		static final String	WORDSTRING		= "wordstring";

		/**
		 * Indexes of the current line and of the current word within it; -1 means none is open
		 * yet, so the first line or word tag moves the index to 0.
		 */
		int					line_counter	= -1;
		int					word_counter	= -1;

		/* 入力データ長に基づく確保可能な要素数の残り */
		int					remaining		= 0;

		/* 結果データ */
		String[]			lines;
		int[]				times;
		SpWsyLyrics.Token[][]	tokens;
		

		void parse(byte[] encode) throws XmlPullParserException, IOException {

			remaining = encode.length;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(encode), Parser.CHARSET_NAME));
			Stack<String> stack = new Stack<String>();

			int eventType;
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String startTag;
					stack.push((startTag = parser.getName()));
					onStartTag(startTag);
					break;
				case XmlPullParser.TEXT:
					// Text before any start tag would peek an empty stack, and decode reports the
					// resulting exception as invalid data.
					onText(stack.peek(), parser.getText());
					break;
				case XmlPullParser.END_TAG:
					stack.pop();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Each declared count has to fit within the input bytes not yet claimed by earlier counts,
		 * which bounds total allocation by the input size. For a 200-byte input, linenum 10 leaves
		 * 190 and a wordnum of 5 leaves 185, while a linenum of 500 is rejected. Non-numeric text
		 * counts as 0.
		 */
		private int checkedCount(String text) {
			int count = SpUtils.intValue(text, 0);
			if (count < 0 || count > remaining) {
				throw new IllegalArgumentException("Invalid element count.");
			}
			remaining -= count;
			return count;
		}

		/**
		 * A line tag advances line_counter into the arrays sized by linenum, so linenum must come
		 * before any line. A word tag likewise needs its line's wordnum to have been read first.
		 */
		private void onStartTag(String tag) {
			if (Parser.LINE.equals(tag)) {
				lines[++line_counter] = "";
			} else if (Parser.WORD.equals(tag)) {
				SpWsyLyrics.Token token = new SpWsyLyrics.Token();
				token.token = "";
				tokens[line_counter][++word_counter] = token;
			}
		}

		private void onText(String tag, String text) {

			if (Parser.LINENUM.equals(tag)) {
				int linenum = checkedCount(text);
				lines = new String[linenum];
				times = new int[linenum];
				tokens = new SpWsyLyrics.Token[linenum][];
			} else if (Parser.LINESTRING.equals(tag)) {
				lines[line_counter] = text;
			} else if (Parser.WORDNUM.equals(tag)) {
				int wordnum = checkedCount(text);
				tokens[line_counter] = new SpWsyLyrics.Token[wordnum];
				// Resets the word index so the next word tag of this line lands at 0.
				word_counter = -1;
			} else if (Parser.STARTTIME.equals(tag)) {
				int time = SpUtils.intValue(text, 0);
				tokens[line_counter][word_counter].start = time;
				// The first word's start time also serves as the line's start time.
				if (word_counter == 0)
					times[line_counter] = time;
			} else if (Parser.ENDTIME.equals(tag)) {
				int time = SpUtils.intValue(text, 0);
				tokens[line_counter][word_counter].end = time;
			} else if (Parser.WORDSTRING.equals(tag)) {
				tokens[line_counter][word_counter].token = text;
			}
		}
	}
}
