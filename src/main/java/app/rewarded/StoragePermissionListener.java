/*
 * Alert callback that RewardedVideoDialog uses after storage access was denied. The positive
 * button passes the dialog's application context to MonetizeUtils.openAppSettings and logs any
 * failure. The negative button does nothing.
 */
package app.rewarded;

import android.content.Context;

import app.core.MonetizeUtils;
import app.dialog.DialogCallback;
import app.log.ErrorReporter;

public class StoragePermissionListener implements DialogCallback {

    public final RewardedVideoDialog dialog;

    public StoragePermissionListener(RewardedVideoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPositive() {
        try {
            final Context application = this.dialog.getContext().getApplicationContext();
            MonetizeUtils.openAppSettings(application);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Launch setting error "));
        }
    }

    @Override
    public void onNegative() {
    }
}
