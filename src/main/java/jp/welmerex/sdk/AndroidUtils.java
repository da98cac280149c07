/*
 * Reports whether the device runs API level Honeycomb or later.
 */
package jp.welmerex.sdk;

import android.os.Build;

final class AndroidUtils {

  private AndroidUtils() {
  }

  static boolean hasHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }
}
