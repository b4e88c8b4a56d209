/*
 * Stand-in for Google Play services' sign-in client: it keeps the context and options, and tells which sign-in
 * implementation the device has (4: Google Play services installed, 1: none).
 */
package s0;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class a_2 {
    public final Context a;
    public final v0.a_2 d_2;

    public a_2(Context context, Activity activity, r0.b_2 api, v0.a_2 options, v0.d settings) {
        a = context;
        d_2 = options;
    }

    public int b() {
        try {
            a.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 4;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
