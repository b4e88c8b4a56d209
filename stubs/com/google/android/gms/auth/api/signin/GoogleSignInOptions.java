/*
 * Stand-in for Google Play services' GoogleSignInOptions (sign-in is a service that is not rebuilt):
 * the options that AppActivity reads and builds, under the shortened names it uses.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GoogleSignInOptions implements v0.a_2 {
    public static final Scope l = new Scope("openid");
    public static final Scope m = new Scope("email");
    public static final Scope n = new Scope("profile");
    public static final Scope o = new Scope("https://www.googleapis.com/auth/games_lite");
    public static final Scope p = new Scope("https://www.googleapis.com/auth/games");

    /** The default sign-in: the user's id and basic profile. */
    public static final GoogleSignInOptions k = new GoogleSignInOptions(3, new ArrayList<>(Arrays.asList(l, n)),
            null, false, false, false, null, null, new HashMap<>(), null);

    public final int a;
    public final ArrayList<Scope> b;
    public final Account c;
    public final boolean d;
    public final boolean e;
    public final boolean f;
    public final String g;
    public final String h;
    public final HashMap<Object, Object> i;
    public final String j;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idTokenRequested,
            boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId,
            String hostedDomain, HashMap<Object, Object> extensions, String logSessionId) {
        a = version;
        b = scopes;
        c = account;
        d = idTokenRequested;
        e = serverAuthCodeRequested;
        f = forceCodeForRefreshToken;
        g = serverClientId;
        h = hostedDomain;
        i = extensions;
        j = logSessionId;
    }

    /** A copy of the extensions, for new options built from these. */
    public static HashMap<Object, Object> c(HashMap<Object, Object> extensions) {
        return new HashMap<>(extensions);
    }
}
