package jp.welmerex.sdk.socialphoto;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.welmerex.sdk.socialphoto.internal.SpSocialUtils;
import jp.welmerex.sdk.socialphoto.internal.cloudservices.SpSocialRequestFlickr;
import jp.welmerex.sdk.socialphoto.internal.cloudservices.SpSocialRequestPicasa;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPAsyncTask;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPAsyncTaskCallback;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPEntry;
import jp.welmerex.sdk.socialphoto.internal.net.SpSocialHTTPResponse;

/**
 * The SpSocialRequest class represents data that you send to cloud services.
 * <p>
 * You may have to construct an SpSocialRequest to communicate with third-party cloud services which are not constructed in any SDK staffs. But you can use this functional with
 * the instance of {@link jp.welmerex.sdk.socialphoto.SpSocialAccountStore} class.  
 */
public class SpSocialRequest {
	/**
	 * getRequest never sets this. It is only set through setAccount.
	 */
	private SpSocialAccount _account;
	private SpSocialRequestMethod _requestMethod;
	private Map<String, String> _parameters;
	/**
	 * 60000 ms, that is 60 s, applied to every request built by getRequest. It is static, so all
	 * requests share it.
	 */
	private static int defaultTimeoutInterval = 60000;
	
	private SpSocialHTTPEntry _requestEntry = new SpSocialHTTPEntry ();
	
	/**
	 * Listener callbacks are posted here, so they run on the main thread.
	 */
	private static Handler _handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Create a request with a specific cloud service, request method, url, parameters and a flag which if parameters need to make into http body. 
	 * @param identifier The identifier of the cloud service.
	 * @param method HTTP request method of the request.
	 * @param urlString Target Url of the request.
	 * @param parameters Parameters which you want to add into the request.
	 * @param forceParametersInBody A flag which if parameters need to make into http body.
	 * @return An instance of {@link jp.welmerex.sdk.socialphoto.SpSocialRequest}.
	 */
	public static SpSocialRequest getRequest (String identifier, SpSocialRequestMethod method, String urlString, 
			  Map<String, String> parameters, boolean forceParametersInBody) {
		// In body mode, parameters become key=escapedValue pairs joined by "&", sent as UTF-8
		// bytes with a matching Content-Length. For example, {a:"1", b:"2"} gives "a=1&b=2", 7
		// bytes, Content-Length "7". Pair order follows the map's iteration order.
		SpSocialRequest ret = new SpSocialRequest ();
		
		if (ret != null) {
			String strURLLength = null;
			byte[] byteURLData = null;
				
				if (parameters != null) {
					if (forceParametersInBody) {
						List<String> arrParameters = new CopyOnWriteArrayList<String>();
						for(String key : parameters.keySet()) {
							arrParameters.add(String.format("%s=%s", key, SpSocialUtils.getEscapedUrlString(parameters.get(key))));
						}
							
						String appliedParameter = SpSocialUtils.join("&", arrParameters, false);
						String testString = appliedParameter;
						try {
							byte[] testBinaryData = testString.getBytes("UTF-8");
							
							strURLLength = Integer.toString(testBinaryData.length);
							byteURLData = testBinaryData;
						} catch (UnsupportedEncodingException e) {
							// UTF-8 is always supported on Java, so this branch is not expected to
							// run.
							strURLLength = "0";
						}
					}
					else {
						// Query mode appends "?" plus the joined pairs to the URL. An empty map
						// leaves a bare trailing "?".
						listingParam: {
							String appliedParameter;
							appliedParameter = "?";
							List<String> arrParameters = new CopyOnWriteArrayList<String>();
							for(String key : parameters.keySet()) {
								arrParameters.add(String.format("%s=%s", key, SpSocialUtils.getEscapedUrlString(parameters.get(key))));
							}
							appliedParameter += SpSocialUtils.join("&", arrParameters, false);
					
							urlString += appliedParameter;
						}
					}
				}
				
				ret._requestMethod = method;
				// A copy is kept for getParameters, so later changes to the caller's map do not
				// reach the request.
				ret._parameters = new HashMap<String, String>();
				if (parameters != null)
					ret._parameters.putAll(parameters);
				
				ret._requestEntry.setUrl(new String(urlString));
				ret._requestEntry.setTimeoutInterval(defaultTimeoutInterval);
				ret._requestEntry.setMethod(getHTTPMethod(method));
				if (forceParametersInBody && byteURLData != null) {
					ret._requestEntry.setPostBodyLength(byteURLData.length);
					ret._requestEntry.setValueForHTTPHeaderField("Content-Length", strURLLength);
					ret._requestEntry.setPostBodyBytes(byteURLData);
				}
		}
		
		return ret;
	}
	
	/**
	 *  Create a request with a specific cloud service, request method, url and parameters. 
	 * @param identifier The identifier of the cloud service.
	 * @param method HTTP request method of the request.
	 * @param urlString Target Url of the request.
	 * @param parameters Parameters which you want to add into the request.
	 * @return An instance of {@link jp.welmerex.sdk.socialphoto.SpSocialRequest}.
	 */
	public static SpSocialRequest getRequest (String identifier, SpSocialRequestMethod method, String urlString, Map<String, String> parameters) {
		
		return getRequest (identifier, method, urlString, parameters, false);
	}
	
	/**
	 * Dispatches by account identifier. An unrecognized identifier does nothing, and the listener
	 * is never called.
	 */
	public static void fetchAlbums (SpSocialAccount account, SpSocialRequestAlbumsListener completion) {
		String identifier = account.getIdentifier();
		if (identifier.equals(SpSocialAccountType.SpSocialAccountTypeIdentifierFlickr)) {
			SpSocialRequestFlickr.fetchAlbums(account.getCredential(), completion);
		}
		else if (identifier.equals(SpSocialAccountType.SpSocialAccountTypeIdentifierPicasa)) {
			SpSocialRequestPicasa.fetchAlbums(account.getCredential(), completion);
		}
	}
	
	public static void fetchPhotos (SpSocialAccount account, String albumId, SpSocialRequestPhotosListener completion) {
		// Defaults the photo size to Medium.
		fetchPhotos(account, albumId, SpPreferredPhotoSize.SpPreferredPhotoSizeMedium, completion);
	}
	
	public static void fetchPhotos (SpSocialAccount account, String albumId, SpPreferredPhotoSize thumbSize, SpSocialRequestPhotosListener completion) {
		String identifier = account.getIdentifier();
		if (identifier.equals(SpSocialAccountType.SpSocialAccountTypeIdentifierFlickr)) {
			SpSocialRequestFlickr.fetchPhotos (account.getCredential(), albumId, thumbSize, completion);
		}
		else if (identifier.equals(SpSocialAccountType.SpSocialAccountTypeIdentifierPicasa)) {
			SpSocialRequestPicasa.fetchPhotos (account.getCredential(), albumId, thumbSize, completion);
		}
	}
	
	/**
	 * Default constructor. It supports inner process only, don't use directly.
	 */
	public SpSocialRequest () {
		
	}
	
	/**
	 * Get current account of the request.
	 * <p>
	 * If you want to fetch photo information from cloud service server directly. You should build authentication by OAuth or linking with this variable.
	 * @return An instance of {@link jp.welmerex.sdk.socialphoto.SpSocialAccount} to be added into request.
	 * @see jp.welmerex.sdk.socialphoto.SpSocialAccount
	 */
	public SpSocialAccount getAccount () {
		return _account;
		
	}
	
	/**
	 * Set the account. You may need this if you want to fetch photo information from cloud server server directly.
	 * <p>Please read document of {@link #getAccount()} method to know more.
	 * @param account The {@link jp.welmerex.sdk.socialphoto.SpSocialAccount} instance.
	 */
	public void setAccount (SpSocialAccount account) {
		_account = account;
	}
	
	/**
	 * Get HTTP request method from the request.
	 * @return A {@link jp.welmerex.sdk.socialphoto.SpSocialRequestMethod} enumerator of the request.
	 */
	public SpSocialRequestMethod getRequestMethod () {
		return _requestMethod;
		
	}
	
	/**
	 * Get HTTP request URL from the request.
	 * <p>
	 * This property is NOT a NSURL instance. 
	 * @return The reuqest url of the request.
	 */
	public String getUrl () {
		return _requestEntry.getUrl();
	}
	
	/**
	 * Get parameters from the request.
	 * <p>
	 * You can use this method to inspect which parameter you've already been set.
	 * @return An {@link java.util.Map} instance.
	 */
	public Map<String, String> getParameters () {
		return _parameters;
	}
	
	/**
	 * Translate a {@link jp.welmerex.sdk.socialphoto.SpSocialRequestMethod} enumerator to a normal HTTP request method string.
	 * @param method {@link jp.welmerex.sdk.socialphoto.SpSocialRequestMethod}
	 * @return HTTP request method string.
	 */
	public static String getHTTPMethod (SpSocialRequestMethod method) {
		// Unlisted methods fall back to POST. A null method throws NullPointerException at the
		// switch.
		String ret = "";
		
		switch (method) {
		case SpSocialRequestMethodGET:
			ret = "GET";
			break;
		case SpSocialRequestMethodPOST:
			ret = "POST";
			break;
		case SpSocialRequestMethodDELETE:
			ret = "DELETE";
			break;
		case SpSocialRequestMethodPUT:
			ret = "PUT";
			break;
		default:
			ret = "POST";
			break;
		}
		
		return ret;
	}
	
	/**
	 * Add a http header field, designed for internal use only.
	 * @param value The value of the header field.
	 * @param field The field name.
	 */
	public void setValueForHTTPHeaderField (String value, String field) {
		// The argument order is value then field name, and it is swapped when handed to the entry.
		_requestEntry.setValueForHTTPHeaderField(field, value);
	}
	
	/**
	 * Set http body of the request, you can use this method to add http body into the request.
	 * <p>
	 * When you set/get data for POST request, you may have to translate your data into byte stream.
	 * <br>
	 * Some type of data can be easily converted to byte array by Bitmap.compress method or some other methods.
	 * <br>
	 * If you implement this part by yourself, please check these values:
	 * <p><pre>
	 * 		String strBytes = null;
	 *		byte[] bytes = null;
	 *		try {
	 *			bytes = strBytes.getBytes("UTF-8");
	 *		} catch (UnsupportedEncodingException e) {
	 * 		}
	 *
	 *		request.setHTTPBody(bytes);
	 *		request.setValueForHTTPHeaderField("Content-Type", "application/octet-stream");
	 *		request.setValueForHTTPHeaderField("Content-Length", Integer.toString(bytes.length));
	 * </pre></p>
	 * <br>
	 * @param bytes
	 */
	public void setHTTPBody (byte[] bytes) {
		_requestEntry.setPostBodyBytes(bytes);
	}
	
	public void setTimeoutInterval (int timeoutInterval) {
		_requestEntry.setTimeoutInterval(timeoutInterval);
	}
	
	public void setCacheEnabled (boolean enabled) {
		_requestEntry.setCacheEnabeled(enabled);
	}
	
	/**
	 * Perform the request. 
	 * @param listener {@link jp.welmerex.sdk.socialphoto.SpSocialRequestListener} instance, used for handling callback events.
	 */
	public void performRequest (final SpSocialRequestListener listener) {
		// Runs asynchronously on the shared request entry. onPreExecute and onCancelled do
		// nothing, so a cancelled task never reaches the listener.
		SpSocialHTTPAsyncTask task = new SpSocialHTTPAsyncTask(new SpSocialHTTPAsyncTaskCallback () {
			
			public void onPreExecute() {}
			
			public void onPostExecute(final SpSocialHTTPResponse response) {
				
				// onPostExecute's thread is not assumed, so the result is re-posted to make the
				// listener run on the main thread.
				_handler.post(new Runnable () {
					
					public void run() {
						listener.onCompletion(response);
					}
				});
				
			}
			
			public void onCancelled() {}
		});
		
		task.execute(_requestEntry);
	}
}
