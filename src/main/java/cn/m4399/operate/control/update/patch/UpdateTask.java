/*
 * Downloads an update file over HTTP with resume support and hands it to the system installer.
 * create picks PatchUpdate or DirectApkUpdate from the UpgradeInfo. download writes a meta file
 * under baseDir, then streams into patchFilePath and forwards start, progress, success and failure
 * to an OnDownloadListener. Each subclass's startUpdate posts MSG_DOWNLOAD_FINISHED to a Handler
 * once the installable file is ready. install opens the path with ".patch" removed, and cleanup
 * deletes the meta file while subclasses delete their own files.
 */
package cn.m4399.operate.control.update.patch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.UpgradeInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

/**
 * abstract update task
 */
public abstract class UpdateTask {
    /**
     * Message code that each subclass's startUpdate sends as an empty message to the caller's
     * Handler.
     */
    public static int MSG_DOWNLOAD_FINISHED;
    protected Context mContext;
    protected String baseDir;
    protected String downloadUrl;
    protected String metaContent;
    protected boolean localSrcExists;
    protected String patchFilePath;
    protected OperateCenter.OnDownloadListener downloadListener;
    /**
     * Each task has its own client, so cancel only affects requests made by this task.
     */
    private AsyncHttpClient httpClient;

    public UpdateTask(Context context, String baseDir, String patchFilePath, String url, String meta, boolean localSrcExists) {
        mContext = context;
        this.patchFilePath = patchFilePath;
        this.downloadUrl = url;
        this.baseDir = baseDir;
        this.metaContent = meta;
        this.localSrcExists = localSrcExists;
        httpClient = new AsyncHttpClient();
    }

    /**
     * Patch updates use the patch URL and patch meta; all others use the full APK URL and APK
     * meta. Both kinds share the same base dir, file path and local-source flag.
     */
    public static UpdateTask create(Context context, UpgradeInfo info) {
        boolean localSrcExists = info.hasLocalSrc();
        String patchFilePath = info.getFilePath();
        if (info.isPatch()) {
            String meta = info.getPatchMeta();
            String downloadUrl = info.getPatchUrl();
            return new PatchUpdate(context, info.getBaseDir(), patchFilePath, downloadUrl, meta, localSrcExists);
        } else {
            String meta = info.getApkMeta();
            String downloadUrl = info.getApkUrl();
            return new DirectApkUpdate(context, info.getBaseDir(), patchFilePath, downloadUrl, meta, localSrcExists);
        }
    }

    public boolean haveLocalSrc() {
        return localSrcExists;
    }

    /**
     * createNewFile returns false when the file already exists, which leaves partial content in
     * place so a later download can resume from its length. download does not check the result.
     */
    private boolean createPatchFile() {
        writeMeta();
        File patchFile = new File(patchFilePath);
        if (null != patchFile) {
            try {
                return patchFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void download(OperateCenter.OnDownloadListener downloadListener) {
        // Create file to save patch file
        createPatchFile();

        this.downloadListener = downloadListener;
        final File file = new File(patchFilePath);
        Logger.debug("doDownload, " + downloadUrl);

        // RangeFileAsyncHttpResponseHandler requests bytes from the file's current length onward
        // and appends them, so an interrupted download continues where it stopped.
        httpClient.get(mContext, downloadUrl, new RangeFileAsyncHttpResponseHandler(file) {
            @Override
            public void onStart() {
                super.onStart();
                Logger.verbose("doDownload, onStart...");

                // The listener is read again on every callback because cancel may have cleared it,
                // which silences any later callbacks.
                if (null != UpdateTask.this.downloadListener) {
                    UpdateTask.this.downloadListener.onDownloadStart();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                String log = "doDownload, onProgress, written:total = " +
                        bytesWritten + ": " + totalSize;
                Logger.verbose(log);
                if (null != UpdateTask.this.downloadListener) {
                    UpdateTask.this.downloadListener.onDownloadProgress(bytesWritten, totalSize);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                String log = "doDownload, dowload onFailure: " + throwable.getMessage();
                Logger.verbose(log);
                if (null != UpdateTask.this.downloadListener) {
                    UpdateTask.this.downloadListener.onDownloadFail(statusCode, throwable.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(int httpStatus, Header[] headers, File file) {
                Logger.debug("doDownload, download patch(apk) onSuccess " + httpStatus);
                if (null != UpdateTask.this.downloadListener) {
                    // 200 is a full response and 206 a partial one. 416 means the requested range
                    // starts at or past the end of the resource, which happens when the file is
                    // already complete, so it also counts as success. For example, a fully
                    // downloaded 5000000-byte file requests bytes=5000000- and gets 416.
                    if (200 == httpStatus || 416 == httpStatus || 206 == httpStatus) {
                        UpdateTask.this.downloadListener.onDownloadSuccess();
                    } else {
                        Logger.verbose("doDownload, abnormal circumstance in download progress : {" + httpStatus + "}");
                        UpdateTask.this.downloadListener.onDownloadFail(httpStatus, null);
                    }
                }
            }
        });

    }

    public void cancel() {
        // Interrupts in-flight requests and drops the listener so that no further callbacks reach
        // the caller. The partial file and the meta file stay on disk for a resume or for cleanup.
        httpClient.cancelRequests(mContext, true);
        downloadListener = null;
    }

    public abstract void startUpdate(final Handler handler, final String localSrc);

    public void install() {
        // The installable file is expected at the patch path with ".patch" removed; for
        // PatchUpdate this is the rebuilt APK.
        installApk(patchFilePath.replace(".patch", ""));
    }

    public void cleanup() {
        deleteMeta();
    }

    /**
     * Returns -1 when the path is not an existing regular file and 0 otherwise. It also returns 0
     * when starting the installer throws, because that exception is only logged.
     */
    public int installApk(String apkPath) {
        File apkFile = new File(apkPath);
        if (null == apkFile || !apkFile.exists() || !apkFile.isFile()) {
            return -1;
        }
        FileUtil.chmod(apkFile, "");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This flag is required because mContext need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            Logger.verbose("Prepare install apk: %s, %s", apkPath, mContext.getPackageName());
            Uri uri = FileProvider.getUriForFile(mContext,
                    mContext.getPackageName() + ".operate.FileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        }
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error("Install apk failed: %s", e.getMessage());
        }
        return 0;
    }

    private void writeMeta() {
        // The meta content goes into a hidden file under baseDir before the download starts, and
        // cleanup removes it.
        FileUtil.writeString(new File(baseDir + "/.upgrade_meta"), metaContent);
    }

    private void deleteMeta() {
        File meta = new File(baseDir + "/.upgrade_meta");
        if (null != meta && meta.exists()) {
            meta.delete();
        }
    }
}
