/*
 * Mutable holder describing one HTTP request: URL, method, optional body bytes with a separately
 * stored length, cache flag, headers and timeout. Each setter overwrites its field except the
 * header setter, which appends a pair.
 */
package jp.welmerex.sdk.socialphoto.internal.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class SpSocialHTTPEntry {
	
	private String url = null;  // RequestURI
	private String method = null;
	private byte[] postBodyBytes = null;
	/**
	 * Set independently of postBodyBytes; nothing in this class keeps the two in agreement.
	 */
	private long postBodyLength = 0;
	private boolean cacheEnabeled = false;
	/**
	 * Headers are kept as an ordered list, so setting the same key twice keeps both pairs instead
	 * of replacing the first.
	 */
	private List<NameValuePair> headerValues = new ArrayList<NameValuePair>();
	/**
	 * Used unless setTimeoutInterval is called.
	 */
	private int timeoutInterval = 15000;
	

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCacheEnabeled() {
		return cacheEnabeled;
	}

	public void setCacheEnabeled(boolean cacheEnabeled) {
		this.cacheEnabeled = cacheEnabeled;
	}

	public int getTimeoutInterval() {
		return timeoutInterval;
	}

	public void setTimeoutInterval(int timeoutInterval) {
		this.timeoutInterval = timeoutInterval;
	}

	/**
	 * Returns the live list, so any change the caller makes alters this entry's headers.
	 */
	public List<NameValuePair> getHeaderValues() {
		return headerValues;
	}

	public void setValueForHTTPHeaderField(String key, String value) {
		headerValues.add(new BasicNameValuePair(key, value));
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public byte[] getPostBodyBytes() {
		return postBodyBytes;
	}

	public void setPostBodyBytes(byte[] postBodyBytes) {
		this.postBodyBytes = postBodyBytes;
	}

	public long getPostBodyLength() {
		return postBodyLength;
	}

	public void setPostBodyLength(long postBodyLength) {
		this.postBodyLength = postBodyLength;
	}
}
