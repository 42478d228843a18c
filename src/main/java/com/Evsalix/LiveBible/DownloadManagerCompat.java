/*
 * Queues a URL with the system DownloadManager and returns the download id, or 0 when there is no
 * download service or storage permission is missing. In the missing-permission case, the
 * permission is requested and nothing is enqueued. The target is either the given file or a public
 * directory chosen from the URL's type.
 */
package com.Evsalix.LiveBible;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.Evsalix.LiveBible.util.URLUtils;

import java.io.File;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class DownloadManagerCompat {
    /**
     * 1002 is the same request code passed to requestPermissions at the end of the method.
     */
    @AfterPermissionGranted(1002)
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long queueDownload(FragmentActivity activity, String downloadUrl, File downloadFile) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null)
            return 0;

        DownloadManager.Request downloadRequest =
                new DownloadManager.Request(Uri.parse(downloadUrl));
        // The URL's file part serves as both the notification title and, below, the destination
        // file name.
        downloadRequest.setTitle(URLUtils.getFilePart(downloadUrl));
        downloadRequest.setVisibleInDownloadsUi(true);
        downloadRequest.setShowRunningNotification(true);

        if (downloadFile == null) {
            String downloadDir = Environment.DIRECTORY_DOWNLOADS;
            if (URLUtils.isAudio(downloadUrl, "")) {
                downloadDir = Environment.DIRECTORY_MUSIC;
            }
            // The video check runs after the audio check, so a URL matching both goes to the
            // Movies directory.
            if (URLUtils.isVideo(downloadUrl, "")) {
                downloadDir = Environment.DIRECTORY_MOVIES;
            }
            downloadRequest.setDestinationInExternalPublicDir(downloadDir, URLUtils.getFilePart(downloadUrl));
        } else {
            downloadRequest.setDestinationUri(Uri.fromFile(downloadFile));
        }

        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The request is built first but enqueued only when the permission is already held.
        if (EasyPermissions.hasPermissions(activity, perms)) {
            return downloadManager.enqueue(downloadRequest);
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_sdcard_access),
                    1002, perms);
        }

        return 0;
    }
}
