/*
 * Fetches a file with OkHttp on its own thread and writes it to the request's destination. Each
 * response body is wrapped in a ProgressResponseBody, which is given the shared main-thread
 * Handler and this object as its listener. Success and failure are posted through that Handler to
 * onSuccess or onFailure, so subclasses get onDownloadComplete on the main thread. builder and
 * notificationManager stay null in silent mode and are checked before use. destination and
 * lastPercent belong to the instance, so one instance handles one download at a time.
 */
package com.weltario.miaomubao.download;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.weltario.miaomubao.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an update file on a worker thread, showing its progress in a notification, and calls
 * onDownloadComplete on the main thread with the saved file.
 */
public abstract class ApkDownloader implements ProgressListener {

    private static final int NOTIFICATION_ID = 0x7e57;
    /**
     * Keeps the application context, so the downloader does not hold on to the Activity.
     */
    private final Context context;
    private final int iconRes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private File destination;
    /**
     * Starts at -1, so the first known percent, even 0, always updates the notification.
     */
    private int lastPercent = -1;

    public ApkDownloader(Activity activity, int iconRes) {
        this.context = activity.getApplicationContext();
        this.iconRes = iconRes;
    }

    public abstract void onDownloadComplete(File downloadFile);

    /**
     * Starts the download; with silent set no progress notification is shown.
     */
    public void download(final DownloadRequest request, boolean silent) {
        destination = request.getDestination();
        if (!silent) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Shows an indeterminate bar until a progress report with a known length arrives;
            // setOnlyAlertOnce stops each later update from alerting again.
            builder = new NotificationCompat.Builder(context, "miaomubao")
                    .setSmallIcon(iconRes)
                    .setContentTitle(destination.getName())
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, true);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        // A new client is built for each download. The network interceptor swaps each response
        // body for a ProgressResponseBody, so the bytes read by the copy loop below also drive the
        // progress callbacks.
        final OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder()
                            .body(new ProgressResponseBody(handler, response.body(), ApkDownloader.this))
                            .build();
                })
                .build();
        new Thread(() -> {
            Request httpRequest = new Request.Builder().url(request.getUrl()).build();
            // try-with-resources closes the response on every path, including the early return for
            // an error code.
            try (Response response = client.newCall(httpRequest).execute()) {
                // Any non-2xx code fails without creating the file; for example, a 404 reports
                // "HTTP 404".
                if (!response.isSuccessful()) {
                    postFailure("HTTP " + response.code());
                    return;
                }
                File parent = destination.getParentFile();
                // If the parent folders still cannot be made, FileOutputStream throws and the
                // catch below reports the failure.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    // Copies in 8192-byte chunks until read returns -1; opening FileOutputStream
                    // cuts any earlier file at the destination to zero length.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // Posted only after both streams have closed, so the file is complete when
                // onDownloadComplete sees it.
                handler.post(() -> onSuccess(destination));
            } catch (IOException e) {
                // Read, write and network errors all end up here. The message may be null, which
                // logs as "download failed: null".
                postFailure(e.getMessage());
            }
        }, "ApkDownloader").start();
    }

    private void postFailure(final String msg) {
        handler.post(() -> onFailure(msg));
    }

    @Override
    public void onProgress(long bytesRead, long contentLength) {
    }

    @Override
    public void onProgressUi(long bytesRead, long contentLength) {
        // In silent mode (no builder), or when the length is unknown (0 or less), no percentage is
        // shown; this also keeps the division below from dividing by zero.
        if (builder == null || contentLength <= 0) {
            return;
        }
        // Multiplies before dividing, in long arithmetic; for example, 512000 of 2048000 bytes
        // gives 25. The notification is sent again only when the whole percent changes.
        int percent = (int) (bytesRead * 100 / contentLength);
        if (percent != lastPercent) {
            lastPercent = percent;
            builder.setProgress(100, percent, false).setContentText(percent + "%");
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onSuccess(File file) {
        // Removes the progress notification; in silent mode there is none to cancel.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        onDownloadComplete(file);
    }

    @Override
    public void onFailure(String msg) {
        LogUtils.error("download failed: " + msg);
        // Deletes any partly written file. The notification, if any, stays up with its bar cleared
        // and a failure text.
        destination.delete();
        if (builder != null) {
            builder.setProgress(0, 0, false).setContentText("下载失败");
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
