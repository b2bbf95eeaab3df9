/*
 * Turns the JSON reply of an ad request into a result for a ResultListener. A reply with code 0 is
 * parsed into AdData and handed to cacheAd. Any other code, a JSON error such as a missing code
 * field, or a failed call reaches notifyLoadFailed with a message. Each failure is also written to
 * EvsaNorLog.
 */
package app.rewarded;

import app.core.MonetizeUtils;
import app.core.EvsaNorLog;
import app.exception.ApiException;
import app.log.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseCallback implements MonetizeUtils.ApiCallback<JSONObject> {
    public final ResultListener listener;

    public ResponseCallback(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(JSONObject data) {
        String message;
        try {
            if (data.getInt("code") != 0) {
                EvsaNorLog.error("Unable to retrieve " + data.toString());

                message = "Unable to retrieve " + data.toString();
                listener.notifyLoadFailed(message);

                return;
            }

            // A JSONException thrown while parsing falls through to the catch below and is
            // reported as a load failure.
            AdData ad = AdData.parse(data);
            listener.cacheAd(ad);
        } catch (JSONException ex) {
            ex.printStackTrace();
            EvsaNorLog.error("Unable to retrieve " + ex.getMessage());

            message = ErrorReporter.newMessage("Unable to retrieve ").append(ex.getMessage()).toString();
            listener.notifyLoadFailed(message);
        }
    }

    @Override
    public void onError(ApiException ex) {
        ex.printStackTrace();
        EvsaNorLog.error("Unable to retrieve " + ex.getMessage());

        final String message = ErrorReporter.newMessage("Unable to retrieve ").append(ex.getMessage()).toString();
        listener.notifyLoadFailed(message);
    }
}
