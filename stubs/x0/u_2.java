/*
 * Stand-in for Google Play services' argument checks: each throws when its check fails.
 */
package x0;

public final class u_2 {
    private u_2() {
    }

    public static void a(String message, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    public static String c(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Given String is null");
        }
        return value;
    }

    public static <T> T e(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static <T> T f(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
