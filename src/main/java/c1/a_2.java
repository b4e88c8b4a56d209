package c1;

import android.view.WindowManager;

/** Display cutout (API 28+). */
public final class a_2 {
    private a_2() {
    }

    /** Lays the window out into the cutout on the short edges. */
    public static void j(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
