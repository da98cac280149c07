/*
 * The callback's onPreExecute runs before the request. The background step opens an
 * HttpURLConnection configured from the entry, sends any body and reads the whole reply as UTF-8.
 * The result, or a cancellation, is then forwarded to the callback. An I/O failure at any point
 * becomes a response with STATUS_NO_RESPONSE and an empty body instead of an exception.
 */
package jp.welmerex.sdk.socialphoto.internal.net;

import android.os.AsyncTask;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Performs the request an {@link SpSocialHTTPEntry} describes off the main thread and reports
 * the response to its callback.
 */
public class SpSocialHTTPAsyncTask extends AsyncTask<SpSocialHTTPEntry, Void, SpSocialHTTPResponse> {

	private final SpSocialHTTPAsyncTaskCallback callback;

	public SpSocialHTTPAsyncTask(SpSocialHTTPAsyncTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
	}

	@Override
	protected SpSocialHTTPResponse doInBackground(SpSocialHTTPEntry... entries) {
		// Only the first entry is performed; any others passed to execute are ignored.
		SpSocialHTTPEntry entry = entries[0];
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(entry.getUrl()).openConnection();
			conn.setRequestMethod(entry.getMethod());
			// The one interval, in milliseconds, bounds both connecting and each read.
			conn.setConnectTimeout(entry.getTimeoutInterval());
			conn.setReadTimeout(entry.getTimeoutInterval());
			conn.setUseCaches(entry.isCacheEnabeled());
			// Redirects are not followed, so a 3xx status reaches the callback as it is.
			conn.setInstanceFollowRedirects(false);
			for (NameValuePair header : entry.getHeaderValues()) {
				conn.addRequestProperty(header.getName(), header.getValue());
			}
			byte[] body = entry.getPostBodyBytes();
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					// Sends at most getPostBodyLength bytes and never more than the array holds: a
					// 100-byte array with length 60 sends 60 bytes, and with length 200 sends 100.
					out.write(body, 0, (int) Math.min(body.length, entry.getPostBodyLength()));
				}
			}
			int status = conn.getResponseCode();
			// From status 400 on, getInputStream throws, so the body is read from the error stream
			// instead; that stream can be null, and then the body is empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new SpSocialHTTPResponse(status, in == null ? "" : read(in));
		} catch (IOException e) {
			return new SpSocialHTTPResponse(SpSocialHTTPResponse.STATUS_NO_RESPONSE, "");
		} finally {
			if (conn != null) {
				// Disconnects on success and failure alike.
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// Decoded once from all the bytes, so a multi-byte character split across two reads
			// stays intact.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(SpSocialHTTPResponse response) {
		callback.onPostExecute(response);
	}

	@Override
	protected void onCancelled() {
		// A cancelled task gets this call instead of onPostExecute.
		callback.onCancelled();
	}
}
