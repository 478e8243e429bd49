/*
 * Callbacks for a download's success, failure and progress; OnDownloadListenerImpl makes
 * onThreadUpdateProgress a no-op, so subclasses need implement only the other three.
 */
package com.weltario.miaomubao.downloader;

import java.io.File;

public interface OnDownloadListener {
    void onDownloadSuccess(File file);

    void onDownloadFailure(String message);

    void onUpdateProgress(long current, long progress);

    void onThreadUpdateProgress(long current, long progress);

    abstract class OnDownloadListenerImpl implements OnDownloadListener {
        @Override
        public void onThreadUpdateProgress(long current, long progress) {

        }
    }
}
