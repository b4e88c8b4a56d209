/*
 * Stand-in for OkHttp's OkHttpClient.Builder under its shortened name: the settings that r3.p_2 hands on.
 */
package r3;

import androidx.fragment.app.b0_2;

public final class o_2 {
    public b0_2 b;
    public boolean f;
    /** Connect, read and write timeouts, in milliseconds. */
    public int r;
    public int s;
    public int t;
}
