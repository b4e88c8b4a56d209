package org.cocos2dx.cpp;

import android.os.PerformanceHintManager;

/** ADPF performance hints (API 31+). */
public final class PerformanceHintCompat {
    /** One frame at 60 Hz, in nanoseconds. */
    private static final long TARGET_FRAME_NS = 1_000_000_000L / 60;

    private PerformanceHintCompat() {
    }

    public static PerformanceHintManager.Session createSession(PerformanceHintManager hm, int[] tids) {
        return hm.createHintSession(tids, TARGET_FRAME_NS);
    }
}
