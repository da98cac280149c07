/*
 * Song list loader bound to the PRERELEASES request.
 */
package jp.welmerex.sdk;

final class SpPrereleasesLoader extends SpSongListLoader {

	SpPrereleasesLoader() {
	}

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.PRERELEASES;
	}
}
