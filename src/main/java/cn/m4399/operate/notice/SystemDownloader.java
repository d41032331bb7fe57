/*
 * Hands a URL to Android's DownloadManager so the file is saved in the public Downloads directory
 * with a completion notification. When external storage is unavailable, only an error toast is
 * shown. When enqueueing throws, the URL is opened with an ACTION_VIEW intent so another app can
 * handle it.
 */
package cn.m4399.operate.notice;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.io.File;

public class SystemDownloader {
    public static void download(Context context, String url) {
        if (null == context || TextUtils.isEmpty(url)) {
            Logger.verbose("context is null or url is empty,can't download");
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (null != getDownloadDir()) {
            String fileName = url.substring(url.lastIndexOf('/'));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setDescription(ResourceUtils.getString("m4399_ope_usercenter_download_dest_tip"));
            // Notification visibility is only set when the API level is above 11.
            if (Build.VERSION.SDK_INT > 11) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                downloadManager.enqueue(request);
                Toast.makeText(context, ResourceUtils.getString("m4399_ope_usercenter_download_tips"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // If the download manager rejects the request, the raw URL is passed to whatever
                // activity handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, ResourceUtils.getString("m4399_ope_usercenter_download_error_no_storage"), Toast.LENGTH_LONG).show();
        }
    }

    private static File getDownloadDir() {
        // Returns the Downloads directory only when storage is mounted and the directory exists or
        // can be created. Otherwise it returns null, which download treats as no storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            return downloadDir.exists() || downloadDir.mkdirs() ? downloadDir : null;
        }
        return null;
    }
}
