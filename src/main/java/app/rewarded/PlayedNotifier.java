/*
 * Runnable that reports playback to the owner's listener as read at run time; nothing happens when
 * no listener is set.
 */
package app.rewarded;

import com.evsanor.monetize.RewardedVideo;

public class PlayedNotifier implements Runnable {
    public final RewardedVideoImpl owner;

    public PlayedNotifier(RewardedVideoImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        RewardedVideo.RewardedVideoListener listener = owner.listener;
        if (listener != null) {
            listener.onRewardedVideoPlayed();
        }
    }
}
