package cn.m4399.operate.model;

import cn.m4399.operate.notice.FileDigest;

import org.json.JSONObject;

import java.io.File;

/**
 * What the last update check offers to download into baseDir: the new apk, or a patch to it.
 * The metas are the md5s of the files; the new apk's md5 is also its check after install.
 */
public class UpgradeInfo {
    private final String baseDir;
    private final String apkUrl;
    private final String apkMeta;
    private final String patchUrl;
    private final String patchMeta;
    private final long apkSize;
    private final boolean localSrc;

    public UpgradeInfo(String baseDir, JSONObject result) {
        this.baseDir = baseDir;
        apkUrl = result.optString("apk_url");
        apkMeta = result.optString("apk_md5");
        patchUrl = result.optString("patch_url");
        patchMeta = result.optString("patch_md5");
        // Missing keys give "" and 0.
        apkSize = result.optLong("apk_size");
        // The file is hashed once here, so a file written later doesn't change hasLocalSrc.
        localSrc = apkMeta.equals(FileDigest.hexDigest(new File(getApkPath())));
    }

    /** Whether the new apk is already here, whole. */
    public boolean hasLocalSrc() {
        return localSrc;
    }

    public String getApkPath() {
        // Joined with "/". For example, baseDir "/data/x/files/upgrade" gives
        // "/data/x/files/upgrade/upgrade.apk".
        return baseDir + "/upgrade.apk";
    }

    /** The file downloaded: the new apk, or the patch at the new apk's path plus ".patch". */
    public String getFilePath() {
        return isPatch() ? getApkPath() + ".patch" : getApkPath();
    }

    public boolean isPatch() {
        // Any non-empty patch_url makes this a patch offer, whatever patch_md5 holds.
        return patchUrl.length() > 0;
    }

    public String getPatchMeta() {
        return patchMeta;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getApkMeta() {
        return apkMeta;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public long getApkSize() {
        return apkSize;
    }
}
