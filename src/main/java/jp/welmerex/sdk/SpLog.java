/*
 * Passes tags, messages and throwables straight to android.util.Log at info, debug and warning
 * level.
 */
package jp.welmerex.sdk;

import android.util.Log;

final class SpLog {

  private SpLog() {
  }

  static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  static void w(String tag, Throwable t) {
    Log.w(tag, t);
  }
}
