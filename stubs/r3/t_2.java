/*
 * Stand-in for OkHttp's ResponseBody under its shortened name: its length and its byte stream, from
 * okhttp3.ResponseBody.
 */
package r3;

import java.io.InputStream;

public final class t_2 {
    private final okhttp3.ResponseBody body;

    t_2(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public long e() {
        return body.contentLength();
    }

    public Source i() {
        return new Source(body.source());
    }

    /** The body's buffered source. */
    public static final class Source {
        private final okio.BufferedSource source;

        Source(okio.BufferedSource source) {
            this.source = source;
        }

        public InputStream E() {
            return source.inputStream();
        }
    }
}
