/*
 * Holds a callback and an ApiException so the failure can be posted as a Runnable, and run passes
 * the exception to onError on whichever thread runs it.
 */
package app.core;

import app.exception.ApiException;

/**
 * Main-thread delivery of a failure.
 */
public final class ErrorCallbackTask implements Runnable {
    public final MonetizeUtils.ApiCallback listener;
    public final ApiException error;

     public ErrorCallbackTask(MonetizeUtils.ApiCallback listener, ApiException error) {
        this.listener = listener;
        this.error = error;
    }

    public void run() {
        listener.onError(error);
    }
}
