package app.core;

import app.exception.ApiException;
import app.rewarded.ResponseCallback;

/**
 * Main-thread delivery of a failure; the listener must be a ResponseCallback or run throws
 * ClassCastException.
 */
public final class ErrorCallbackTask implements Runnable {
    public final MonetizeUtils.ApiCallback listener;
    public final ApiException error;

     public ErrorCallbackTask(MonetizeUtils.ApiCallback listener, ApiException error) {
        this.listener = listener;
        this.error = error;
    }

    public void run() {
        ((ResponseCallback) ErrorCallbackTask.this.listener).onError(ErrorCallbackTask.this.error);
    }
}
