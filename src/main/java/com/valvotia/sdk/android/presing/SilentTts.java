/*
 * Produces no sound: speak and warmUp report state 3 immediately.
 */
package com.valvotia.sdk.android.presing;

class SilentTts extends BaseTts {
    @Override
    boolean speak(String preSingText) {
        setState(3);
        return true;
    }

    @Override
    void warmUp() {
        setState(3);
    }
}
