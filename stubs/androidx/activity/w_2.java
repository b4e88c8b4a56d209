/*
 * Stand-in for Google Play services' Tasks.await: waits for a task, then gives its result.
 */
package androidx.activity;

import java.util.concurrent.ExecutionException;

import p1.k_2;

public final class w_2 {
    private w_2() {
    }

    public static Object a(k_2 task) throws ExecutionException, InterruptedException {
        task.a.await();
        return task.b;
    }
}
