/*
 * Null-tolerant equality: two nulls are equal; otherwise left.equals(right) decides.
 */
package com.valvotia.sdk.android.presing;

import android.support.annotation.Nullable;

class Equality {
    static boolean equalsNullSafe(@Nullable Object left, @Nullable Object right) {
        return left == null ? right == null : left.equals(right);
    }
}
