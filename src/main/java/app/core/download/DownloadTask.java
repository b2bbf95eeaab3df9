package app.core.download;

/** A download that can be started. */
public interface DownloadTask {
    /**
     * Begins the download this task was made for.
     */
    void start();
}
