package com.belrivia.atom.sdk;

import android.util.Log;

/** The SDK's logger; failures go to Android's log as errors under the caller's tag. */
public final class AtomLogger {

    private AtomLogger() {
    }

    public static void errorLog(String tag, String message) {
        Log.e(tag, message);
    }
}
