/*
 * A subclass of SpSocialRequest that declares static entry points for initial authorization, for
 * handling the authorization response URI, for refreshing an access token and for fetching albums
 * and photos, plus an instance query for OAuth 2.0 support. Every method here throws
 * UnsupportedOperationException as soon as it is called, before it looks at any argument. Callers
 * therefore get no request, no listener callback and no result from this class.
 */
package jp.welmerex.sdk.socialphoto.internal;

import android.net.Uri;

import jp.welmerex.sdk.socialphoto.SpPreferredPhotoSize;
import jp.welmerex.sdk.socialphoto.SpSocialAccountCredential;
import jp.welmerex.sdk.socialphoto.SpSocialRequest;
import jp.welmerex.sdk.socialphoto.SpSocialRequestAlbumsListener;
import jp.welmerex.sdk.socialphoto.SpSocialRequestPhotosListener;

public class SpSocialRequestClient extends SpSocialRequest{

	static public SpSocialRequest getRequestForInitialAuthorization(){
		
		throw new UnsupportedOperationException();
	}
	
	static public void requestForInitialAuthorization(SpSocialInitialAuthorizationCompletionListener lis){
		
		throw new UnsupportedOperationException();
	}
	
	public boolean getSupportOAuth2_0(){
		
		throw new UnsupportedOperationException();
	}
	
	static public SpSocialRequest getRequestForHandlingInitialAuthorizationResponseURI(Uri uri){
		
		throw new UnsupportedOperationException();
	}
	
	static public SpSocialRequest getRequestForUpdatingAccessTokenWithRefreshToken(String token){
		
		throw new UnsupportedOperationException();
	}
	
	static public void fetchAlbums(SpSocialAccountCredential credential, SpSocialRequestAlbumsListener droid) {
		
		throw new UnsupportedOperationException();
	}
	
	static public void fetchPhotos(SpSocialAccountCredential credential, String albumId, SpPreferredPhotoSize size, SpSocialRequestPhotosListener droid) {
		
		throw new UnsupportedOperationException();
	}

}
