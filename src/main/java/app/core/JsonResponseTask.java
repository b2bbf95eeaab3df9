/*
 * Posts a body to a URL, parses the reply as a JSON object and reports the outcome to an
 * ApiCallback. Success and failure are both posted through the main handler, so the callback runs
 * on the main looper thread whichever thread runs this task.
 */
package app.core;

import app.exception.ApiException;
import app.log.ErrorReporter;

import org.json.JSONObject;

public final class JsonResponseTask implements Runnable {

    public final MonetizeUtils.ApiCallback listener;
    public final String url;
    public final String body;

    public void run() {
        try {
            JSONObject response = new JSONObject(MonetizeUtils.postWithRetry(url, body));
            SuccessCallbackTask task = new SuccessCallbackTask(listener, response);
            AsyncExecutors.getMainHandler().post(task);
        } catch (Exception e) {
            EvsaNorLog.error(ErrorReporter.newMessage("Async post:").append(url).append(" Body: ").append(body).append(" Error:").append(e.getMessage()).toString());
            ApiException error = new ApiException(0,
                     e.getMessage(),
                    e);
            ErrorCallbackTask task = new ErrorCallbackTask(listener, error);
            AsyncExecutors.getMainHandler().post(task);
        }

    }

    public JsonResponseTask(MonetizeUtils.ApiCallback callback, String url, String body) {
        this.listener = callback;
        this.url = url;
        this.body = body;
    }
}
