package jp.welmerex.sdk;

/**
 * Sends a lyrics wish; the reply is a status only, so onCompleted receives null.
 */
final class SpWishSender extends SpRestAbstractClient {

	SpWishSender() {
	}

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.WISH;
	}

	@Override
	protected SpRestParser newParser() {
		return new SpRestParser();
	}
}
