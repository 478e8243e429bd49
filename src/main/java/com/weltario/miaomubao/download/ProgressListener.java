/*
 * Download callbacks: progress on the network thread and on the UI thread, then success with the
 * file or a failure message.
 */
package com.weltario.miaomubao.download;

import java.io.File;

public interface ProgressListener {

    /**
     * 在网络线程实现
     */
    void onProgress(long bytesRead, long contentLength);

    /**
     * 在UI线程实现
     */
    void onProgressUi(long bytesRead, long contentLength);

    void onSuccess(File file);

    void onFailure(String msg);
}
