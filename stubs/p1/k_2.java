/*
 * Stand-in for Google Play services' Task: a result that a completion source sets once.
 */
package p1;

import java.util.concurrent.CountDownLatch;

public class k_2 {
    public final CountDownLatch a = new CountDownLatch(1);
    public volatile Object b;
}
