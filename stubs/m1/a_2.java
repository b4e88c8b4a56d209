/*
 * Stand-in for Google Play services' Cronet provider installer state: its lock and the installed provider.
 */
package m1;

import com.google.android.gms.net.PlayServicesCronetProvider;

public final class a_2 {
    public static final Object b = new Object();
    public static PlayServicesCronetProvider c = null;

    private a_2() {
    }
}
