/*
 * Starts AppActivity once per test, calls the static entry points the native side uses, and
 * inspects the resulting intents, views, dialogs and toasts through Robolectric shadows. Most
 * entry points post their work to the main thread, so tests run the looper with idle before
 * looking. Native callbacks are recorded as strings in ShadowAppActivity.calls. views flattens a
 * view tree depth-first, and withText finds a TextView by exact text, failing the test when none
 * matches.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-8, 11 and 13: what the C++ side opens on the started activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class ScreensTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowAppActivity.calls.clear();
    }

    @Test
    public void openBrowserStartsAViewIntentForTheUrl() {
        AppActivity.openBrowser("https://example.com/notice");
        // getNextStartedActivity returns the VIEW intent the activity started, with the url as its
        // data string.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/notice", intent.getDataString());
    }

    @Test
    public void webViewShowsTheUrlUntilClosed() {
        AppActivity.openWebView("https://example.com/terms");
        // The overlay is built by a posted job, so the looper must run before the view tree is
        // searched.
        idle();
        List<View> views = views(decor());
        WebView webView = (WebView) views.stream().filter(v -> v instanceof WebView).findFirst().get();
        assertEquals("https://example.com/terms", shadowOf(webView).getLastLoadedUrl());

        TextView close = withText(views, "Close");
        close.performClick();
        // Both checks search a fresh walk of the decor tree, so together they show Close removed
        // the whole overlay.
        assertFalse(views(decor()).contains(webView));
        assertFalse(views(decor()).contains(close));
    }

    @Test
    public void retryDialogButtonDismissesAndCallsNative() {
        AppActivity.showAutoUpdateRetryDialog("Update failed", "Check your connection");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Check your connection", shadowOf(dialog).getMessage().toString());
        TextView retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Retry", retry.getText().toString());
        // One tap must both dismiss the dialog and send exactly one "retry" call.
        retry.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("retry"), ShadowAppActivity.calls);

        AppActivity.showAutoUpdateRetryDialog("t", "m");
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Calling the click handler directly with the positive button has the same effect as a
        // tap.
        AppActivity.onAutoUpdateRetryClicked(again, DialogInterface.BUTTON_POSITIVE);
        assertFalse(again.isShowing());
        assertEquals(List.of("retry", "retry"), ShadowAppActivity.calls);
    }

    @Test
    public void consentDialogAnswersReachNative() {
        // Both dialogs pass an empty fourth argument and still show a button labelled "Cancel".
        AppActivity.showDownloadConsentDialog("Download", "120 MB of data", "Download now", "");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = views(dialog.getWindow().getDecorView());
        withText(views, "Download");
        withText(views, "120 MB of data");
        withText(views, "Download now").performClick();
        assertFalse(dialog.isShowing());

        AppActivity.showDownloadConsentDialog("Download", "120 MB of data", "OK", "");
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        withText(views(second.getWindow().getDecorView()), "Cancel").performClick();
        assertFalse(second.isShowing());
        // Accept and decline each reach the native side once, in the order they were tapped.
        assertEquals(List.of("consent:accepted", "consent:declined"), ShadowAppActivity.calls);

        // The answer handlers accept a null argument and still send their calls.
        AppActivity.onConsentAccepted(null);
        AppActivity.onConsentDeclined(null);
        assertEquals(List.of("consent:accepted", "consent:declined", "consent:accepted", "consent:declined"),
                ShadowAppActivity.calls);
    }

    @Test
    public void updateOverlayShowsProgressThatNeverGoesBack() {
        AppActivity.showUpdateOverlay();
        // File percent 50 and total percent 40 become bar values 500 and 400, so both bars count
        // in tenths of a percent.
        AppActivity.updateUpdateOverlay("CONTENT/scene_main.bundle", 50f, 40f, 5f, 10f, 1f, 5f, "Downloading");
        idle();
        List<View> views = views(decor());
        withText(views, "Downloading");
        withText(views, "File: CONTENT/scene_main.bundle - 50.0% (5.0 / 10.0 MB)");
        withText(views, "Total: 40.0%");
        List<ProgressBar> bars = new ArrayList<>();
        for (View v : views) if (v instanceof ProgressBar) bars.add((ProgressBar) v);
        assertEquals(500, bars.get(0).getProgress());
        assertEquals(400, bars.get(1).getProgress());

        // A lower total of 30 leaves both the total text and the bar at 40.
        AppActivity.updateUpdateOverlay("next.bundle", 10f, 30f, 1f, 10f, 1f, 5f, "Downloading");
        idle();
        withText(views, "Total: 40.0%");
        assertEquals(400, bars.get(1).getProgress());

        AppActivity.hideUpdateOverlay();
        idle();
        // After hiding, the two bars are no longer both in the decor tree.
        assertFalse(views(decor()).containsAll(bars));
    }

    @Test
    public void permissionIsAskedOnlyWhenNotGrantedAndTheAnswerIsToasted() {
        activity.requestPermission(Manifest.permission.CAMERA, 7);
        idle();
        // The first request for an ungranted permission goes out with code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.requestPermission(Manifest.permission.CAMERA, 8);
        idle();
        // Once the permission is granted, asking again with code 8 sends nothing, so the last
        // recorded request still has code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The result handler toasts the outcome with the permission's full name, for a grant and
        // for a denial.
        assertEquals("Permission granted: android.permission.CAMERA", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied: android.permission.CAMERA", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenBrightnessIsSetOnTheWindow() {
        AppActivity.setScreenBrightness(0.3f);
        idle();
        // The posted job applies the value to the window attributes unchanged.
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    private static TextView withText(List<View> views, String text) {
        for (View v : views) {
            // Matches the whole text exactly; a partial match does not count.
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are visited in index order after their parent, giving a depth-first
            // pre-order list.
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
        }
        return all;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
