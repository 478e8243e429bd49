/*
 * Wraps an OkHttp response body so that reading it reports progress. source() wraps the real
 * source in a ProgressSource, which calls the listener on the reading thread and posts a
 * ProgressRunnable to the handler for the UI thread.
 */
package com.weltario.miaomubao.download;

import android.os.Handler;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    final Handler handler;
    private final ResponseBody body;
    final ProgressListener listener;

    private BufferedSource bufferedSource;

    public ProgressResponseBody(Handler handler, ResponseBody body, ProgressListener listener) {
        this.handler = handler;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The wrapper is created once and cached, so every caller reads through the same counting
        // source and totalBytesRead is never reset.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ProgressSource(this, source);
    }

}
