package com.evsanor.monetize.common.apkdownload.internal;

import java.io.Serializable;

/** What the download service is asked to fetch: a title, the target file path, the url and the request type. */
public class DownloadRequest implements Serializable {
    public final String title;
    public final String url;
    public final String path;
    public final int type;

    /**
     * Note the order: path comes before url here.
     */
    public DownloadRequest(String title, String path, String url, int type) {
        this.title = title;
        this.url = url;
        this.path = path;
        this.type = type;
    }
}
