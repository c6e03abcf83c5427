package com.sollaria.eldblelib;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Downloads a firmware file from the fleet server with Android's DownloadManager. When the
 * download completes, the Uri of the downloaded file is offered, as text, to the manager's
 * downloadStatusQ, where the firmware updater waits for it.
 */
class EldFirmwareDownload {
    /**
     * Set only by DownloadData, so CheckDownloadStatus needs DownloadData to have run first.
     */
    private DownloadManager downloadManager;
    /**
     * -1 until enqueue returns. The receiver compares each completion against it.
     */
    private long downloadId = -1;

    /**
     * Enqueues the download of a file.
     * @param fileUri the file on the fleet server
     * @param manager the manager whose downloadStatusQ is told when the download completes
     * @return the download's id
     */
    long DownloadData(Uri fileUri, final EldManager manager) {
        final Context context = manager.mAppContext;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered before enqueue, so a download that completes quickly still finds the receiver
        // in place.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is sent for every download. Other ids are ignored, and
                // the receiver stays registered for its own.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                // Unregistered once its own download completes, so each DownloadData call offers
                // at most one Uri.
                context.unregisterReceiver(this);
                Uri downloaded = downloadManager.getUriForDownloadedFile(downloadId);
                Log.i("ELD_FW_UPDATE", "download " + downloadId + " complete: " + downloaded);
                // A failed download has no Uri, so nothing is offered to downloadStatusQ. Its
                // state is read with CheckDownloadStatus.
                if (downloaded != null) {
                    manager.downloadStatusQ.offer(downloaded.toString());
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        downloadId = downloadManager.enqueue(new DownloadManager.Request(fileUri).setTitle("ELD firmware update"));
        return downloadId;
    }

    /**
     * @param id the download's id
     * @return "STATUS_SUCCESSFUL Filename:&lt;uri&gt;" when done, text containing "ERROR" when it
     * failed or is unknown, else the state it is in
     */
    String CheckDownloadStatus(long id) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        try {
            // An unknown id yields text containing "ERROR", like a failed download, so callers
            // need only test for "ERROR".
            if ((cursor == null) || !cursor.moveToFirst()) {
                return "ERROR: no download " + id;
            }
            switch (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    return "STATUS_SUCCESSFUL Filename:" + downloadManager.getUriForDownloadedFile(id);
                case DownloadManager.STATUS_FAILED:
                    return "STATUS_FAILED ERROR reason "
                            + cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                case DownloadManager.STATUS_PAUSED:
                    return "STATUS_PAUSED";
                case DownloadManager.STATUS_RUNNING:
                    return "STATUS_RUNNING";
                default:
                    // Covers STATUS_PENDING and any status value not handled above.
                    return "STATUS_PENDING";
            }
        } finally {
            // Runs on every return path, including the early "no download" one, so the cursor is
            // always closed once opened.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
