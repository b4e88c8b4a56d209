/*
 * Stand-in for OkHttp's OkHttpClient under its shortened name: hands on to okhttp3.OkHttpClient.
 */
package r3;

import java.util.concurrent.TimeUnit;

public final class p_2 {
    public final okhttp3.OkHttpClient a;

    public p_2(o_2 builder) {
        okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(builder.r, TimeUnit.MILLISECONDS)
                .readTimeout(builder.s, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.t, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(builder.f);
        if (builder.b != null) {
            b.dispatcher(builder.b.a);
        }
        a = b.build();
    }
}
