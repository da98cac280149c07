/*
 * Callback used by SpSocialRequestClient.requestForInitialAuthorization, receiving the request and
 * an error.
 */
package jp.welmerex.sdk.socialphoto.internal;

import jp.welmerex.sdk.socialphoto.SpSocialError;
import jp.welmerex.sdk.socialphoto.SpSocialRequest;

public interface SpSocialInitialAuthorizationCompletionListener {
	void onCompletion(SpSocialRequest request, SpSocialError error);
}
