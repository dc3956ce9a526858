/*
 * Queues web downloads through the system DownloadManager and, once one finishes, opens the saved
 * file with an app registered for its media type. download builds a request for http or https URLs
 * that have a path and enqueues it. The system later reports completion with a download id, which
 * handleDownloadComplete uses to read the file's media type and uri from the download database
 * before sending a view intent. showDownloadActivity opens the system downloads list.
 */
package com.talderex.event.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talderex.event.R;

public class Downloader {
    private static final String TAG = "Downloader";

    private DownloadManager mDownloadManager;

    /**
     * Host context, used to reach the download service and start activities.
     */
    private Context mContext;

    public Downloader(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager)
                mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void download(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path  = uri.getPath();
        try {
            if (!TextUtils.isEmpty(path) && (TextUtils.equals(scheme, "http") || TextUtils
                    .equals(scheme, "https"))) {
                DownloadManager.Request request = buildRequest(uri);
                mDownloadManager.enqueue(request);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "download " + url + ", failed " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Takes the id of a finished download; the media type is read first so the intent can pick the
     * matching app.
     */
    public void handleDownloadComplete(long id) {
        String mimeType = getMimeTypeForDownloadedFile(id);
        getUriForDownloadedFile(id);
        startActivityForDownloadFile(id, mimeType);
    }

    public void showDownloadActivity() {
        try {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // NEW_TASK is needed because the context may not be an activity, as when this is
            // called from a broadcast receiver.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // ignore
        }
    }

    private DownloadManager.Request buildRequest(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The last path segment is both the title and the file name, e.g. "app.apk" for
        // ".../files/app.apk", saved in the public Downloads folder.
        String path = uri.getLastPathSegment();
        request.setTitle(path)
                .setDescription(mContext.getString(R.string.download_description))
                .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, path);
        // The notification visibility setter exists only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        return request;
    }

    private String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(id);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            // Null is returned when the query yields no cursor or no row for the id; the cursor is
            // closed on every path.
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_MEDIA_TYPE));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Uri getUriForDownloadedFile(long id) {
        // From Honeycomb on, the manager resolves the uri itself; the fallback below parses
        // COLUMN_LOCAL_URI instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return mDownloadManager.getUriForDownloadedFile(id);
        }
        // older platforms: read the local uri from the download database
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(id);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            return Uri.parse(cursor.getString(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void startActivityForDownloadFile(long id, String mimeType) {
        Uri uri = getUriForDownloadedFile(id);

        if (uri != null) {
            startInstallActivity(uri, mimeType);
        }
    }

    /**
     * Opens the file with the app for its media type: the package installer for a package.
     */
    private void startInstallActivity(final Uri uri, String mimeType) {
            try {
                Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                apkIntent.setDataAndType(uri, mimeType);
                apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(apkIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mContext, R.string.open_download_failed, Toast.LENGTH_SHORT).show();
            }
    }
}
