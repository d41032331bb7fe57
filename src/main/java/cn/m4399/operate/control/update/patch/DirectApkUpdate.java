/*
 * Download-then-install variant of UpdateTask where the downloaded file is itself the APK, so no
 * post-processing is needed.
 */
package cn.m4399.operate.control.update.patch;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Used to download apk then install it directly
 */
public class DirectApkUpdate extends UpdateTask {
    public DirectApkUpdate(Context context, String baseDir, String patchFilePath, String downloadUrl, String meta, boolean localSrcExists) {
        super(context, baseDir, patchFilePath, downloadUrl, meta, localSrcExists);
    }

    @Override
    public void startUpdate(Handler handler, String localSrc) {
        // There is nothing to rebuild, so completion is signalled at once on the caller's handler.
        handler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Removes the downloaded APK after the base class has deleted the meta file.
        File apk = new File(patchFilePath);
        if (apk.exists()) {
            apk.delete();
        }
    }
}
