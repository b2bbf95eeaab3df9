/*
 * Serializable record of one download's identity, target, progress and state, the form in which it
 * is stored and carried in intents.
 */
package com.evsanor.monetize.common.apkdownload.internal;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One internal download, as stored in its row and broadcast. State: 2 downloading, 3 paused or
 * stopped, 4 finished, 5 failed.
 */
public class DownloadInfo implements Serializable {
    private String id;
    private String title;
    private String url;
    private String path;
    /**
     * Total bytes; 0 or less when unknown, which the notification shows as an indeterminate bar.
     */
    private long size;
    /**
     * Bytes written so far; against size it gives the percentage shown, 500000 of 2000000 being
     * 25.
     */
    private long downloadedSize;
    private int state;

    /** The same url and target path always give the same id. */
    public static String generateId(String url, String path) {
        // The newline keeps url and path apart in the hashed text, so either one changing changes
        // the id, while the same pair always finds the same download.
        return UUID.nameUUIDFromBytes((url + "\n" + path).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
