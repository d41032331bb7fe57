package cn.m4399.operate.control.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.patch.UpdateTask;
import cn.m4399.operate.core.ApiUrls;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.notice.FileDigest;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Game update: asks the server for a newer version, downloads the new apk or a patch to it into
 * getFilesDir()/upgrade, builds and checks the new apk and hands it to the system installer.
 */
public class UpdateManager {
    /**
     * One per process through getInstance. init must run before checkUpdate, which reads baseDir
     * and context.
     */
    private static UpdateManager instance;
    private Context context;
    private File baseDir;
    private cn.m4399.operate.model.UpgradeInfo info;
    /**
     * Both are replaced by each check that finds an update. task is null until then, and again
     * after an md5 failure.
     */
    private UpdateTask task;

    // The new apk is ready (patched on a worker thread, or downloaded whole): install it if its md5 holds.
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler goes only to task.startUpdate, so this runs when the task reports. The
            // apk at getApkPath must hash to apk_md5 before the installer sees it, whether it was
            // patched or downloaded.
            if (info.getApkMeta().equals(FileDigest.hexDigest(new File(info.getApkPath())))) {
                task.install();
            } else {
                Logger.error("Upgrade apk md5 mismatch, cleaned up");
                task.cleanup();
            }
            return true;
        }
    });

    /**
     * synchronized so two first callers can't build two managers.
     */
    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so an activity passed in isn't held by the singleton.
        this.context = context.getApplicationContext();
        baseDir = new File(this.context.getFilesDir(), "upgrade");
    }

    /**
     * A game adapted to auto update is updated by the SDK itself: check, download, install.
     */
    public void onConfigLoaded() {
        if (!SdkEnvironment.getInstance().getGameInfo().isAutoUpdateAdapted()) {
            return;
        }
        // Progress is ignored and a failed download is only logged. Success goes straight to
        // install, which checks the md5 first.
        checkUpdate(new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo result) {
                Logger.debug("Auto update: " + result);
                if (result.getResultCode() == UpgradeInfo.APK_CHECK_NEED_UPDATE) {
                    download(new OperateCenter.OnDownloadListener() {
                        @Override
                        public void onDownloadStart() {
                        }

                        @Override
                        public void onDownloadProgress(long current, long total) {
                        }

                        @Override
                        public void onDownloadFail(int errorCode, String message) {
                            Logger.error("Auto update download failed: %d, %s", errorCode, message);
                        }

                        @Override
                        public void onDownloadSuccess() {
                            install();
                        }
                    });
                }
            }
        });
    }

    public void checkUpdate(final OperateCenter.OnCheckFinishedListener l) {
        // A missing directory that can't be made ends the check before any request is sent.
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
            l.onCheckResponse(result(UpgradeInfo.APK_CHECK_STORAGE_ERROR, "m4399_ope_update_result_storage_error"));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        // Sends the md5 of the installed apk, the same file that install() patches from.
        params.put("md5", FileDigest.hexDigest(new File(context.getApplicationInfo().sourceDir)));
        new HttpClient().post(ApiUrls.UPDATE_CHECK, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                l.onCheckResponse(onChecked(response));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                l.onCheckResponse(result(UpgradeInfo.APK_CHECK_ERROR, "m4399_ope_update_result_check_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                l.onCheckResponse(result(UpgradeInfo.APK_CHECK_ERROR, "m4399_ope_update_result_check_error"));
            }
        });
    }

    private UpgradeInfo onChecked(JSONObject response) {
        JSONObject result = response.optJSONObject("result");
        // Anything but code 200 with a result object counts as a failed check.
        if (response.optInt("code") != 200 || result == null) {
            return result(UpgradeInfo.APK_CHECK_ERROR, "m4399_ope_update_result_check_error");
        }
        if (!result.optBoolean("update")) {
            return result(UpgradeInfo.APK_CHECK_NO_UPDATE, "m4399_ope_update_result_no_update");
        }
        // A new info hashes whatever apk already sits in baseDir, and that sets hasLocalSrc.
        info = new cn.m4399.operate.model.UpgradeInfo(baseDir.getPath(), result);
        task = UpdateTask.create(context, info);
        if (!info.hasLocalSrc()) {
            // Another download's files go; a whole new apk that fails its md5 goes too and is reported.
            boolean sameMeta = readMeta().equals(info.isPatch() ? info.getPatchMeta() : info.getApkMeta());
            // Worked case: the meta matches and the apk is apk_size bytes long, yet hasLocalSrc is
            // false, so its md5 is wrong. A shorter file with matching meta is kept for the task.
            boolean broken = sameMeta && new File(info.getApkPath()).length() == info.getApkSize();
            if (!sameMeta || broken) {
                task.cleanup();
            }
            if (broken) {
                // Without a task, download() fails with 54 until the next check.
                task = null;
                return result(UpgradeInfo.APK_CHECK_APK_MD5, "m4399_ope_update_result_md5_error");
            }
        }
        // The size shown is the patch's for a patch, otherwise the apk's. The field after it is
        // always the full apk size.
        return new UpgradeInfo(UpgradeInfo.APK_CHECK_NEED_UPDATE,
                ResourceUtils.getString("m4399_ope_update_result_update_now"),
                info.isPatch() ? UpgradeInfo.UPGRADE_TYPE_PATCH : UpgradeInfo.UPGRADE_TYPE_APK,
                result.optString("version_name"), result.optString("version_code"), result.optString("notes"),
                result.optString("time"), result.optString(info.isPatch() ? "patch_size" : "apk_size"),
                result.optString("apk_size"), result.optBoolean("compulsory"), info.hasLocalSrc());
    }

    private String readMeta() {
        try (Scanner scanner = new Scanner(new File(baseDir, ".upgrade_meta"), "UTF-8")) {
            // The \\A delimiter reads the whole file as one token. A missing or empty file gives
            // "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static UpgradeInfo result(int code, String message) {
        return new UpgradeInfo(code, ResourceUtils.getString(message));
    }

    public void download(OperateCenter.OnDownloadListener l) {
        if (task == null) {
            // There is no task: either no check has offered an update, or its apk failed its md5.
            l.onDownloadFail(54, OperateCenter.getResultMsg(54));
        } else if (task.haveLocalSrc()) {
            // The whole apk is already here, so nothing is fetched.
            l.onDownloadSuccess();
        } else {
            task.download(l);
        }
    }

    public void install() {
        if (task != null) {
            // The installed apk is the old file a patch is applied to. The handler hears when the
            // new apk is ready.
            task.startUpdate(handler, context.getApplicationInfo().sourceDir);
        }
    }

    public void destroy() {
        // Does nothing before a check has made a task.
        if (task != null) {
            task.cancel();
        }
    }
}
