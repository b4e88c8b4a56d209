/*
 * Drives AppActivity through Robolectric's lifecycle and checks what its setup leaves behind.
 * Checks cover the static instance accessors, the GL surface view, window flags and attributes,
 * and the registered network callbacks. Pause must clear the keep-screen-on flag and resume must
 * set it again. Full teardown must unregister every network callback.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: Android starts AppActivity; pause, resume and destroy. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsAndKeepsItsSetUpAcrossPauseResumeAndDestroy() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        assertEquals("org.cocos2dx.cpp", activity.getPackageName());
        assertSame(activity, AppActivity.getInstance());
        assertSame(activity, AppActivity.getCurrentInstance());
        assertSame(activity, Cocos2dxActivity.getContext());
        assertNotNull(activity.getGLSurfaceView());
        // The GL view is expected to keep its EGL context across pause.
        assertTrue(activity.getGLSurfaceView().getPreserveEGLContextOnPause());
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The preferred refresh rate is pinned at exactly 60 Hz.
        assertEquals(60f, lp.preferredRefreshRate, 0f);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                lp.layoutInDisplayCutoutMode);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setup registers exactly two network callbacks; the final check expects destroy to remove
        // both.
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());

        controller.pause();
        // Pausing clears only the keep-screen-on bit, so masking the flags gives 0.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.resume();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }
}
