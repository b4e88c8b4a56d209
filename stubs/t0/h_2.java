/*
 * Stand-in for Google Play services' sign-in helper: its logger, and the sign-in Intent for Play services,
 * carrying the options.
 */
package t0;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class h_2 {
    public static final Logger a = new Logger("GoogleSignInCommon");

    private h_2() {
    }

    public static Intent a(Context context, GoogleSignInOptions options) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.b) {
            scopes.add(scope.getScopeUri());
        }
        // This Bundle carries only the scopes, id-token flag and server client id; Play services
        // sends its whole sign-in configuration as one parcelable.
        Bundle config = new Bundle();
        config.putStringArrayList("scopes", scopes);
        config.putBoolean("idTokenRequested", options.d);
        config.putString("serverClientId", options.g);
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage(context.getPackageName());
        intent.putExtra("config", config);
        return intent;
    }

    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void a(String message) {
            Log.d(tag, message);
        }
    }
}
