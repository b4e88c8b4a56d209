/*
 * Stand-in for OkHttp's Request under its shortened name: hands on to okhttp3.Request.
 */
package a3;

public final class d {
    public final okhttp3.Request a;

    public d(okhttp3.Request request) {
        a = request;
    }
}
