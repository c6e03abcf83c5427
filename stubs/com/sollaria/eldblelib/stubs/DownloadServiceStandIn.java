/*
 * Stand-in for Android's download service, which does not run under Robolectric (its
 * DownloadManager shadow only keeps the requests). For each request enqueued, it fetches the
 * Uri, makes the bytes readable at the content Uri that getUriForDownloadedFile gives, marks the
 * request successful (failed on an HTTP error or no answer) and sends ACTION_DOWNLOAD_COMPLETE
 * with the download's id.
 */
package com.sollaria.eldblelib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadServiceStandIn {
    private final Context context;
    private final DownloadManager downloadManager;
    private final Thread worker;
    private volatile boolean running = true;

    public DownloadServiceStandIn(Context context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        worker = new Thread(this::work, "download-service");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        running = false;
        worker.interrupt();
    }

    private void work() {
        ShadowDownloadManager shadow = shadowOf(downloadManager);
        long nextId = 0;
        while (running) {
            DownloadManager.Request request = shadow.getRequest(nextId);
            if (request == null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            long id = nextId++;
            ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
            byte[] file = fetch(shadowRequest.getUri());
            new Handler(Looper.getMainLooper()).post(() -> complete(id, shadowRequest, file));
        }
    }

    private static byte[] fetch(Uri uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private void complete(long id, ShadowDownloadManager.ShadowRequest request, byte[] file) {
        if (file != null) {
            request.setTotalSize(file.length);
            request.setBytesSoFar(file.length);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowOf(context.getContentResolver()).registerInputStream(
                    downloadManager.getUriForDownloadedFile(id), new ByteArrayInputStream(file));
        } else {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
