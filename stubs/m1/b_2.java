/*
 * Stand-in for Google Play services' Cronet provider install job: installs the provider, then completes the task.
 */
package m1;

import android.content.Context;

import com.google.android.gms.net.PlayServicesCronetProvider;
import com.google.android.gms.tasks.TaskCompletionSource;

public class b_2 implements Runnable {
    private final Context context;
    private final TaskCompletionSource<Void> source;

    public b_2(Context context, TaskCompletionSource<Void> source, int kind) {
        this.context = context;
        this.source = source;
    }

    @Override
    public void run() {
        synchronized (a_2.b) {
            if (a_2.c == null) {
                a_2.c = new PlayServicesCronetProvider(context);
            }
        }
        source.setResult(null);
    }
}
