/*
 * Stand-in for Google Play services' TaskCompletionSource: completes its task.
 */
package p1;

public class c_2 {
    public final k_2 a = new k_2();

    public void a(Object result) {
        a.b = result;
        a.a.countDown();
    }
}
