/*
 * Routes DownloadManager broadcasts to the app's shared Downloader: a finished download is handed
 * over by id, and a click on the download notification opens the system downloads list.
 */
package com.talderex.event.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talderex.event.EventApplication;
import com.talderex.event.app.Downloader;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "intent:" + intent);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 marks a missing id extra, so the check below skips such broadcasts.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "download complete id:" + id);
            if (id >= 0) {
                getDownloader(context).handleDownloadComplete(id);
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            getDownloader(context).showDownloadActivity();
        }
    }

    private Downloader getDownloader(Context context) {
        // Relies on the application object being an EventApplication; any other class makes this
        // cast throw.
        return ((EventApplication) context.getApplicationContext()).getDownloader();
    }

}
