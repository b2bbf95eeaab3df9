package com.evsanor.monetize;

/**
 * A rewarded video ad: load it, then show it once it is loaded; the listener hears the outcome.
 */
public interface RewardedVideo {
    void load();

    /**
     * show is meant for when this returns true.
     */
    boolean isLoaded();

    void show();

    void setRewardedVideoListener(RewardedVideoListener listener);

    interface RewardedVideoListener {
        void onRewardedVideoLoaded();

        void onRewardedVideoPlayed();

        void onRewardedVideoClosed(boolean isCompleteViewing);

        void onRewardedVideoError(int code, String message);
    }
}
