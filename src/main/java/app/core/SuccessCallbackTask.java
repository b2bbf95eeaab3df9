/*
 * Holds a callback and a parsed JSON object so the success can be posted as a Runnable, and run
 * hands the object to onSuccess.
 */
package app.core;

import org.json.JSONObject;

/**
 * Main-thread delivery of a parsed response.
 */
public final class SuccessCallbackTask implements Runnable {
    public final MonetizeUtils.ApiCallback listener;
    public final JSONObject response;

     public SuccessCallbackTask(MonetizeUtils.ApiCallback listener, JSONObject response) {
         this.listener = listener;
        this.response = response;
    }

    public void run() {
        listener.onSuccess(response);
    }
}
