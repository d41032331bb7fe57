/*
 * Rebuilds an APK from a downloaded binary patch. startUpdate applies the patch to the local
 * source on a worker thread and writes the result to the patch path with ".patch" removed, which
 * is the path UpdateTask.install opens. cleanup removes the meta file, the patch and the rebuilt
 * file.
 */
package cn.m4399.operate.control.update.patch;

import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.control.update.BSpatch;

import java.io.File;
import java.io.IOException;

/**
 * Patch update task
 */
public class PatchUpdate extends UpdateTask {

    public PatchUpdate(Context context, String baseDir, String patchFilePath, String downloadUrl, String meta, boolean localSrcExists) {
        super(context, baseDir, patchFilePath, downloadUrl, meta, localSrcExists);
    }

    @Override
    public void startUpdate(final Handler handler, final String localSrc) {
        // When localSrcExists is set, no patch is applied and completion is signalled immediately.
        if (localSrcExists) {
            handler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, "/dl/game.apk.patch" becomes "/dl/game.apk"; replace strips every
                // occurrence of ".patch", not only a trailing one.
                final String targetPath = patchFilePath.replace(".patch", "");
                // Create file to store the patched result
                final File targetFile = new File(targetPath);
                // Patching starts from an empty target file. A failed createNewFile is only
                // printed, and patching still runs.
                if (null != targetFile && targetFile.exists()) {
                    targetFile.delete();
                }
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BSpatch.applyPatch(localSrc, patchFilePath, targetPath);
                // This message is sent from the worker thread; the Handler delivers it on its own
                // looper thread.
                handler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
            }
        }).start();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        File patch = new File(patchFilePath);
        if (null != patch && patch.exists()) {
            patch.delete();
        }
        File target = new File(patchFilePath.replace(".patch", ""));
        if (null != target && target.exists()) {
            target.delete();
        }
    }
}
