/*
 * Receives a loaded ad, or a message when loading failed.
 */
package app.rewarded;

public interface ResultListener<T> {
    void cacheAd(T ad);

    void notifyLoadFailed(String message);
}
