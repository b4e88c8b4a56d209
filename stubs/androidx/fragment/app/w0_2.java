/*
 * Stand-in for OkHttp's Request.Builder under its shortened name: hands on to okhttp3.Request.Builder.
 */
package androidx.fragment.app;

import a3.d;

public final class w0_2 {
    private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

    public w0_2(int kind) {
    }

    public void n(String url) {
        builder.url(url);
    }

    public void i(String name, String value) {
        builder.addHeader(name, value);
    }

    public d b() {
        return new d(builder.build());
    }
}
