/*
 * Song list loader bound to the LATESTS request.
 */
package jp.welmerex.sdk;

final class SpLatestsLoader extends SpSongListLoader {

	SpLatestsLoader() {
	}

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.LATESTS;
	}
}
