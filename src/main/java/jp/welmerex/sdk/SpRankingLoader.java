/*
 * Song list loader bound to the RANKING request.
 */
package jp.welmerex.sdk;

final class SpRankingLoader extends SpSongListLoader {

	SpRankingLoader() {
	}

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.RANKING;
	}
}
