/*
 * Receives the outcome of each dispatch from KTNetDefaultDispatcher, on the main thread.
 */
package com.lanvotec.net;

/**
 * Told on the main looper when a request completes.
 */
public interface KTNetRequestListener {
    void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
            Object failureObj);
}
