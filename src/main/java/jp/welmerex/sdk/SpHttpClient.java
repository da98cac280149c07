/*
 * Performs one blocking HTTP request and returns the whole response body as a string. execute
 * encodes the bundle as form data, appends it to the URL for GET or writes it as the body for
 * POST, and reads the reply only when the status is 200; each kind of failure becomes an
 * SpNetworkError with its own code. The connection, reader and writer live in instance fields so
 * that cancel, from another thread, can disconnect a running request and the finally block can
 * release everything. Because these fields and a shared StringBuilder hold per-request state,
 * overlapping execute calls on one instance would mix them.
 */
package jp.welmerex.sdk;

import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

//*********************************************************************************************************************
//
// HTTP client.
//
//*********************************************************************************************************************
class SpHttpClient {

	/**
	 * Fixed settings: both timeouts are 20000 ms, that is 20 seconds, and text is encoded and
	 * decoded as UTF-8.
	 */
	private static class Config {
		final boolean useCacheIsEnabled = false;
		final boolean defaultUseCacheIsEnabled = false;
		final int connectTimeout = 20000;
		final int readTimeout = 20000;
		final String encode = "UTF-8";
		final int bufSize = 8192;
	}
	
	/**
	 * Progress markers that cleanUp switches on.
	 */
	private static final int IDLE		= 0;
	private static final int CONNECTING	= 1;
	private static final int OUTPUTTING	= 2;
	private static final int RETRIEVING	= 3;
	private static final int DISCONNECTING	= 4;

	private static final Config sConfig = new Config();

	/**
	 * Reused by both append methods; each clears it first, so a returned string must be taken
	 * before the next call.
	 */
	private final StringBuilder mAppender = new StringBuilder();
	
	private volatile HttpURLConnection mConn;
	private BufferedWriter mWriter;
	private BufferedReader mReader;
	private int mStatus = IDLE;

	public SpHttpClient() {
		;
	}
	
	/**
	 * Returns an empty string instead of throwing if the charset is rejected.
	 */
	private static synchronized String encode(String str) {
		String result = "";
		try {
			result = URLEncoder.encode(str, sConfig.encode);
		} catch (UnsupportedEncodingException e) {
			;
		}
		return result;
	}
	
	/**
	 * Joins string values as key=value pairs separated by &, both sides URL-encoded; e.g. q="a b"
	 * and lang="ja" give q=a+b&lang=ja in the bundle's key order. Keys whose value is null or not
	 * a String read as null and are skipped.
	 */
	private String append(Bundle params) {
		mAppender.setLength(0);
		boolean isFirst = true;
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = params.getString(key);
			if (value == null) {
				continue;
			}
			if (isFirst) {
				isFirst = false;
			} else {
				mAppender.append("&");
			}
			mAppender.append(encode(key));
			mAppender.append("=");
			mAppender.append(encode(value));
		}
		return mAppender.toString();
	}
	
	private String append(String... args) {
		mAppender.setLength(0);
		for (String arg : args) {
			mAppender.append(arg);
		}
		return mAppender.toString();
	}
	
	private static void checkMethod(SpHttpMethod method) {
		if (method == null) {
			throw new IllegalArgumentException("HTTP method must be specified");
		}
	}
	
	private static void checkUrl(String url) {
		if (SpUtils.isEmptyString(url)) {
			throw new IllegalArgumentException("URL must be specified");
		}
	}
	
	
	private static void disableConnectionReuseIfNecessary() {
		// Build.VERSION.SDK is a string, so it is parsed; on API level 7 or lower keep-alive is
		// turned off through a system property, which affects every HTTP connection in the
		// process.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	public String execute(SpHttpMethod method, String url, Bundle params) throws SpNetworkError {
		checkMethod(method);
		checkUrl(url);
		try {
			String data;
			// A null or empty bundle yields empty data, so a GET goes to the bare URL.
			if ((params != null) && (params.size() > 0)) {
				data = append(params);
			} else {
				data = "";
			}
			String urlString;
			// POST keeps the URL as given and sends data in the body; GET with data gets "?" plus
			// the query, so URL u and data q=x become u?q=x. data is already a String here, so
			// reusing mAppender is harmless.
			if (method.doOutput() || SpUtils.isEmptyString(data)) {
				urlString = url;
			} else {
				urlString = append(url, "?", data);
			}
			mStatus = CONNECTING;
			mConn = (HttpURLConnection)(new URL(urlString)).openConnection();
			mConn.setRequestMethod(method.getMethod());
			mConn.setDoInput(true);
			mConn.setConnectTimeout(sConfig.connectTimeout);
			mConn.setReadTimeout(sConfig.readTimeout);
			if (method.doOutput()) {
				mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				mConn.setDoOutput(true);
				mConn.setUseCaches(sConfig.useCacheIsEnabled);
				mConn.setDefaultUseCaches(sConfig.defaultUseCacheIsEnabled);
				// A chunk length of 0 selects the default size, so the body is streamed in chunks
				// without a Content-Length header.
				mConn.setChunkedStreamingMode(0);
			}
			disableConnectionReuseIfNecessary();
			if (method.doOutput()) {
				mStatus = OUTPUTTING;
				mWriter = new BufferedWriter(new OutputStreamWriter(mConn.getOutputStream(), sConfig.encode));
				mWriter.write(data);
				mWriter.flush();
			}
			mStatus = RETRIEVING;
			// Sends the request if needed and blocks until the status line arrives; any code other
			// than 200, other 2xx codes included, becomes an error.
			int status = mConn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				String message = "Response is not HTTP_OK: " + status;
				throw new SpNetworkError(message, 65539);
			}
			mReader = new BufferedReader(new InputStreamReader(mConn.getInputStream(), sConfig.encode));
			StringBuilder str = new StringBuilder();
			String line;
			// readLine drops line terminators, so a multi-line body comes back joined with no
			// newlines.
			while ((line = mReader.readLine()) != null) {
				str.append(line);
			}
			return str.toString();
		} catch (SpNetworkError e) {
			// Keep the error code set above instead of wrapping it again
			throw e;
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so this clause must precede the
			// IOException one to keep its own code.
			String message = e.getMessage();
			throw new SpNetworkError(message, e, 65538);
		} catch (IOException e) {
			String message = e.getMessage();
			throw new SpNetworkError(message, e, 65537);
		} catch (Exception e) {
			String message = e.getMessage();
			throw new SpNetworkError(message, e, SpError.UNKNOWN);
		} finally {
			// DISCONNECTING makes cleanUp fall through every case, closing the reader, writer and
			// connection in that order and skipping any that is still null.
			mStatus = DISCONNECTING;
			cleanUp();
		}
	}

	/**
	 * Disconnects the current connection, if any, so a blocked execute fails. The cleanUp that
	 * execute runs in its finally block releases the remaining resources.
	 */
	public void cancel() {
		// Read once into a local so the null check and disconnect see the same connection even if
		// cleanUp clears mConn in between.
		HttpURLConnection conn = mConn;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private void cleanUp() {
		// Cases have no break, so a later status releases its own resource and then every earlier
		// one.
		switch (mStatus) {
		case DISCONNECTING:
		case RETRIEVING:
			if (mReader != null) {
				try {
					mReader.close();
				} catch (IOException e) {
					;
				}
				mReader = null;
			}
		case OUTPUTTING:
			if (mWriter != null) {
				try {
					mWriter.close();
				} catch (IOException e) {
					;
				}
				mWriter = null;
			}
		case CONNECTING:
			if (mConn != null) {
				mConn.disconnect();
			}
			mConn = null;
		case IDLE:
			;
		}
		// Returns the client to IDLE so the next execute starts from the beginning.
		mStatus = IDLE;
	}
	
}
