package c1;

import android.os.PerformanceHintManager;

/** ADPF performance hints (API 31+). */
public final class b_2 {
    /** One frame at 60 Hz, in nanoseconds. */
    private static final long TARGET_FRAME_NS = 1_000_000_000L / 60;

    private b_2() {
    }

    public static PerformanceHintManager.Session a(PerformanceHintManager hm, int[] tids) {
        return hm.createHintSession(tids, TARGET_FRAME_NS);
    }
}
