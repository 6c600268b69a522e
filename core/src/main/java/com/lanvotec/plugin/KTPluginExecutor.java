/*
 * Posts a plugin's success or failure to its callback on the main looper, so hosts receive results
 * on the main thread whatever thread the plugin ran on.
 */
package com.lanvotec.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers plugin results to the host's callback on the main looper.
 */
public class KTPluginExecutor {

    public interface Callback {
        void onExecutionSuccess(Object result);

        void onExecutionFailure(KTPluginError error);
    }

    public static void dispatchExecutionSuccess(final Callback callback, final Object result) {
        // With a null callback nothing is posted and the result is dropped.
        if (callback == null) {
            return;
        }
        // The result is always posted, even from the main thread, so the callback never runs
        // inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onExecutionSuccess(result);
            }
        });
    }

    public static void dispatchExecutionFailure(final Callback callback, final KTPluginError error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onExecutionFailure(error);
            }
        });
    }
}
