package jp.welmerex.sdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;

final class SpLyricsLoader extends SpSongListLoader {

	private static final String KEY_COPYRIGHT_LOG_FLAG = "logFlag";

	/**
	 * Weak, so a pending request does not keep the view reachable. Once the view is collected,
	 * results are only forwarded.
	 */
	private final WeakReference<SpLyricsView> mViewRef;

	SpLyricsLoader(SpLyricsView view) {
		mViewRef = new WeakReference<SpLyricsView>(view);
	}

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.LYRICS;
	}

	@Override
	public void execute(Bundle params, final SpRestListener listener) {
		if (params == null) {
			params = new Bundle();
		}

		// Overwrites any caller value under this key. The caller's Bundle is changed in place when
		// one is passed.
		params.putString(KEY_COPYRIGHT_LOG_FLAG, "0");

		super.execute(params, new SpRestListener() {

			@Override
			public void onServerError(SpServerError exception) {
				final SpRestListener l = listener;
				if (l != null) {
					l.onServerError(exception);
				}
			}

			@Override
			public void onNetworkError(SpNetworkError exception) {
				final SpRestListener l = listener;
				if (l != null) {
					l.onNetworkError(exception);
				}
			}

			@Override
			public void onDataError(SpDataError exception) {
				final SpRestListener l = listener;
				if (l != null) {
					l.onDataError(exception);
				}
			}

			@Override
			public void onCompleted(Object obj) {
				SpSongList songList = (SpSongList) obj;

				// Only the first song is used. The view is updated before the caller's onCompleted
				// runs, so the caller sees the view already holding the song.
				if (songList.size() > 0) {
					SpSong song = songList.get(0);
					if (song.getLyrics() != null && mViewRef != null) {
						final WeakReference<SpLyricsView> ref = mViewRef;
						SpLyricsView view = ref.get();
						if (view != null) {
							view.setSong(song);
						}
					}
				}

				final SpRestListener l = listener;
				if (l != null) {
					l.onCompleted(obj);
				}
			}

			@Override
			public void onCancelled() {
				final SpRestListener l = listener;
				if (l != null) {
					l.onCancelled();
				}
			}

		});
	}

}
