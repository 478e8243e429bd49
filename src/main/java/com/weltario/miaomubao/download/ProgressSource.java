/*
 * Counts the bytes as the wrapped source is read and reports every read to the listener.
 */
package com.weltario.miaomubao.download;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

class ProgressSource extends ForwardingSource {
    long totalBytesRead = 0;
    final ProgressResponseBody responseBody;

    ProgressSource(ProgressResponseBody responseBody, Source source) {
        super(source);
        this.responseBody = responseBody;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long bytesRead = super.read(sink, byteCount);

        //read() returns the number of bytes read, or -1 if this source is exhausted.
        if (responseBody.listener != null) {
            // The final -1 read adds nothing but still triggers both callbacks, so listeners get
            // one last update at the full count.
            totalBytesRead += bytesRead != -1 ? bytesRead : 0;

            // OkHttp returns -1 when the length is unknown, so listeners must handle a negative
            // total.
            long totalBytes = responseBody.contentLength();

            //在网络线程实现
            responseBody.listener.onProgress(totalBytesRead, totalBytes);

            //在UI线程实现
            responseBody.handler.post(new ProgressRunnable(this, totalBytes));
        }

        return bytesRead;
    }
}
