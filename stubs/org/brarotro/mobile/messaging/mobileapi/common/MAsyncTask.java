/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.mobileapi.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** before() runs on the calling (main) thread, run() on a background thread, after() back on the main thread. */
public abstract class MAsyncTask<IN, OUT> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public void before() {
    }

    public abstract OUT run(IN... ins);

    public void after(OUT out) {
    }

    @SafeVarargs
    public final void execute(final IN... ins) {
        final Handler main = new Handler(Looper.getMainLooper());
        before();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final OUT out = MAsyncTask.this.run(ins);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        after(out);
                    }
                });
            }
        });
    }
}
