package org.cocos2dx.cpp;

import android.view.WindowManager;

/** Display cutout (API 28+). */
public final class DisplayCutoutCompat {
    private DisplayCutoutCompat() {
    }

    /** Lays the window out into the cutout on the short edges. */
    public static void layoutInShortEdges(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
