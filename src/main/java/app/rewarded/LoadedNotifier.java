/*
 * Runnable posted by notifyLoaded that reports a finished load to whatever listener the owner
 * holds when it runs, if any.
 */
package app.rewarded;

import com.evsanor.monetize.RewardedVideo;

public class LoadedNotifier implements Runnable {
    public final RewardedVideoImpl owner;

    public LoadedNotifier(RewardedVideoImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        RewardedVideo.RewardedVideoListener listener = owner.listener;
        if (listener != null) {
            listener.onRewardedVideoLoaded();
        }
    }
}
