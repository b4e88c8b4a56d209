/*
 * Stand-in for OkHttp's Dispatcher under its shortened name: an okhttp3.Dispatcher that runs up to the given
 * number of calls to one host at once.
 */
package androidx.fragment.app;

public final class b0_2 {
    public final okhttp3.Dispatcher a = new okhttp3.Dispatcher();

    public b0_2(int maxRequestsPerHost) {
        a.setMaxRequestsPerHost(maxRequestsPerHost);
    }
}
