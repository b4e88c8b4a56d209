/*
 * Stand-in for Google Play services' sign-in API descriptor (Auth.GOOGLE_SIGN_IN_API).
 */
package r0;

public class b_2 {
    public static final b_2 a = new b_2();
}
