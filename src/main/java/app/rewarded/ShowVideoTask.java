/*
 * Runs on the main thread to show the owner's cached ad in a RewardedVideoDialog, or to report why
 * it cannot. It checks for an ad and then its expiry. When there is no ad, it tells a pending load
 * (error 32) apart from no load at all (error 33).
 */
package app.rewarded;

import app.core.WebViewPool;
import app.log.ErrorReporter;

public class ShowVideoTask implements Runnable {
    public final RewardedVideoImpl owner;

    public ShowVideoTask(RewardedVideoImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.ad != null) {
                if (System.currentTimeMillis() > owner.expireTime) {
                    owner.notifyError(17,
                            "Current ad was invalided, please reload it.");
                } else {
                    // The dialog gets a pooled WebView, and the owner acts as its video
                    // controller.
                    owner.dialog = new RewardedVideoDialog(owner.context, owner.appId,
                            owner.deviceId, owner.ad, owner.useTextureView,
                            WebViewPool.INSTANCE.obtain(owner.context), owner);
                    owner.dialog.show();
                }
            } else {
                if (owner.loading.get()) {
                    owner.notifyError(32,
                            "Advertisement is still loading.");
                } else {
                    owner.notifyError(33, "Please load advertisement first.");
                }
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is logged and reported as error 35.
            ErrorReporter.logException(e, ErrorReporter.newMessage("Show rewarded video error "));
            owner.notifyError(35, e.getMessage());
        }
    }
}
