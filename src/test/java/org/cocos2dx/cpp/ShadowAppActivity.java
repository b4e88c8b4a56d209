/*
 * Replaces AppActivity's native callbacks under Robolectric. Each callback appends a short text
 * record to one static list instead of reaching native code, so tests can read which callbacks
 * ran, in what order and with which arguments.
 */
package org.cocos2dx.cpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands in for the game's C++ side: records each native callback AppActivity makes. */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    /**
     * A copy-on-write list, so appends from any thread can overlap a test iterating it without
     * locking or ConcurrentModificationException.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOnNetworkPathChanged(boolean hasNetwork) {
        calls.add("path:" + hasNetwork);
    }

    @Implementation
    protected static void nativeOnAutoUpdateRetry() {
        calls.add("retry");
    }

    @Implementation
    protected static void nativeOnDownloadConsentAccepted() {
        calls.add("consent:accepted");
    }

    @Implementation
    protected static void nativeOnDownloadConsentDeclined() {
        calls.add("consent:declined");
    }

    @Implementation
    protected static void nativeOnDownloadProgress(long id, long current, long total) {
        // Progress 50 of 100 for download id 7 is recorded as "progress:7:50/100".
        calls.add("progress:" + id + ":" + current + "/" + total);
    }

    @Implementation
    protected static void nativeOnDownloadSuccess(long id, String path) {
        calls.add("success:" + id + ":" + path);
    }

    @Implementation
    protected static void nativeOnDownloadError(long id, int code, String message) {
        calls.add("error:" + id + ":" + code + ":" + message);
    }
}
