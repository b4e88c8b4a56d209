/*
 * Checks the intent AppActivity starts for sign-in, always with request code 9001, in two states
 * of the Robolectric package manager. Without the Play services package the action is NO_IMPL.
 * After that package is installed, the action is GOOGLE_SIGN_IN and its "config" bundle asks for
 * an ID token and the openid, email and profile scopes.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 3: the C++ side asks for Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    @Test
    public void signInIntentFollowsTheClientsImplementationKindAndCarriesTheOptions() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        AppActivity.requestGoogleSignIn();
        // getNextStartedActivityForResult consumes the recorded intent, so the second call below
        // sees only the new one.
        ShadowActivity.IntentForResult noPlayServices = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, noPlayServices.requestCode);
        assertEquals("com.google.android.gms.auth.NO_IMPL", noPlayServices.intent.getAction());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing the package in the shadow package manager is the only change between the two
        // requests, and it is what switches the intent.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        AppActivity.requestGoogleSignIn();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        Intent intent = signIn.intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", intent.getAction());
        Bundle config = intent.getBundleExtra("config");
        assertTrue(config.getBoolean("idTokenRequested"));
        List<String> scopes = config.getStringArrayList("scopes");
        assertTrue(scopes.containsAll(List.of("openid", "email", "profile")));
    }
}
