/*
 * Stand-in for Google Play services' client settings: the exception mapper and the looper a client answers on.
 */
package v0;

import android.os.Looper;

public class d {
    public final v.j_2 a;
    public final Looper b;

    public d(v.j_2 mapper, Looper looper) {
        a = mapper;
        b = looper;
    }
}
