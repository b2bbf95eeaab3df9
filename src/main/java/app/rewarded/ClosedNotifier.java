/*
 * Runnable that tells the owner's current listener the ad was closed, passing whether a reward was
 * earned; it does nothing if no listener is set.
 */
package app.rewarded;

import com.evsanor.monetize.RewardedVideo;

public class ClosedNotifier implements Runnable {
    public final RewardedVideoImpl owner;
    public final boolean rewarded;

    public ClosedNotifier(RewardedVideoImpl owner, boolean rewarded) {
        this.owner = owner;
        this.rewarded = rewarded;
    }

    @Override
    public void run() {
        RewardedVideo.RewardedVideoListener listener = owner.listener;
        if (listener != null) {
            listener.onRewardedVideoClosed(rewarded);
        }
    }
}
