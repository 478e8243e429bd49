/*
 * An unchanging pair of the source url and the local file that ApkDownloader writes to; neither is
 * checked for null here.
 */
package com.weltario.miaomubao.download;

import java.io.File;

/**
 * What to download and the file to save it to.
 */
public class DownloadRequest {

    private final String url;
    private final File destination;

    public DownloadRequest(String url, File destination) {
        this.url = url;
        this.destination = destination;
    }

    public String getUrl() {
        return url;
    }

    public File getDestination() {
        return destination;
    }
}
