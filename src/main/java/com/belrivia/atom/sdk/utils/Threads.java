package com.belrivia.atom.sdk.utils;

/** Thread helpers of the SDK. */
public final class Threads {

    private Threads() {
    }

    /** Runs {@code task} on a new background thread, never on the caller's. */
    public static void runOnBackgroundThread(Runnable task) {
        new Thread(task, "AtomBackground").start();
    }
}
