package jp.welmerex.sdk.karaoke;

public final class R {
}
