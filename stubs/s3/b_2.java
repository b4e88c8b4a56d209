/*
 * Stand-in for OkHttp's duration check under its shortened name: seconds to milliseconds.
 */
package s3;

public final class b_2 {
    private b_2() {
    }

    public static int b(long seconds) {
        return (int) java.util.concurrent.TimeUnit.SECONDS.toMillis(seconds);
    }
}
