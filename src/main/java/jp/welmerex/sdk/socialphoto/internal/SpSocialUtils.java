/*
 * Static string helpers: joining with optional quoting, percent-encoding, URL decoding with a
 * default charset, sorting a copy of a collection, and reading a stream fully into a string.
 */
package jp.welmerex.sdk.socialphoto.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Internal utility methods
 */
public final class SpSocialUtils {
	private static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

	private SpSocialUtils() {
	}

    /**
     * Puts glue only between pieces, and an empty list gives "". With quoting, each piece is
     * wrapped in single quotes with no escaping, so "," and [a, b] give "'a','b'".
     */
    public static String join(String glue, List<String> pieces, boolean doesEachPieceneedsQuoteChars) {
        String[] array = pieces.toArray(new String[pieces.size()]);
        if(doesEachPieceneedsQuoteChars){
            StringBuffer out = new StringBuffer();
            for(int i = 0, len = array.length; i < len; i++) {
                if(i != 0) { out.append(glue); }
                out.append("'" + array[i] + "'");
            }
            return out.toString();
        } else {
            StringBuffer out = new StringBuffer();
            for(int i = 0, len = array.length; i < len; i++) {
                if(i != 0) { out.append(glue); }
                out.append(array[i]);
            }
            return out.toString();
        }
    }
	
    public static String getEscapedUrlString(String encodedEntityString) {
		String encoded = null;
		try {
            // URLEncoder produces form encoding, and the loop rewrites it: '*' becomes %2A, '+'
            // becomes %20 and %7E becomes '~'. For example, "a b*~" encodes to "a+b*%7E" and is
            // returned as "a%20b%2A~".
            encoded = URLEncoder.encode(encodedEntityString, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        StringBuffer buf = new StringBuffer(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char focus = encoded.charAt(i);
            if (focus == '*') {
                buf.append("%2A");
            } else if (focus == '+') {
                buf.append("%20");
            } else if (focus == '%' && (i + 1) < encoded.length()
                       && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
                // URLEncoder always writes two hex digits after '%', so charAt(i + 2) is in range.
                // Adding 2 to i skips the "7E".
                buf.append('~');
                i += 2;
            } else {
                buf.append(focus);
            }
        }
        return buf.toString();
	}
	
    public static String getDecodeUrlString(String encodedEntityString, String charset) {
    	if(charset == null) {
    		charset = DEFAULT_CONTENT_CHARSET;
    	}
    	try {
			// '+' decodes to a space. A charset the platform does not support surfaces as
			// IllegalArgumentException.
			return URLDecoder.decode(encodedEntityString, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        // Sorts a new list in natural order and leaves the argument unchanged. The sort is stable.
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list);
        return list;
    }

    public static String inputStreamToString(final InputStream in) {
    	StringBuilder builder = null;
    	BufferedReader reader = null;
    	try {
    		builder = new StringBuilder();
    		// Uses the platform default charset. readLine strips line terminators and the lines
    		// are joined with nothing between them, so "a\nb" becomes "ab".
    		reader = new BufferedReader(new InputStreamReader(in));
    		String line;
    		while ((line = reader.readLine()) != null) {
    			builder.append(line);
    		}
    	} catch (IOException e) {
    		// On error, whatever was read so far is returned. Both the stream and the reader are
    		// closed in finally.
    		System.err.println(e.getMessage());
    	} finally {
    		if (in != null) {
    			try {
    				in.close();
    			} catch (IOException e) {
    				System.err.println(e.getMessage());
    			}
    		}
    		if (reader != null) {
    			try {
    				reader.close();
    			} catch (IOException e) {
    				System.err.println(e.getMessage());
    			}
    		}
    	}
    	return (builder != null ? builder.toString() : null);
    }


}
