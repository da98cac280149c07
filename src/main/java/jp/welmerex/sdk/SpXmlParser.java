/*
 * Turns XML read from a string, a reader or a byte stream in a named charset into a series of
 * callbacks that subclasses implement. Each public parse overload builds an Android pull parser
 * and hands it to the private event loop, which runs until the end of the document. That loop
 * keeps a stack of open tag names, so end-tag and text callbacks know which element they belong
 * to. Setup and parse failures become SpDataError with code 196610, and read failures become
 * SpDataError with code -1.
 */
package jp.welmerex.sdk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class SpXmlParser {
	public SpXmlParser() {
	}

	protected abstract boolean onStartTag(String tagname) throws SpDataError;

	protected abstract boolean onEndTag(String tagname) throws SpDataError;

	/**
	 * Receives the name of the innermost open element along with its text, which can include
	 * whitespace between tags.
	 */
	protected abstract boolean onText(String tagname, String text) throws SpDataError;

	public void parse(final String xml) throws SpDataError {
		parse(new StringReader(xml));
	}

	public void parse(final Reader reader) throws SpDataError {
		final XmlPullParser parser= Xml.newPullParser();
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new SpDataError("WelmeRex server returned invalid data.", e, 196610);
		}

		parse(parser);
	}

	public void parse(final InputStream packetSream, final String charsetName) throws SpDataError {
		final XmlPullParser parser= Xml.newPullParser();
		try {
			parser.setInput(packetSream, charsetName);
		} catch (XmlPullParserException e) {
			throw new SpDataError("WelmeRex server returned invalid data.", e, 196610);
		}

		parse(parser);
	}

	private void parse(final XmlPullParser parser) throws SpDataError {
		final Stack<String> tagstack= new Stack<String>();
		try {
			// Pull events other than start tag, end tag and text fall through the switch without
			// any callback.
			for (int e= parser.next(); e != XmlPullParser.END_DOCUMENT; e= parser.next()) {
				switch (e) {

				case XmlPullParser.START_TAG:
					// The name is pushed before the callback, so peek returns the tag that just
					// opened.
					tagstack.push(parser.getName());
					onStartTag(tagstack.peek());
					break;

				case XmlPullParser.END_TAG:
					// Popping pairs this end tag with the most recently opened element and hands
					// that stored name to the callback.
					onEndTag(tagstack.pop());
					break;

				case XmlPullParser.TEXT:
					onText(tagstack.peek(), parser.getText());
					break;

				}
			}
		} catch (XmlPullParserException e) {
			throw new SpDataError("WelmeRex server returned invalid data.", e, 196610);
		} catch (IOException e) {
			throw new SpDataError("IO error while processing data WelmeRex server returned", e, -1);
		}
	}
}
