package app.core;

import app.rewarded.ResponseCallback;

import org.json.JSONObject;

/**
 * Main-thread delivery of a parsed response; the listener must be a ResponseCallback or run throws
 * ClassCastException.
 */
public final class SuccessCallbackTask implements Runnable {
    public final MonetizeUtils.ApiCallback listener;
    public final JSONObject response;

     public SuccessCallbackTask(MonetizeUtils.ApiCallback listener, JSONObject response) {
         this.listener = listener;
        this.response = response;
    }

    public void run() {
        ((ResponseCallback) SuccessCallbackTask.this.listener).onSuccess(SuccessCallbackTask.this.response);
    }
}
