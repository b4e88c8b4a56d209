/*
 * Stand-in for OkHttp's Response under its shortened name: its code and body, from okhttp3.Response.
 */
package r3;

public final class s_2 {
    private final okhttp3.Response response;
    public final int d;
    public final t_2 g;

    public s_2(okhttp3.Response response) {
        this.response = response;
        d = response.code();
        g = response.body() != null ? new t_2(response.body()) : null;
    }

    public void close() {
        response.close();
    }
}
