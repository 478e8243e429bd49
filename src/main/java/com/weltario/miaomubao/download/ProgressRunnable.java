/*
 * Delivers one UI-thread progress update when the handler runs it.
 */
package com.weltario.miaomubao.download;

class ProgressRunnable implements Runnable {

    final ProgressSource progressSource;
    final long totalBytes;

    ProgressRunnable(ProgressSource progressSource, long totalBytes) {
        this.progressSource = progressSource;
        this.totalBytes = totalBytes;
    }

    @Override
    public void run() {
        // Reads totalBytesRead when it runs rather than when it was posted, so later chunks may
        // already be counted.
        progressSource.responseBody.listener.onProgressUi(progressSource.totalBytesRead, totalBytes);
    }
}
